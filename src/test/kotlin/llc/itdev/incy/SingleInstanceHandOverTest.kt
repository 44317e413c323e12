package llc.itdev.incy

import java.io.File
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

class SingleInstanceHandOverTest {
    @Test
    fun `a second start hands its link to the first once and exits`() = runBlocking {
        assertTrue(SingleInstance.tryAcquire(emptyArray()), "the first start is the primary")
        val received = Collections.synchronizedList(mutableListOf<String>())
        val collector = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            SingleInstance.urls.collect { received.add(it) }
        }

        val java = File(System.getProperty("java.home"), "bin/java").path
        val second = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "llc.itdev.incy.MainKt", "incy://mux/off")
            .redirectErrorStream(true).start()
        assertTrue(second.waitFor(30, TimeUnit.SECONDS), "the second start exits")
        assertEquals(0, second.exitValue())

        delay(1000)
        collector.cancel()
        assertEquals(listOf("incy://mux/off"), received.toList())
    }
}
