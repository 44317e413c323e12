/*
 * Runs PremiumManager, PremiumIntegration, DomainLookup and the start-up migration against a
 * Python backend process started for each test on a free port. The endpoint reaches the code under
 * test through the incy.backend.endpoint system property. The backend's /_admin paths let a test
 * seed notices, device fields, provider mappings and session expiry, and read back sessions and
 * devices as JSON. The stored auth entry is deleted before each test, so each test starts without
 * a session, and the process is destroyed afterwards.
 */
package llc.itdev.incy.service

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.PremiumIntegration
import llc.itdev.incy.data.subscription.DomainLookup
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.SecretStoreProvider
import llc.itdev.incy.runMigration
import llc.itdev.incy.subscription.SubscriptionJobTest
import org.json.JSONObject

/** The premium and provider jobs against the backend stand-in (stubs/backend/server.py). */
class PremiumManagerTest {
    private lateinit var stub: Process
    private var port = 0

    /**
     * Binds port 0 and returns the port the OS chose, releasing it at once.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Sends a GET when body is null and a JSON POST otherwise; the reply is parsed as a JSON
     * object in both cases.
     */
    private fun admin(path: String, body: String? = null): JSONObject {
        val c = URI("http://127.0.0.1:$port/_admin/$path").toURL().openConnection() as java.net.HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    }

