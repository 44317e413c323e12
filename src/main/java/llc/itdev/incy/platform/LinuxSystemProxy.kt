package llc.itdev.incy.platform

import java.util.concurrent.TimeUnit

/**
 * Linux system proxy configuration.
 *
 * GNOME settings (gsettings) are always applied; KDE (kwriteconfig5/6) and
 * XFCE (xfconf-query) settings are applied only on those desktops.
 */
object LinuxSystemProxy : ProxyController {

    /**
     * These sets are matched against the whole lowercased XDG_CURRENT_DESKTOP value. So "KDE"
     * matches, but a colon-separated value holding other names matches only if it is listed
     * exactly.
     */
    private val DESKTOPS_KDE = setOf("kde", "kde:kde", "plasma")
    private val DESKTOPS_XFCE = setOf("xfce", "xfce4")

    override fun enable(mixedPort: Int, customBypass: String) {
        val desktop = detectDesktop()
        System.err.println("[LinuxSystemProxy] Enabling proxy on $desktop, port=$mixedPort")
        try {
            // GNOME keys are written on every desktop, including unknown ones.
            applyGnome(mixedPort, customBypass)
            if (desktop in DESKTOPS_KDE) applyKde(mixedPort)
            if (desktop in DESKTOPS_XFCE) applyXfce(mixedPort)
        } catch (e: Exception) {
            System.err.println("[LinuxSystemProxy] Failed to enable: ${e.message}")
        }
    }

    override fun disable() {
        val desktop = detectDesktop()
        System.err.println("[LinuxSystemProxy] Disabling proxy on $desktop")
        try {
            disableGnome()
            if (desktop in DESKTOPS_KDE) disableKde()
            if (desktop in DESKTOPS_XFCE) disableXfce()
        } catch (e: Exception) {
            System.err.println("[LinuxSystemProxy] Failed to disable: ${e.message}")
        }
    }

    private fun detectDesktop(): String {
        // An unset variable gives "unknown", which matches neither set, so only the GNOME keys
        // change.
        return System.getenv("XDG_CURRENT_DESKTOP")?.lowercase()?.trim() ?: "unknown"
    }

    // ── GNOME ──

    private fun applyGnome(port: Int, customBypass: String = "") {
        gsettings("org.gnome.system.proxy", "mode", "'manual'")
        gsettings("org.gnome.system.proxy.http", "host", "'127.0.0.1'")
        // Ports are passed as bare integers while hosts and the mode are quoted, because gsettings
        // parses each value as GVariant text.
        gsettings("org.gnome.system.proxy.http", "port", port.toString())
        gsettings("org.gnome.system.proxy.https", "host", "'127.0.0.1'")
        gsettings("org.gnome.system.proxy.https", "port", port.toString())
        gsettings("org.gnome.system.proxy.socks", "host", "'127.0.0.1'")
        gsettings("org.gnome.system.proxy.socks", "port", port.toString())
        val defaults = listOf("localhost", "127.0.0.0/8", "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "::1")
        // Entries may be separated by semicolons, commas or line breaks. For example, " a.com;
        // b.com" plus a line with "localhost" gives a.com, b.com and localhost; distinct then
        // drops the repeated localhost and keeps the defaults first.
        val custom = customBypass.split(';', ',', '\n', '\r').map { it.trim() }.filter { it.isNotEmpty() }
        val all = (defaults + custom).distinct()
        val bypass = all.joinToString(", ") { "'$it'" }
        // Example: defaults plus "corp.local" give ['localhost', ..., '::1', 'corp.local'], a
        // GVariant string array passed as one argument (no shell, so no outer quotes).
        gsettings("org.gnome.system.proxy", "ignore-hosts", "[$bypass]")
    }

    private fun disableGnome() {
        gsettings("org.gnome.system.proxy", "mode", "'none'")
    }

    private fun gsettings(schema: String, key: String, value: String) {
        runQuiet("gsettings", "set", schema, key, value)
    }

    // ── KDE ──

    private fun applyKde(port: Int) {
        val cmd = pickKwriteconfig() ?: return
        runQuiet(cmd, "--file", "kioslaverc", "--group", "Proxy Settings", "--key", "ProxyType", "1")
        runQuiet(cmd, "--file", "kioslaverc", "--group", "Proxy Settings", "--key", "httpProxy", "http://127.0.0.1:$port")
        runQuiet(cmd, "--file", "kioslaverc", "--group", "Proxy Settings", "--key", "httpsProxy", "http://127.0.0.1:$port")
        runQuiet(cmd, "--file", "kioslaverc", "--group", "Proxy Settings", "--key", "socksProxy", "socks://127.0.0.1:$port")
        // The KDE no-proxy list is fixed, so customBypass only reaches GNOME.
        runQuiet(cmd, "--file", "kioslaverc", "--group", "Proxy Settings", "--key", "NoProxyFor", "localhost,127.0.0.1,10.0.0.0/8,172.16.0.0/12,192.168.0.0/16")
        // The D-Bus signal asks running KIO processes to reread kioslaverc, so the change takes
        // effect.
        notifyKde()
    }

    private fun disableKde() {
        val cmd = pickKwriteconfig() ?: return
        runQuiet(cmd, "--file", "kioslaverc", "--group", "Proxy Settings", "--key", "ProxyType", "0")
        notifyKde()
    }

    private fun pickKwriteconfig(): String? {
        // kwriteconfig6 is preferred over kwriteconfig5; if neither is on PATH, the KDE settings
        // are left untouched.
        for (candidate in listOf("kwriteconfig6", "kwriteconfig5")) {
            if (whichBin(candidate)) return candidate
        }
        return null
    }

    private fun notifyKde() {
        runQuiet("dbus-send", "--type=signal", "/KIO/Scheduler", "org.kde.KIO.Scheduler.reparseSlaveConfiguration", "string:")
    }

    // ── XFCE ──

    private fun applyXfce(port: Int) {
        if (!whichBin("xfconf-query")) return
        // -n creates the property when it is missing; for XFCE, only the HTTP host and port are
        // set.
        runQuiet("xfconf-query", "-c", "xfce4-settings", "-p", "/proxy/http/host", "-n", "-t", "string", "-s", "127.0.0.1")
        runQuiet("xfconf-query", "-c", "xfce4-settings", "-p", "/proxy/http/port", "-n", "-t", "int", "-s", port.toString())
    }

    private fun disableXfce() {
        if (!whichBin("xfconf-query")) return
        runQuiet("xfconf-query", "-c", "xfce4-settings", "-p", "/proxy/http/host", "-r")
        runQuiet("xfconf-query", "-c", "xfce4-settings", "-p", "/proxy/http/port", "-r")
    }

    // ── Helpers ──

    private fun runQuiet(vararg cmd: String) {
        try {
            val process = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            // The exit status is never read, and a process still running after five seconds keeps
            // running while the caller moves on.
            process.waitFor(5, TimeUnit.SECONDS)
        } catch (_: Exception) {
            // Silently ignore
        }
    }

    private fun whichBin(name: String): Boolean {
        return try {
            val process = ProcessBuilder("which", name)
                .redirectErrorStream(true)
                .start()
            // If which has not exited within two seconds, exitValue throws and the catch returns
            // false; otherwise exit code 0 means the binary is on PATH.
            process.waitFor(2, TimeUnit.SECONDS)
            process.exitValue() == 0
        } catch (_: Exception) {
            false
        }
    }
}
