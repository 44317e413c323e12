/*
 * Drives ConfigImportViewModel the way the screen does, against a new SQLite file database and
 * JSON preferences in a temporary directory. It checks the result message shown to the user and
 * what ServerRepository then stores. The inputs are single and multi-line links, a JSON array, a
 * WireGuard config, duplicates and broken input. The encrypted crypt1 test takes its passphrase
 * from the incy.crypt1.key system property. The routing-profile test downloads geo files from a
 * local HTTP server.
 */
package llc.itdev.incy.importer

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionStorage
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.data.premium.SubscriptionRepository
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.data.subscription.SubscriptionFetcher

/** Imports through the view model the Add-content screen drives, on a temporary database. */
class ConfigImportJobTest {
    /**
     * The nanoTime suffix gives each instance its own directory, so database and preferences files
     * are never shared between instances.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "incy-import-${System.nanoTime()}").apply { mkdirs() }
    /**
     * The schema is created on the new, empty file before the database object wraps the driver.
     */
    private val database = JdbcSqliteDriver("jdbc:sqlite:${File(dir, "incy.db")}").let { driver ->
        IncyDatabase.Schema.create(driver)
        IncyDatabase(driver)
    }
    private val servers = ServerRepository(database)
    private val preferences = PreferencesManager(File(dir, "preferences.json"))
    /**
     * The view model receives the same server repository and preferences instances as this
     * repository, so anything either one adds shows up in stored().
     */
    private val subscriptions = SubscriptionRepository(SubscriptionStorage(database.subscriptionQueries), SubscriptionFetcher(), servers, null, preferences, null, null)
    private val vm = ConfigImportViewModel(
        ConfigParser(),
        servers,
        subscriptions,
        preferences,
        RoutingProfileRepository(preferences),
    )

    /**
     * Sets the input field, then starts the import, as typing and pressing the button would. Blank
     * input starts nothing and returns null. Otherwise the function waits up to ten seconds for
     * the first non-null result.
     */
    private fun import(text: String): Result<String>? = runBlocking {
        vm.onInputChanged(text)
        vm.importText()
        // Blank input starts nothing; otherwise wait for the result the screen shows.
        if (text.isBlank()) null else withTimeout(10_000) { vm.result.filterNotNull().first<Result<String>>() }
    }

    /**
     * Takes the current server list as the first emission of allServers.
     */
    private fun stored() = runBlocking { servers.allServers().first() }

    @Test
    fun `one link, three links and a JSON array are stored, duplicates, unreadable and empty input are not`() {
        // Host, port, UUID, ws transport and tls come from the link, and the name comes from the
        // fragment after #.
        val vless = "vless://0f6d3c2a-1111-4c5e-9a7b-222222222222@v.example:443?type=ws&security=tls&sni=v.example&path=%2Fws#One"
        assertEquals(InputFormat.VLESS_CONFIG, InputFormat.detect(vless))
        assertEquals("Server added: One", import(vless)!!.getOrThrow())
        val first = stored().single()
        assertEquals(listOf("v.example", 443, "0f6d3c2a-1111-4c5e-9a7b-222222222222", "ws", "tls"),
            listOf(first.address, first.port, first.uuid, first.network, first.security))
        // The first server imported into an empty database becomes the selected one.
        assertEquals(first.id, runBlocking { servers.observeSelectedServer().first()?.id }, "the first server is selected")

        // A vmess link is Base64 of a JSON object; "ps" gives the name "Two", and the port is
        // given as a string.
        val vmess = "vmess://" + Base64.getEncoder().encodeToString(
            """{"ps":"Two","add":"m.example","port":"8443","id":"id-2","net":"grpc","path":"svc","tls":"tls"}""".toByteArray())
        val three = listOf(vmess, "trojan://pw3@t.example:443?type=tcp#Three", "hy2://auth4@h.example:8443?sni=s.example#Four")
        assertEquals(InputFormat.MULTIPLE_CONFIGS, InputFormat.detect(three.joinToString("\n")))
        // The message counts the three servers added from three lines, which brings the total to
        // 4.
        assertEquals("Bulk import: +3", import(three.joinToString("\n"))!!.getOrThrow())
        assertEquals(4, stored().size)
        val trojan = stored().single { it.name == "Three" }
        // For trojan, the password is stored in the uuid field, and security is expected to read
        // tls even though the link names none.
        assertEquals(listOf("t.example", 443, "pw3", "tcp", "tls"), listOf(trojan.address, trojan.port, trojan.uuid, trojan.network, trojan.security))

        // A JSON array as an editor prints it, over several lines.
        val json = "[\n" + """{"remarks":"Five","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"j.example","port":2053,""" +
            """"users":[{"id":"id-5"}]}]},"streamSettings":{"network":"tcp","security":"reality","realitySettings":{"serverName":"r.example","publicKey":"pk"}}}]},""" +
            "\n" + """{"remarks":"Six","outbounds":[{"protocol":"shadowsocks","settings":{"servers":[{"address":"s.example","port":8388,"method":"aes-128-gcm","password":"pw6"}]}}]}]"""
        // Two objects spread over several lines are added as two servers, which brings the total
        // to 6.
        assertEquals("Added 2 servers", import(json)!!.getOrThrow())
        val reality = stored().single { it.name == "Five" }
        // The reality security and the vnext address, port and user id are taken from the first
        // outbound.
        assertEquals(listOf("j.example", 2053, "id-5", "tcp", "reality"), listOf(reality.address, reality.port, reality.uuid, reality.network, reality.security))
        assertEquals(6, stored().size)

        // A WireGuard .conf, as the file button puts it in the field, is one server.
        val conf = "[Interface]\nPrivateKey = K7\nAddress = 10.7.0.2/32\nDNS = 1.1.1.1\n\n[Peer]\nPublicKey = P7\nEndpoint = w.example:51820\nAllowedIPs = 0.0.0.0/0, ::/0"
        // A WireGuard config is detected as one config, not as several.
        assertEquals(InputFormat.VLESS_CONFIG, InputFormat.detect(conf))
        // The config has no name, so the message uses the endpoint host and port.
        assertEquals("Server added: w.example:51820", import(conf)!!.getOrThrow())
        assertEquals(listOf("WIREGUARD", "K7", "P7", "0.0.0.0/0,::/0"), stored().single { it.address == "w.example" }.let {
            listOf(it.protocol.name, it.wgPrivateKey, it.wgPublicKey, it.wgAllowedIPs) })
        assertEquals(7, stored().size)

        // Importing the first link again is reported as success but adds nothing, so the count
        // stays 7.
        assertEquals("Server already exists", import(vless)!!.getOrThrow())
        // A link with no port fails with a parse error instead of being stored.
        assertEquals("Failed to parse config", import("vless://no-port@v.example")!!.exceptionOrNull()?.message)
        // An array whose only entry has no outbounds adds nothing and returns a failure.
        assertEquals("No configs added", import("[{\"outbounds\":[]}]")!!.exceptionOrNull()?.message)
        assertNull(import("   "))
        assertEquals(7, stored().size)
    }

