/*
 * Keeps cookies only from responses of the two API hosts and sends them back only to those hosts.
 * Other hosts get no cookies.
 */
package flipboard.io

import okhttp3.HttpUrl
import okhttp3.Cookie
import okhttp3.CookieJar

class ApiCookieJar : CookieJar {

    var cookies: List<Cookie> = emptyList()
        private set

    private fun isApiHost(url: HttpUrl): Boolean {
        return url.host == "prod.api.example" || url.host == "staging.api.example"
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isApiHost(url)) {
            // Each save replaces the whole stored list rather than merging with it.
            this.cookies = cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (isApiHost(url)) {
            return cookies
        }
        return emptyList()
    }
}
