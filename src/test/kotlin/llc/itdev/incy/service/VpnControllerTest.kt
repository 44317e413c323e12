/*
 * Drives VpnController's connect and disconnect in each connection mode against the core, using a
 * loopback HTTP server that answers hello on every path. Before each test, Koin gets this
 * instance's PreferencesManager, an in-memory ServerRepository and a RoutingProfileRepository.
 * After each test, an active connection is torn down, the notice collector cancelled, the web
 * server stopped and Koin stopped. Tests connect by storing the mode, adding and selecting a
 * server, and calling connect. They then check by polling the state, reading the generated xray
 * config, fetching through the proxy on 10808 or reading the recorded notices.
 */
package llc.itdev.incy.service

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.ConnectionNoticeCollector
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.CommandResult
import llc.itdev.incy.platform.KillSwitch
import llc.itdev.incy.platform.Notifier
import llc.itdev.incy.platform.WindowsKillSwitch
import org.json.JSONObject
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** Connect and disconnect as the Home screen runs them, against the stand-in core (make app). */
class VpnControllerTest {
    /**
     * Port 0 lets the OS pick a free port. This one server is the probe target, the VLESS server's
     * address and the destination of every fetch through the proxy.
     */
    private val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> "hello".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { out -> out.write(it) } } }
        start()
    }
    // Connecting a server of several outbounds requests the probe target through each in turn.
    private val prefs = PreferencesManager(File.createTempFile("prefs", ".json").apply {
        // The file is written inside apply, before PreferencesManager receives it, so the probe
        // target names this instance's web server port.
        writeText("""{"probe_target":"http://127.0.0.1:${web.address.port}/"}""")
    })
    /**
     * The schema is created on a fresh in-memory database, so no server exists until a test adds
     * one. The refused-connect test relies on that.
     */
    private val servers = ServerRepository(IncyDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { IncyDatabase.Schema.create(it) }))
    // The stand-in core fails a request when it cannot reach the server: the local web server is one.
    private val server = VLESSConfig(
        name = "test", address = "127.0.0.1", port = web.address.port, uuid = "b831381d-6324-4d53-ad4f-8cda48b30811",
        network = "ws", security = "tls", path = "/ws", host = "cdn.example", sni = "sni.example",
    )

    /** The desktop notices, collected from the state as main collects them. */
    private val notices = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Each notice becomes one string, so tests can wait for the last one, for example "connected
     * test" after connecting the server named test.
     */
    private val notifier = object : Notifier {
        override fun showNotification(title: String, message: String, urgency: String) { notices += "$title: $message" }
        override fun showConnected(serverName: String) { notices += "connected $serverName" }
        override fun showDisconnected() { notices += "disconnected" }
        override fun showError(message: String) { notices += "error $message" }
    }
    /**
     * Launched at construction, this feeds every state change to ConnectionNoticeCollector, which
     * calls the notifier. stop cancels it.
     */
    private val noticeJob = VpnController.scope.launch { VpnController.connectionState.collect(ConnectionNoticeCollector(notifier)) }

    @BeforeTest
    fun start() {
        startKoin { modules(module { single { prefs }; single { servers }; single { RoutingProfileRepository(get()) } }) }
    }

    @AfterTest
    fun stop() {
        // A test that ends while the state counts as active is disconnected here, so the core
        // releases port 10808 before the next test.
        if (VpnController.connectionState.value.isActive) disconnect()
        noticeJob.cancel()
        web.stop(0)
        stopKoin()
    }

    /**
     * The "was" part of the message is built once, when the wait begins, not when it times out.
     */
    private fun awaitState(state: ConnectionState) = await("state $state, was ${VpnController.connectionState.value}") {
        VpnController.connectionState.value == state
    }

    private fun await(what: String, condition: () -> Boolean) {
        // Polls every 50 ms for up to 25 seconds. After the deadline, assertTrue fails the test,
        // naming what was awaited.
        val deadline = System.currentTimeMillis() + 25_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /**
     * Returns without waiting. Callers await the state they expect, CONNECTED or ERROR.
     */
    private fun connect(mode: ConnectionMode, server: VLESSConfig = this.server) = runBlocking {
        prefs.setConnectionMode(mode)
        servers.addServer(server)
        servers.selectServer(server.id)
        VpnController.connect()
    }

    private fun disconnect() {
        VpnController.disconnect()
        awaitState(ConnectionState.DISCONNECTED)
    }

    private fun fetch(type: Proxy.Type): String {
        // 10808 is the local mixed inbound, so the same request through a SOCKS and an HTTP proxy
        // checks both protocols on one port.
        val connection = URL("http://127.0.0.1:${web.address.port}/").openConnection(Proxy(type, InetSocketAddress("127.0.0.1", 10808)))
        return (connection as HttpURLConnection).inputStream.use { it.readBytes().decodeToString() }
    }

    /**
     * The output is gsettings' text form, so strings keep their single quotes ('manual') and
     * numbers are bare (10808).
     */
    private fun gsettings(schema: String, key: String): String {
        val process = ProcessBuilder("gsettings", "get", schema, key).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().trim().also { process.waitFor(5, TimeUnit.SECONDS) }
    }

    @Test
    fun `proxy only serves SOCKS5 and HTTP on 10808 with the server's outbound, counts traffic, and disconnect frees the port`() {
        connect(ConnectionMode.PROXY_ONLY)
        awaitState(ConnectionState.CONNECTED)
        // The notice comes through the collector coroutine, so it is awaited, not checked right
        // after the state.
        await("the connected notice") { notices.lastOrNull() == "connected test" }
        assertEquals("hello", fetch(Proxy.Type.SOCKS))
        assertEquals("hello", fetch(Proxy.Type.HTTP))

        // The core was given the outbound ConfigBuilder built from the selected server.
        val outbound = JSONObject(AppPaths.xrayConfigFile.readText()).getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", outbound.getString("protocol"))
        val vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1:${web.address.port}", "${vnext.getString("address")}:${vnext.getInt("port")}")
        assertEquals(server.uuid, vnext.getJSONArray("users").getJSONObject(0).getString("id"))
        // host and sni differ, so finding cdn.example in the ws headers and sni.example in
        // tlsSettings shows each landed in its own place.
        val stream = outbound.getJSONObject("streamSettings")
        assertEquals("ws/tls", "${stream.getString("network")}/${stream.getString("security")}")
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("cdn.example", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        assertEquals("sni.example", stream.getJSONObject("tlsSettings").getString("serverName"))

        // The traffic row: bytes through the proxy, and the time connected in seconds.
        await("traffic") { VpnController.trafficStats.value.cumulativeDownload > 0 }
        // durationSeconds is nullable and must be set once connected. The 0 to 60 range allows for
        // a connection made seconds ago.
        assertTrue(VpnController.trafficStats.value.durationSeconds!! in 0..60)
        assertEquals(server.id, VpnController.activeConfig.value?.id)

        disconnect()
        await("the disconnected notice") { notices.lastOrNull() == "disconnected" }
        // This bind succeeds only if the core has let go of 10808. A failure throws and fails the
        // test.
        ServerSocket(10808, 1, InetAddress.getByName("127.0.0.1")).close()
    }

    @Test
    fun `per-app routing from the settings puts the apps in one process rule to the mode's outbound, and none when off`() {
        // Keeps only routing rules that carry a process list, the shape per-app routing writes.
        fun processRules() = JSONObject(AppPaths.xrayConfigFile.readText()).getJSONObject("routing").getJSONArray("rules")
            .let { rules -> (0 until rules.length()).map { rules.getJSONObject(it) }.filter { it.has("process") } }
        runBlocking {
            prefs.setAppRoutingEnabled(true)
            prefs.setAppRoutingMode("proxy")
            prefs.setAppRoutingApps(listOf("firefox", "/usr/bin/curl"))
        }
        connect(ConnectionMode.PROXY_ONLY)
        awaitState(ConnectionState.CONNECTED)
        // single fails unless exactly one such rule exists, so both apps must share one rule.
        val rule = processRules().single()
        assertEquals(listOf("firefox", "/usr/bin/curl"), rule.getJSONArray("process").map { it as String })
        assertEquals("proxy", rule.getString("outboundTag"))
        disconnect()

        runBlocking { prefs.setAppRoutingEnabled(false) }
        // This second connection is left up; stop disconnects it.
        connect(ConnectionMode.PROXY_ONLY)
        awaitState(ConnectionState.CONNECTED)
        assertEquals(emptyList(), processRules())
    }

    @Test
    fun `a full xray JSON config connects through the first outbound a request goes through, with our inbounds and rules`() {
        // The socket is closed right away, so nothing listens on this port and the dead outbound
        // cannot carry a request.
        val closed = ServerSocket(0).use { it.localPort }
        val json = """{"inbounds":[{"tag":"own","protocol":"http","listen":"0.0.0.0","port":8080}],
          "outbounds":[
            {"tag":"dead","protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$closed,"users":[{"id":"${server.uuid}"}]}]}},
            {"tag":"live","protocol":"socks","settings":{"servers":[{"address":"127.0.0.1","port":${web.address.port}}]}},
            {"tag":"adblock","protocol":"blackhole"}],
          "routing":{"rules":[{"type":"field","domain":["domain:blocked.example"],"outboundTag":"adblock"}]}}"""
        // The existing test name says connect tries the outbounds in order. Here dead fails and
        // live carries the request, so live must come first in the written config.
        connect(ConnectionMode.PROXY_ONLY, ConfigParser().parse(json)!!)
        awaitState(ConnectionState.CONNECTED)
        assertEquals("hello", fetch(Proxy.Type.SOCKS))

        val config = JSONObject(AppPaths.xrayConfigFile.readText())
        assertEquals("live", config.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
        // Its rules name only outbounds it holds (or its API): the JSON's rule to "adblock" is not kept.
        val tags = config.getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tag") } } + config.getJSONObject("api").getString("tag")
        // optString returns an empty string for rules without an outboundTag. Those are dropped,
        // so only named targets are compared.
        val targets = config.getJSONObject("routing").getJSONArray("rules").let { a -> (0 until a.length()).mapNotNull { a.getJSONObject(it).optString("outboundTag").ifEmpty { null } } }
        assertTrue(tags.containsAll(targets), "$tags $targets")
        val inbounds = config.getJSONArray("inbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The JSON's own inbound on 8080 is not kept. Only the mixed inbound on 10808 and the API
        // inbound on 10813 remain, in that order.
        assertEquals(listOf("mixed-in:10808", "api-in:10813"), inbounds.map { "${it.getString("tag")}:${it.getInt("port")}" })
        assertEquals(null, VpnController.lastError.value)
        disconnect()
    }

    @Test
    fun `system proxy points the desktop at the local proxy and disconnect clears it`() {
        connect(ConnectionMode.SYSTEM_PROXY)
        awaitState(ConnectionState.CONNECTED)
        assertEquals("'manual'", gsettings("org.gnome.system.proxy", "mode"))
        assertEquals("'127.0.0.1'", gsettings("org.gnome.system.proxy.socks", "host"))
        assertEquals("10808", gsettings("org.gnome.system.proxy.http", "port"))
        // Only the tail of ignore-hosts is checked, so entries before the loopback addresses do
        // not matter.
        assertTrue(gsettings("org.gnome.system.proxy", "ignore-hosts").endsWith("'::1', '127.0.0.1']"))
        disconnect()
        assertEquals("'none'", gsettings("org.gnome.system.proxy", "mode"))
    }

    @Test
    fun `connect is refused without a selected server and ends in ERROR with the core's message on a busy port`() {
        // This instance's database holds no server yet, and that is what makes connect refuse.
        VpnController.connect()
        awaitState(ConnectionState.ERROR)
        assertEquals("No server selected", VpnController.lastError.value)
        await("the error notice") { notices.lastOrNull() == "error No server selected" }

        // Holding 10808 with a plain socket makes the core's listen fail. use closes the socket
        // after the check.
        ServerSocket(10808, 1, InetAddress.getByName("127.0.0.1")).use {
            connect(ConnectionMode.PROXY_ONLY)
            // The condition needs both the ERROR state and a message before the message is
            // compared.
            await("the error") { VpnController.connectionState.value == ConnectionState.ERROR && VpnController.lastError.value != null }
            assertEquals("Failed to start xray: failed to listen on 127.0.0.1:10808: Address already in use", VpnController.lastError.value)
        }
    }

    @Test
    fun `a Windows TUN start without administrator rights ends in the elevation notice with no firewall change`() {
        val netsh = Collections.synchronizedList(mutableListOf<List<String>>())
        // KillSwitch.engine is shared, so the current engine is saved here and put back in
        // finally.
        val engine = KillSwitch.engine
        // onWindows is forced true, every command fails, and isElevated returns false, so the
        // Windows path runs on any host.
        KillSwitch.engine = WindowsKillSwitch(
            onWindows = true,
            commandRunner = { netsh += it; CommandResult(1, "The requested operation requires elevation.") },
            isElevated = { false },
        )
        try {
            VpnController.currentServer = server
            runBlocking {
                // The action is invoked directly so that useXrayHelper, the TUN flags and the DNS
                // and proxy fields can be given here.
                ConnectVpnAction(
                    useXrayHelper = false, firstProfile = "{}", config = server, captureSystemDns = true, connectionMode = ConnectionMode.TUN,
                    rollbackOnFailure = true, tunEnabled = true, proxyHost = "127.0.0.1", socksAddress = "127.0.0.1:10808",
                    dnsServer = "198.18.0.2", proxyExceptions = "",
                )()
            }
        } finally {
            KillSwitch.engine = engine
        }
        // Missing elevation is not an error: the state returns to DISCONNECTED and the elevation
        // flag is raised instead.
        assertEquals(ConnectionState.DISCONNECTED, VpnController.connectionState.value)
        assertEquals(null, VpnController.lastError.value)
        assertTrue(VpnController.elevationRequiredMutable.value)
        // Commands with a show argument are allowed. Any other recorded command fails the check.
        assertEquals(emptyList(), netsh.filter { "show" !in it })
    }

    @Test
    fun `the Windows TUN adapter's index is read from the Idx column of netsh's route table`() {
        // The table has two routes. The tun_incy row's Idx, 17, is the expected answer, not the
        // default route's 13.
        val table = """
            Publish  Type      Met  Prefix                    Idx  Gateway/Interface Name
            -------  --------  ---  ------------------------  ---  ------------------------
            No       Manual    0    0.0.0.0/0                  13  192.168.1.1
            No       System    256  198.18.0.0/15             17  tun_incy
        """.trimIndent()
        // The lambda supplies the command output, so no netsh runs here.
        assertEquals("17", WinTunService().findTunIfIndex { table })
    }

    @Test
    fun `an SSTP server of the form connects to its server through the core, disconnects, and fails on a closed port`() {
        // Adds and selects an SSTP server at the given port on loopback, then calls connect
        // without waiting.
        fun connectSstp(port: Int) = runBlocking {
            val sstp = VLESSConfig(name = "sstp", address = "127.0.0.1", port = port, uuid = "user", protocol = ProxyProtocol.SSTP, username = "user", password = "secret")
            servers.addServer(sstp)
            servers.selectServer(sstp.id)
            VpnController.connect()
            sstp
        }
        // A bare listener plays the server, so accept returning shows the core dialled the given
        // port. soTimeout makes accept fail after 25 seconds instead of blocking.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { listener ->
            listener.soTimeout = 25_000
            val sstp = connectSstp(listener.localPort)
            listener.accept().apply { soTimeout = 25_000 }.use { tunnel ->
                awaitState(ConnectionState.CONNECTED)
                assertEquals(sstp.id, VpnController.activeConfig.value?.id)
                disconnect()
                // read returns -1 at end of stream, so disconnect must have closed the core's side
                // of the connection.
                assertEquals(-1, tunnel.getInputStream().read())
            }
        }
        // The socket is closed at once, so a connection to its port is refused.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        connectSstp(closed)
        awaitState(ConnectionState.ERROR)
        assertEquals("SSTP: failed to connect to 127.0.0.1:$closed: Connection refused", VpnController.lastError.value)
    }
}
