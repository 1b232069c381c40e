/*
 * Keeps cookies in memory for two fixed hosts only: each save from them replaces the whole stored
 * list, and only requests to those hosts get the cookies back.
 */
package app.flap

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class ProductionHostCookieJar : CookieJar {
    private var cookies: List<Cookie> = emptyList()

    private fun HttpUrl.isProductionHost(): Boolean {
        return host == "prod.service.example" || host == "staging.service.example"
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (url.isProductionHost()) {
            this.cookies = cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (url.isProductionHost()) {
            cookies
        } else {
            emptyList()
        }
    }
}
