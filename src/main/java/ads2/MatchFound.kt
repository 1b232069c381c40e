package ads2

/**
 * A brand-safety search that found a blocked keyword; [keyword] is the text that matched.
 */
class MatchFound(val keyword: String) : ConstantHolder()