    @Test
    fun `an encrypted crypt1 link imports the configs it carries, and is refused with a wrong key or garbled`() {
        val key = "test-passphrase"
        // The plaintext is a socks link whose user info is Base64 of "u:p".
        val link = "incy://crypt1/" + encrypt("socks://" + Base64.getEncoder().encodeToString("u:p".toByteArray()) + "@127.0.0.1:1080#Seven", key)
        assertEquals(InputFormat.SUBSCRIPTION, InputFormat.detect(link))
        // With the wrong passphrase, decryption fails and the link is refused.
        System.setProperty("incy.crypt1.key", "wrong")
        assertEquals("Invalid encrypted link", import(link)!!.exceptionOrNull()?.message)
        System.setProperty("incy.crypt1.key", key)
        // The finally block clears the property even if an assertion fails, so later tests see no
        // key.
        try {
            assertEquals("Invalid encrypted link", import("incy://crypt1/AAAA-garbled")!!.exceptionOrNull()?.message)
            // Refused crypt1 links leave the stored subscription list empty.
            assertEquals(emptyList(), runBlocking { subscriptions.getSubscriptionFlow().first() }, "nothing is saved")
            assertEquals("Server added: Seven", import(link)!!.getOrThrow())
        } finally {
            System.clearProperty("incy.crypt1.key")
        }
        val socks = stored().single()
        // The socks user is stored in the uuid field and the password in the password field.
        assertEquals(listOf("127.0.0.1", 1080, "u", "p"), listOf(socks.address, socks.port, socks.uuid, socks.password))
    }

    @Test
    fun `a pasted routing profile link is saved, made active and its geo files are fetched`() {
        val geo = mapOf("/geoip.dat" to "geoip-v1", "/geosite.dat" to "geosite-v1")
        // Port 0 binds a free port. Known geo paths return their text, and any other path returns
        // 404.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = geo[ex.requestURI.path]?.toByteArray()
                // A length of -1 tells HttpServer there is no response body.
                if (body == null) ex.sendResponseHeaders(404, -1)
                else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
                ex.close()
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val json = """{"name":"Pasted","proxyDomains":["corp.example"],"geoipUrl":"$base/geoip.dat","geositeUrl":"$base/geosite.dat"}"""
            val link = "incy://routing/add/" + Base64.getEncoder().encodeToString(json.toByteArray())
            // The routing link is Base64 of the profile JSON, with geo URLs pointing at the local
            // server.
            assertEquals("Profile \"Pasted\" imported", import(link)!!.getOrThrow())
            val routing = RoutingProfileRepository(preferences)
            // A new repository over the same preferences reads the imported profile as the active
            // one.
            val active = runBlocking { routing.activeProfile.first() }
            assertEquals(listOf("corp.example"), active.proxyDomains)
            val dir = routing.getProfileGeoDir(active)
            // Both geo files were downloaded into the profile's own geo directory with the served
            // contents.
            assertEquals(listOf("geoip-v1", "geosite-v1"), listOf(File(dir, "geoip.dat").readText(), File(dir, "geosite.dat").readText()))
        } finally {
            server.stop(0)
        }
    }

    // crypt1 as CipherUtil reads it: base64url(IV + AES-256-GCM ciphertext), key = SHA-256(passphrase).
    private fun encrypt(plain: String, passphrase: String): String {
        // A random 12-byte IV, the standard nonce size for GCM.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The SHA-256 digest of the passphrase is 32 bytes, so the cipher uses an AES-256 key. The
        // authentication tag is 128 bits.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(passphrase.toByteArray()), "AES"), GCMParameterSpec(128, iv))
        // The IV goes in front of the ciphertext, and doFinal appends the tag after it. Everything
        // is URL-safe Base64 without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(iv + cipher.doFinal(plain.toByteArray()))
    }
}
