package flipboard.jira;

public interface JiraInjector {
  void inject(ReportIssueActivity reportIssueActivity);
}
