package flipboard.io

import ww.a0_2
import ww.o_2
import ww.p_2

/**
 * Keeps one cookie list shared by both API hosts; every other host stores nothing and receives
 * nothing.
 */
class ApiCookieJar : p_2 {

    var cookies: List<o_2> = emptyList()
        private set

    private fun isApiHost(url: a0_2): Boolean {
        return url.h() == "prod.api.example" || url.h() == "staging.api.example"
    }

    override fun a(url: a0_2, cookies: List<o_2>) {
        if (isApiHost(url)) {
            // Replaces the whole stored list rather than merging it, so earlier cookies are
            // dropped.
            this.cookies = cookies
        }
    }

    override fun b(url: a0_2): List<o_2> {
        if (isApiHost(url)) {
            return cookies
        }
        return emptyList()
    }
}