    @BeforeTest
    fun startStub() {
        port = freePort()
        // Output and errors go together to a log file under target.
        stub = ProcessBuilder("python3", "stubs/backend/server.py", "--port", "$port")
            .redirectErrorStream(true).redirectOutput(File("target/backend-stub.log")).start()
        // Polls for up to ten seconds until a TCP connect succeeds, sleeping 100 ms between tries,
        // and fails the test once the deadline passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "backend stand-in did not start" }
            Thread.sleep(100)
        }
        // Set only after the backend listens, so every PremiumManager created in the test reaches
        // this port.
        System.setProperty("incy.backend.endpoint", "http://127.0.0.1:$port")
        SecretStoreProvider.delete("appwrite_auth")
    }

    @AfterTest
    fun stopStub() {
        stub.destroy()
    }

    @Test
    fun `first start makes and stores a session and registers the device, a second start reuses it`() = runBlocking {
        val first = PremiumManager()
        // The domain is passed mixed-case, and the backend stores the hash of its lowercase form;
        // the hwid too is stored only as its SHA-256.
        assertTrue(first.registerDevice("Sub.Example.com").isSuccess)
        val state = admin("state")
        assertEquals(1, state.getJSONArray("sessions").length())
        // Takes the single device entry, whatever its key.
        val device = state.getJSONObject("devices").let { it.getJSONObject(it.keys().next()) }
        assertEquals(sha256(first.hwid), device.getString("hwidHash"))
        assertEquals(sha256("sub.example.com"), device.getString("subscriptionDomainHash"))

        // The session and hwid are kept in the owner-only Linux secret store between starts.
        val secrets = File(AppPaths.configDir, ".secrets")
        // The directory is owner-only rwx and the file owner-only rw.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(secrets.toPath())))
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(secrets, "appwrite_auth").toPath())))

        val second = PremiumManager()
        // A second manager reads the same hwid back from the secret store.
        assertEquals(first.hwid, second.hwid)
        assertTrue(second.registerDevice("sub.example.com").isSuccess)
        assertEquals(1, admin("state").getJSONArray("sessions").length(), "the stored session is reused")
    }

    @Test
    fun `the start moves a legacy plain device id into the secret store before it is read`() = runBlocking {
        // A plain .hwid file whose content ends with a newline.
        val legacy = File(AppPaths.configDir, ".hwid").apply { parentFile.mkdirs(); writeText("legacy-device-id\n") }
        // A fresh prefs path; after migration the file is gone and the id reads back without the
        // trailing newline.
        runMigration(PreferencesManager(File.createTempFile("prefs", ".json").apply { delete() }))
        assertFalse(legacy.exists())
        assertEquals("legacy-device-id", PremiumManager().hwid)
    }

    @Test
    fun `a notice held for the device is shown once and cleared, a force refresh is raised`() = runBlocking {
        val log = File("target/test-logs").apply { mkdirs() }
        File(log, "incy.log").delete()
        // Logging goes to a cleaned directory, so the count below sees only this test's lines.
        LogFileWriter.setCacheDir(log)
        val manager = PremiumManager()
        assertTrue(manager.registerDevice("sub.example.com").isSuccess)
        admin("notice", """{"hwid":"${manager.hwid}","title":"Maintenance","body":"Tonight 2-3 am","forceTimer":5}""")
        admin("device", """{"hwid":"${manager.hwid}","subscriptionForceRefreshAt":"2030-01-01T00:00:00Z"}""")

        // Two refreshes: the notice is shown and cleared on the first one, so it is logged exactly
        // once.
        assertTrue(manager.refreshSubscription().isSuccess)
        assertTrue(manager.refreshSubscription().isSuccess)

        val device = admin("state").getJSONObject("devices").let { it.getJSONObject(it.keys().next()) }
        assertTrue(device.isNull("pendingNotificationTitle") && device.isNull("pendingNotificationBody"))
        assertEquals(1, File(log, "incy.log").readLines().count { "notice shown: Maintenance" in it })
        // The force-refresh time set on the device raises the pending flag, which stays set after
        // the refreshes.
        assertTrue(manager.forceRefreshPendingState.value)
    }

    @Test
    fun `app open pings last-active without registering its event as a domain and runs a pending force refresh`() = runBlocking {
        val manager = PremiumManager()
        assertTrue(manager.registerDevice("sub.example.com").isSuccess)
        admin("device", """{"hwid":"${manager.hwid}","subscriptionForceRefreshAt":"2030-01-01T00:00:00Z"}""")
        // Raises the pending flag before the app-open call.
        manager.refreshSubscription()
        // Also asserts that there is still exactly one device, so app open registers nothing new.
        fun device() = admin("state").getJSONObject("devices").let { assertEquals(1, it.length()); it.getJSONObject(it.keys().next()) }
        val activeBefore = device().getString("lastActiveAt")

        // The work onAppOpen launches runs as children of this job, and joining them waits for it
        // before the checks.
        val job = SupervisorJob()
        val parts = SubscriptionJobTest.parts()
        PremiumIntegration(manager, parts.repository, DomainLookup(), parts.preferences, CoroutineScope(job)).onAppOpen()
        job.children.toList().joinAll()

        assertNotEquals(activeBefore, device().getString("lastActiveAt"))
        // App open ran the pending force refresh and cleared the flag.
        assertFalse(manager.forceRefreshPendingState.value)
    }

    @Test
    fun `an expired session is replaced, an unreachable backend fails the registration and keeps the session`() = runBlocking {
        val manager = PremiumManager()
        assertTrue(manager.registerDevice("sub.example.com").isSuccess)
        val oldUser = admin("state").getJSONArray("sessions").getJSONObject(0).getString("userId")

        // Expires the backend's sessions, so the next request with the stored session gets a 401.
        admin("expire", "{}")
        assertTrue(PremiumManager().registerDevice("sub.example.com").isSuccess, "a 401 makes a new session")
        val sessions = admin("state").getJSONArray("sessions")
        // The old session is replaced by a new user's session, not joined by one.
        assertEquals(1, sessions.length())
        assertNotEquals(oldUser, sessions.getJSONObject(0).getString("userId"))

        val stored = SecretStoreProvider.retrieve("appwrite_auth")
        // A free port with no listener, so the request fails at the transport level instead of
        // with an HTTP status.
        System.setProperty("incy.backend.endpoint", "http://127.0.0.1:${freePort()}")
        assertTrue(PremiumManager().registerDevice("sub.example.com").isFailure)
        assertEquals(stored, SecretStoreProvider.retrieve("appwrite_auth"), "a transport error keeps the session")
    }

    @Test
    fun `the provider's replacement host is resolved, an unmapped host stays`() = runBlocking {
        admin("provider", """{"host":"sub.example.com","domain":"mirror.example.net"}""")
        val lookup = DomainLookup()
        // The provider mapping is keyed by host: the mapped host returns its replacement and an
        // unmapped host comes back unchanged.
        assertEquals("mirror.example.net", lookup.resolve("sub.example.com", sha256("hwid")))
        assertEquals("other.example.org", lookup.resolve("other.example.org", sha256("hwid")))
    }
}
