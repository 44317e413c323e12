package llc.itdev.incy.data.subscription

/** Why a subscription fetch failed; the message is what the user is shown. */
open class FetchError(message: String) : Exception(message) {

    /** The server answered with a status that is not 2xx. */
    class HttpFetchError(val code: Int) : FetchError("HTTP $code")

    companion object {
        fun create(message: String): FetchError = FetchError(message)

        fun emptyBody(): FetchError = FetchError("Empty subscription response")

        fun noValidSubscription(): FetchError = FetchError("No valid servers in subscription")
    }
}
