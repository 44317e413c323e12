package llc.itdev.incy.service

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.domain.model.ConnectionMode
import llc.itdev.incy.domain.model.ConnectionState
import llc.itdev.incy.domain.model.VLESSConfig
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * TUN mode through the privileged helper, run for real inside a network namespace that the test
 * makes: a veth pair joins it to a peer namespace holding the "server" address. The program runs
 * in a second JVM in that namespace under a private mount namespace, so its resolv.conf, /run,
 * /var/tmp and /usr/lib/incy (where the helper is installed) are the test's own.
 */
class TunHelperTest {
    private val ns = "incy6a${ProcessHandle.current().pid()}"
    private val peer = "incy6p${ProcessHandle.current().pid()}"

    private fun sh(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) { "${cmd.joinToString(" ")}: $out" }
        return out
    }

    @Test
    fun `connect in TUN mode, disconnect, and a failing start, inside a network namespace`() {
        val work = kotlin.io.path.createTempDirectory("incy-tun").toFile()
        // Where the helper and its polkit policy get installed; tmpfs inside the namespace.
        val installDirs = listOf("/usr/lib/incy", "/usr/share/polkit-1/actions")
        val made = installDirs.mapNotNull { d ->
            generateSequence(File(d)) { it.parentFile }.lastOrNull { !it.exists() }.also { File(d).mkdirs() }
        }
        try {
            sh("ip", "netns", "add", ns)
            sh("ip", "netns", "add", peer)
            sh("ip", "link", "add", "i6a", "netns", ns, "type", "veth", "peer", "name", "i6p", "netns", peer)
            sh("ip", "-n", peer, "addr", "add", "10.66.0.1/24", "dev", "i6p")
            sh("ip", "-n", peer, "addr", "add", "10.66.1.5/32", "dev", "lo")
            sh("ip", "-n", peer, "link", "set", "i6p", "up")
            sh("ip", "-n", ns, "addr", "add", "10.66.0.2/24", "dev", "i6a")
            sh("ip", "-n", ns, "link", "set", "i6a", "up")
            sh("ip", "-n", ns, "link", "set", "lo", "up")
            sh("ip", "-n", ns, "route", "add", "default", "via", "10.66.0.1")
            File(work, "resolv.conf").writeText("nameserver 10.66.0.1\n")

            val java = File(System.getProperty("java.home"), "bin/java").path
            val inner = "mount --bind '$work/resolv.conf' /etc/resolv.conf && " +
                "for d in /run /var/tmp ${installDirs.joinToString(" ")}; do mount -t tmpfs incy-test \$d; done && " +
                "exec '$java' -cp '${System.getProperty("java.class.path")}' " +
                "-Dcompose.application.resources.dir='${System.getProperty("compose.application.resources.dir")}' " +
                "${TunNamespaceRun::class.java.name} 10.66.1.5 '$work'"
            val p = ProcessBuilder("ip", "netns", "exec", ns, "unshare", "-m", "sh", "-c", inner)
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            assertTrue(p.waitFor(120, TimeUnit.SECONDS), out)
            assertEquals(0, p.exitValue(), out)
            assertContains(out, "all checks passed")
            assertEquals("nameserver 10.66.0.1\n", File(work, "resolv.conf").readText())
        } finally {
            runCatching { sh("ip", "netns", "del", ns) }
            runCatching { sh("ip", "netns", "del", peer) }
            work.deleteRecursively()
            made.forEach { it.deleteRecursively() }
        }
    }
}

/** The program's side of [TunHelperTest], run inside the namespace: `<server-ip> <work-dir>`. */
object TunNamespaceRun {
    private fun sh(vararg cmd: String): String =
        ProcessBuilder(*cmd).redirectErrorStream(true).start().let { it.inputStream.bufferedReader().readText().also { _ -> it.waitFor() } }

    private fun resolvConf() = File("/etc/resolv.conf").readText().trim()

    private fun await(state: ConnectionState) {
        val deadline = System.currentTimeMillis() + 30_000
        while (VpnController.connectionState.value != state) {
            check(System.currentTimeMillis() < deadline) { "state ${VpnController.connectionState.value}, not $state: ${VpnController.lastError.value}" }
            Thread.sleep(50)
        }
    }

    private fun connect(state: ConnectionState) = VpnController.connect().also { await(state) }

    private fun disconnect() = VpnController.disconnect().also { await(ConnectionState.DISCONNECTED) }

