package flipboard.jira;

import flipboard.io.RequestLogger;

public final class ReportIssueInjector {
  public static void injectRequestLogger(ReportIssueActivity instance, RequestLogger requestLogger) {
    instance.requestLogger = requestLogger;
  }
}
