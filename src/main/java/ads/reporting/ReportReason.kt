package ads.reporting

/**
 * All possible reasons why a user can report an item.
 */
enum class ReportReason {
    /**
     * Constant names are lowercase, so `name()` returns them exactly as written.
     */
    broken, deceptive, inappropriate, fake, irrelevant;
}
