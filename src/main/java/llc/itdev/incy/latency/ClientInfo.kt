package llc.itdev.incy.latency

/** What the program tells a subscription server about itself and the device. */
data class ClientInfo(
    val hwid: String,
    val osName: String,
    val osVersion: String,
    val model: String,
    val appVersion: String,
) {
    /** For example "INCY/3.8.8 (Linux 6.1.0; amd64)". */
    fun userAgent(): String = "INCY/$appVersion ($osName $osVersion; $model)"
}
