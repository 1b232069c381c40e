package metrics

import flipboard.model.Metric

/**
 * The label for a metric the server sent, chosen by its type and raw count.
 */
object MetricFormatter {
    fun format(metric: Metric): String? = MetricCountFormatter.format(metric.type, metric.raw)
}
