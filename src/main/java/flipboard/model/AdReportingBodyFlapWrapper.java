package flipboard.model;

/**
 * The body of an ad report as the content API takes it.
 */
public class AdReportingBodyFlapWrapper {
    public final AdReportingBody report;

    public AdReportingBodyFlapWrapper(AdReportingBody report) {
        this.report = report;
    }
}
