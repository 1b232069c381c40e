/*
 * A horizontal row of metric items, one per metric type, kept in an insertion-ordered map from
 * type to view. Each item shows a formatted name and value. A click on an item reports its type to
 * the listener and, when the selectable predicate accepts that type, makes it the selection. Only
 * one item is selected at a time: setSelectedMetric updates every item, and each item's selected
 * state sets its text color. The default predicate rejects every type, so nothing can be selected
 * until addMetrics or setSelectableMetric supplies a predicate.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.model.Metric
import metrics.MetricCountFormatter
import metrics.MetricFormatter
import app.prefs.ViewUtils
import java.util.LinkedHashMap

class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private var onMetricClickListener: ((String) -> Unit)? = null
    private var selectableMetric: (String?) -> Boolean = ::isSelectableDefault
    private var selectedMetric: String? = null
    private var selectedTextColor = ViewUtils.themeColor(context, R.attr.textPrimary)
    private var unselectedTextColor = ViewUtils.themeColor(context, R.attr.textTertiary)

    private fun isSelectableDefault(type: String?) = false

    init {
        orientation = HORIZONTAL
    }

    /**
     * A second metric of a type that is already present is ignored rather than replacing the
     * existing view.
     */
    private val metricViews = LinkedHashMap<String, MetricItemView>()

    fun addMetric(metric: Metric) = addMetricView(metric)

    /**
     * This returns the new view, or null when the type already exists. With addAtStart the view is
     * inserted first in the layout but added last in the map, so the order of the map and the
     * order of the views can differ.
     */
    fun addMetricView(metric: Metric, addAtStart: Boolean = false): View? = if (metric.type !in metricViews) {
        val metricView = MetricItemView(context).apply {
            bindMetricType(metric.type)
            bindTexts(MetricFormatter.format(metric), metric.value)
        }

        if (addAtStart) {
            addView(metricView, 0)
        } else {
            addView(metricView)
        }

        metricViews.put(metric.type, metricView)
        metricView
    } else {
        null
    }

    /**
     * Click handlers read the predicate field when the click happens, so views added earlier also
     * use the new predicate.
     */
    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        selectableMetric = isSelectableMetric
        metrics.forEach { metric ->
            addMetricView(metric)
        }
    }

    /**
     * Visibility is decided from metric.raw, while the displayed text comes from metric.value. A
     * type that has no view is ignored.
     */
    fun updateMetric(metric: Metric, hideIfZero: Boolean = false) {
        metricViews[metric.type]?.run {
            bindTexts(MetricFormatter.format(metric), metric.value)
            visibility = if (metric.raw > 0 || !hideIfZero) View.VISIBLE else View.GONE
        }
    }

    /**
     * With hideIfZero, a count of 0 hides the item. Without it, the item stays visible and shows
     * "0".
     */
    fun updateMetricCount(metricType: String, newCount: Int, hideIfZero: Boolean = false) {
        metricViews[metricType]?.run {
            bindTexts(MetricCountFormatter.format(metricType, newCount), newCount.toString())
            visibility = if (newCount > 0 || !hideIfZero) View.VISIBLE else View.GONE
        }
    }


    /**
     * These shorthands never hide an item, whatever its value is.
     */
    fun setMetricValue(metricType: String, value: Int) = updateMetricCount(metricType, value)
    fun setMetric(metric: Metric) = updateMetric(metric)

    /**
     * The view is removed from the layout and from the map. An unknown type changes nothing.
     */
    fun removeMetric(metricType: String) {
        if (metricType in metricViews) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bindView(R.id.metric_name)
        private val valueTextView: TextView by bindView(R.id.metric_value)

        init {
            LayoutInflater.from(context).inflate(R.layout.profile_metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(R.drawable.rich_item_grey_selector)
        }

        fun bindTexts(displayName: String?, value: String?) {
            nameTextView.text = displayName
            valueTextView.text = value
        }

        fun bindMetricType(metricType: String) {
            // The listener is notified on every click, even when the metric cannot be selected.
            setOnClickListener {
                // Make sure that this metric can be selected before switching on
                if (selectableMetric(metricType)) {
                    setSelectedMetric(metricType)
                    this.isSelected = true
                }

                onMetricClickListener?.invoke(metricType)
            }
            // A view created after a selection was made starts out selected if its type matches
            // that selection.
            this.isSelected = metricType == selectedMetric
        }

        /**
         * The colors are read each time this runs, so changing them later does not recolor items
         * until their selected state is set again.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            val textColor = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }

    fun getOnMetricClickListener(): ((String) -> Unit)? {
        return onMetricClickListener
    }

    fun setOnMetricClickListener(listener: ((String) -> Unit)?) {
        this.onMetricClickListener = listener
    }

    fun getSelectableMetric() = selectableMetric

    fun setSelectableMetric(selectableMetric: (String?) -> Boolean) {
        this.selectableMetric = selectableMetric
    }

    fun getSelectedMetric(): String? = selectedMetric

    fun setSelectedMetric(selectedMetric: String?) {
        // A value the predicate rejects leaves the current selection unchanged. A null that the
        // predicate accepts deselects every item.
        if (selectableMetric.invoke(selectedMetric)) {
            this.selectedMetric = selectedMetric
            metricViews.forEach { (metricType, view) ->
                view.isSelected = selectedMetric == metricType
            }
        }
    }

    fun getSelectedTextColor(): Int {
        return selectedTextColor
    }

    /**
     * This affects only later setSelected calls, not the items already drawn.
     */
    fun setSelectedTextColor(selectedTextColor: Int) {
        this.selectedTextColor = selectedTextColor
    }

    fun getUnselectedTextColor(): Int {
        return unselectedTextColor
    }

    fun setUnselectedTextColor(unselectedTextColor: Int) {
        this.unselectedTextColor = unselectedTextColor
    }


}
