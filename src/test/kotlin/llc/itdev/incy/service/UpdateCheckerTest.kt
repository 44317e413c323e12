/*
 * Checks UpdateChecker against a version.json served on a free loopback port. The incy.update.url
 * property points the checker at that server, and jpackage.app-version sets the running version.
 * The handler reads the mutable versionJson and status fields on each request, so the test changes
 * the next response by assigning them between checks. The steps run in order: equal, newer,
 * dismissed, then failed fetch. The dismissal from consumeUpdate carries into the later checks,
 * and a null state means nothing is offered.
 */
package llc.itdev.incy.service

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.platform.PlatformInfo

/** The update check against a local HTTP server serving version.json. */
class UpdateCheckerTest {
    private var versionJson = ""
    private var status = 200

    private fun versionJson(version: String) = """{"version":"$version","linux":{"x64_deb":"https://dl/$version/x64.deb",
        "arm64_deb":"https://dl/$version/arm64.deb"},"windows":{"x64":"https://dl/$version/x64.exe","arm64":"https://dl/$version/arm64.exe"},
        "macos":{"intel":"https://dl/$version/intel.dmg","arm64":"https://dl/$version/arm64.dmg"}}"""

    /** Runs a check now, past the 12-hour gate of the previous one. */
    private fun check() = runBlocking {
        // lastCheckTime is set with a null receiver, so it is static. Setting it to zero makes the
        // previous check look long past.
        UpdateChecker::class.java.getDeclaredField("lastCheckTime").apply { isAccessible = true }.setLong(null, 0L)
        UpdateChecker.checkForUpdates()
    }

    @Test
    fun `a newer version offers this platform's download, an equal or dismissed one nothing, a failed fetch nothing`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/version.json") { ex ->
                val body = versionJson.toByteArray()
                ex.sendResponseHeaders(status, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            System.setProperty("jpackage.app-version", "2.5.0")
            System.setProperty("incy.update.url", "http://127.0.0.1:${server.address.port}/version.json")

            // The test expects 2.5 to count as equal to 2.5.0.
            versionJson = versionJson("2.5")
            check()
            assertNull(UpdateChecker.state.value, "an equal version offers nothing")

            // 2.10.0 must rank above 2.5.0, so the parts compare as numbers. Compared as text,
            // 2.10 would sort below 2.5.
            versionJson = versionJson("2.10.0")
            check()
            val expected = when {
                PlatformInfo.isWindows -> if (PlatformInfo.isArm64()) "arm64.exe" else "x64.exe"
                PlatformInfo.isMac -> if (PlatformInfo.isArm64()) "arm64.dmg" else "intel.dmg"
                else -> if (PlatformInfo.isArm64()) "arm64.deb" else "x64.deb"
            }
            assertEquals("https://dl/2.10.0/$expected", UpdateChecker.state.value?.downloadUrl)

            UpdateChecker.consumeUpdate()
            check()
            assertNull(UpdateChecker.state.value, "a dismissed version is not offered again")

            // A 404 with a newer body checks that the status is looked at, not just the body.
            status = 404
            versionJson = versionJson("3.0.0")
            check()
            assertNull(UpdateChecker.state.value, "a failed fetch offers nothing")
        } finally {
            server.stop(0)
        }
    }
}
