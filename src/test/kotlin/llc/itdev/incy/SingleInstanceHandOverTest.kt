/*
 * Checks that the first call to SingleInstance.tryAcquire makes this process the primary, and that
 * later starts of the program hand their argument to it. Each later start is a separate JVM
 * running the app's main with one argument. The test waits for it to exit with status 0 before
 * starting the next one. Arguments arrive on SingleInstance.urls in start order, and a non-link
 * argument arrives as the show request.
 */
package llc.itdev.incy

import java.io.File
import java.util.Base64
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.service.SingleInstance
import llc.itdev.incy.subscription.SubscriptionServer.Companion.link

class SingleInstanceHandOverTest {
    @Test
    fun `second starts hand their links, short or long, or a show request to the first once and exit`() = runBlocking {
        assertTrue(SingleInstance.tryAcquire(emptyArray()), "the first start is the primary")
        val received = Collections.synchronizedList(mutableListOf<String>())
        // UNDISPATCHED runs the collector until it first suspends, so it is already collecting
        // before the loop below starts any child process.
        val collector = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            SingleInstance.urls.collect { received.add(it) }
        }

        // The children use this test's own JVM and class path, so they run the same build of
        // MainKt.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // An import link of 60 servers is far longer than one read of the socket.
        val long = "incy://import/" + Base64.getEncoder().encodeToString((1..60).joinToString("\n") { link(it) }.toByteArray())
        // A start with arguments but no link asks the first to show its window.
        for (link in listOf("incy://mux/off", long, "--x")) {
            val second = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "llc.itdev.incy.MainKt", link)
                .redirectErrorStream(true).start()
            assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second start exits")
            assertEquals(0, second.exitValue())
        }

        // Hand-overs reach the collector asynchronously, so the test waits a second before it
        // cancels the collector and reads the list.
        delay(1000)
        collector.cancel()
        // The third start passed "--x", which has no link, and it arrives as the "__SHOW__"
        // request.
        assertEquals(listOf("incy://mux/off", long, "__SHOW__"), received.toList())
    }
}
