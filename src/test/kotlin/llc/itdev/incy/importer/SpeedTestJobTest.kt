/*
 * Runs ConfigImportViewModel.testServers against real sockets on loopback and checks the
 * per-server delay map it publishes. Each view model shares one SQLite database in a temp
 * directory but gets its own preferences file fixing probe mode, probe target and a 2 s timeout.
 * In tcp mode only a port that accepts connections gets a delay. In proxy_get mode the HTTP status
 * of the probe URL decides, served by a local HTTP server that answers 204 on /ok and 500 on
 * /fail.
 */
package llc.itdev.incy.importer

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionStorage
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.data.premium.SubscriptionRepository
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.data.subscription.SubscriptionFetcher

/** Server speed tests through the view model the Speed buttons drive. */
class SpeedTestJobTest {
    /**
     * nanoTime gives each test instance its own directory, so runs do not share a database file.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "incy-speed-${System.nanoTime()}").apply { mkdirs() }
    /**
     * Schema.create builds the tables in the fresh file before IncyDatabase wraps the driver.
     */
    private val database = JdbcSqliteDriver("jdbc:sqlite:${File(dir, "incy.db")}").let { driver ->
        IncyDatabase.Schema.create(driver)
        IncyDatabase(driver)
    }
    private val lo = InetAddress.getByName("127.0.0.1")

    /**
     * The JSON is written before PreferencesManager reads the file, so each view model sees its
     * own probe settings.
     */
    private fun viewModel(mode: String, target: String): ConfigImportViewModel {
        val file = File(dir, "prefs-${System.nanoTime()}.json").apply {
            writeText("""{"probe_mode":"$mode","probe_target":"$target","probe_timeout_seconds":2}""")
        }
        val preferences = PreferencesManager(file)
        val servers = ServerRepository(database)
        val subscriptions = SubscriptionRepository(SubscriptionStorage(database.subscriptionQueries), SubscriptionFetcher(), servers, null, preferences, null, null)
        return ConfigImportViewModel(ConfigParser(), servers, subscriptions, preferences, RoutingProfileRepository(preferences))
    }

    @Test
    fun `speed gives a delay for a listening server and a failure for a closed port and an unknown host`() = runBlocking {
        // Port 0 lets the system pick a free port, read back later from http.address.port.
        val http = HttpServer.create(InetSocketAddress(lo, 0), 0).apply {
            // 204 with length -1 sends headers with no body.
            createContext("/ok") { it.sendResponseHeaders(204, -1); it.close() }
            createContext("/fail") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.2")).use { it.localPort }
        // Kept open with a backlog of 50, so connects complete even though nothing calls accept.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.2")).use { listener ->
            // 127.0.0.2: a server that resolves to 127.0.0.1 counts as local (-1) and is not measured.
            val servers = listOf(
                "vless://0b2c7d0e-3f4a-4b5c-8d6e-7f8091a2b3c4@127.0.0.2:${listener.localPort}#listening",
                "vless://0b2c7d0e-3f4a-4b5c-8d6e-7f8091a2b3c4@127.0.0.2:$closed#closed",
                "vless://0b2c7d0e-3f4a-4b5c-8d6e-7f8091a2b3c4@no-such-host.invalid:443#unknown",
            ).map { assertNotNull(ConfigParser().parse(it)) }
            val tcp = viewModel("tcp", "")
            tcp.testServers(servers)
            // One entry per tested server keyed by id; a failure is stored as a null value rather
            // than left out, hence the size of 3.
            val delays = tcp.latency.value
            assertEquals(3, delays.size)
            assertNotNull(delays[servers[0].id], "listening")
            assertNull(delays[servers[1].id], "closed port")
            assertNull(delays[servers[2].id], "unknown host")

            // proxy_get requests the probe URL through xray (the stand-in) run with the server's config:
            // the probe's answer decides, where a direct ping of the listening server would succeed.
            for ((path, expectDelay) in listOf("ok" to true, "fail" to false)) {
                // Only the probe path differs between the two runs, and only the listening server
                // is tested.
                val proxy = viewModel("proxy_get", "http://127.0.0.1:${http.address.port}/$path")
                proxy.testServers(servers.take(1))
                // A delay is expected only when the probe URL answers 204; /fail counts as a
                // failure although the server itself is reachable.
                assertEquals(expectDelay, proxy.latency.value[servers[0].id] != null, "through xray: /$path")
            }
        }
        http.stop(0)
    }
}
