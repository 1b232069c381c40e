package flipboard.gui.search

import com.google.gson.reflect.TypeToken

/**
 * The stored list of recent search terms: a JSON list of strings.
 */
class RecentSearchesType : TypeToken<MutableList<String>>()
