package flipboard.model;

/**
 * The body of an ad report as the content API takes it.
 */
public class AdReportingBodyFlapWrapper {
}
