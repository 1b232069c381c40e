package extensions

/**
 * Remote ids of feeds read with the user's credentials carry an "auth/" prefix, e.g.
 * "auth/flipboard/curator/...".
 */
object RemoteIdUtils {
    private const val AUTH_PREFIX = "auth/"

    /** The remote id without its "auth/" prefix; other ids are returned as they are. */
    @JvmStatic
    fun getAuthStrippedRemoteId(remoteId: String): String = remoteId.removePrefix(AUTH_PREFIX)
}
