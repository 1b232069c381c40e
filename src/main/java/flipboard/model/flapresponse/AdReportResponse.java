package flipboard.model.flapresponse;

/**
 * The answer to an ad report; presignedUrl is where the report's screenshot goes, when one is asked for.
 */
public class AdReportResponse extends FlipboardBaseResponse {
    public String presignedUrl;
}
