/*
 * Consumes strings from IPC; the __SHOW__ marker only requests that the window be shown.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.SingleInstance

class LinkHandlerCollector(private val linkHandler: DeepLinkHandler) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "__SHOW__") {
            SingleInstance.requestShow()
        } else {
            AppLogger.info("Main", "Processing deep link from IPC: $value")
            // Any other value is treated as a deep link and handled before the show request.
            linkHandler.handleLink(value)
            SingleInstance.requestShow()
        }
    }
}
