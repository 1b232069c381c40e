/*
 * Wraps a content-load failure with an ErrorType whose errorString tells GPS failures from
 * local-topic server failures. The cause may be null.
 */
package ads2

class ContentLoadException(val errorType: ErrorType, val throwable: Throwable?) :
    RuntimeException(throwable) {

    enum class ErrorType(val errorString: String) {
        LOCATION_RETRIEVAL_TIMEOUT(errorString = "client_gps_timeout"),
        LOCATION_RETRIEVAL_ERROR(errorString = "client_gps_error"),
        LOCAL_TOPIC_ERROR(errorString = "server_error"),
        LOCAL_TOPIC_TIMEOUT(errorString = "server_timeout")
    }
}