    @JvmStatic
    fun main(args: Array<String>) {
        val (server, work) = args
        val prefs = PreferencesManager(File(work, "preferences.json"))
        val servers = ServerRepository(IncyDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { IncyDatabase.Schema.create(it) }))
        startKoin { modules(module { single { prefs }; single { servers }; single { RoutingProfileRepository(get()) } }) }
        val vless = VLESSConfig(name = "tun", address = server, port = 443, uuid = "b831381d-6324-4d53-ad4f-8cda48b30811")
        runBlocking {
            prefs.setConnectionMode(ConnectionMode.TUN)
            servers.addServer(vless)
            servers.selectServer(vless.id)
        }
        val routesBefore = sh("ip", "route")

        // Connect in TUN mode (the Settings choice): the helper starts xray, whose tun device
        // takes the default route and DNS while the server's address bypasses it.
        connect(ConnectionState.CONNECTED)
        assertTrue(File("/usr/lib/incy/incy-helper-linux.sh").canExecute(), "helper installed where XrayRunner looks")
        assertTrue(File("/usr/share/polkit-1/actions/cc.incy.vpn.policy").isFile, "with its polkit policy")
        assertContains(sh("ip", "link", "show", "tun_incy"), "UP")
        assertContains(sh("ip", "route", "get", "10.77.0.9"), "dev tun_incy")
        assertContains(sh("ip", "route", "get", server), "dev i6a")
        assertEquals("# incy-helper\nnameserver 198.18.0.2", resolvConf())
        val pid = XrayRunner.pidFile.readText().trim()
        // A process counts as running until it is gone or a zombie.
        fun running() = runCatching { File("/proc/$pid/status").readLines().none { it.matches(Regex("State:\\s+Z.*")) } }.getOrDefault(false)
        assertTrue(running(), "xray runs")

        // Disconnect removes the device, the routes, the rules and the DNS change, and stops xray.
        disconnect()
        assertEquals(null, XrayRunner.tunDevice)
        assertEquals(null, VpnController.activeConfig.value)
        assertFalse(sh("ip", "link").contains("tun_incy"))
        assertEquals(routesBefore, sh("ip", "route"))
        assertFalse(sh("ip", "rule").contains("lookup 8888"))
        assertEquals("nameserver 10.66.0.1", resolvConf())
        assertFalse(running(), "xray stopped")

        // A route to the server that someone else set, and a resolv.conf someone else rewrote
        // while connected, stay as they are after the tunnel's teardown.
        sh("ip", "route", "add", server, "via", "10.66.0.1")
        val routesOwn = sh("ip", "route")
        connect(ConnectionState.CONNECTED)
        File("/etc/resolv.conf").writeText("nameserver 10.66.0.9\n")
        disconnect()
        assertEquals(routesOwn, sh("ip", "route"))
        assertEquals("nameserver 10.66.0.9", resolvConf())
        sh("ip", "route", "del", server)
        File("/etc/resolv.conf").writeText("nameserver 10.66.0.1\n")

        // A helper that fails after setting up routes (resolv.conf read-only) takes them back
        // down with xray and its device: ERROR with the helper's message.
        sh("mount", "-o", "remount,bind,ro", "/etc/resolv.conf")
        connect(ConnectionState.ERROR)
        assertContains(VpnController.lastError.value.orEmpty(), "Read-only file system")
        assertEquals(routesBefore, sh("ip", "route"))
        assertFalse(sh("ip", "rule").contains("lookup 8888"))
        assertFalse(sh("ip", "link").contains("tun_incy"))
        sh("mount", "-o", "remount,bind,rw", "/etc/resolv.conf")

        // A start without its binary ends in ERROR with the message and leaves no route behind.
        val noXray = File(work, "app/bin").apply { mkdirs() }
        File(System.getProperty("compose.application.resources.dir"), "bin/incy-helper-linux.sh")
            .copyTo(File(noXray, "incy-helper-linux.sh"))
        System.setProperty("compose.application.resources.dir", noXray.parent)
        connect(ConnectionState.ERROR)
        assertEquals("Failed to start xray helper: xray binary not found", VpnController.lastError.value)
        assertEquals(routesBefore, sh("ip", "route"))
        assertEquals("nameserver 10.66.0.1", resolvConf())

        println("all checks passed")
        exitProcess(0)
    }
}
