/*
 * Magazine visibility whose Gson names and toString output are both the lowercase key, "public" or
 * "private".
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility(val key: String) {
    @SerializedName("public") publicMagazine("public"),
    @SerializedName("private") privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
