package flipboard.service

import hi.c_2

/**
 * toString returns key, so the string form is "public" or "private", not the constant name.
 */
enum class MagazineVisibility(val key: String) {
    @c_2("public") publicMagazine("public"),
    @c_2("private") privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
