/*
 * Exercises RoutingProfileRepository and RoutingAutoUpdater against an in-process HttpServer that
 * serves whatever bytes the served map holds for each path, so a test changes the remote source by
 * replacing an entry. Profiles are imported from a URL together with their geoip and geosite
 * files, stored through PreferencesManager in a temporary file, and refetched by the updater. The
 * geo files are checked against a .sha256 sidecar. The shared AppPaths directories are wiped
 * before each test, and the server is stopped after each one.
 */
package llc.itdev.incy.routing

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.service.RoutingAutoUpdater

class RoutingProfileRepositoryTest {
    /**
     * Maps a path to a body; the map is concurrent because the server's handler thread reads it
     * while the test thread writes.
     */
    private val served = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 lets the OS pick a free port, which is read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = served[ex.requestURI.path]
            // A length of -1 tells HttpServer that no body follows.
            if (body == null) ex.sendResponseHeaders(404, -1)
            else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * The temporary file is deleted at once, so PreferencesManager starts from a unique path with
     * no file behind it.
     */
    private val prefs = PreferencesManager(File.createTempFile("prefs", ".json").apply { delete() })

    private fun serveGeo(name: String, content: String, sha: String = sha256(content)) {
        served["/$name"] = content.toByteArray()
        // The sidecar uses sha256sum format: hex digest, two spaces, file name. Passing another
        // sha makes the digest disagree with the content.
        served["/$name.sha256"] = "$sha  $name\n".toByteArray()
    }

    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte, the same form the sidecar and
     * the stored hashes use.
     */
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * PROXY_DIRECT_BLOCK must come back as the tags proxy, direct, block; unknownKey must be
     * ignored, and the geo URLs point at this server.
     */
    private fun profileJson(name: String, proxyDomain: String) =
        """{"name":"$name","proxyDomains":["$proxyDomain"],"directIps":["10.0.0.0/8"],"blockDomains":["ads.example"],
           "routeOrder":"PROXY_DIRECT_BLOCK","geoipUrl":"$base/geoip.dat","geositeUrl":"$base/geosite.dat","unknownKey":1}"""

    @BeforeTest
    fun clean() {
        // Both the routing directory and the per-profile geo directories next to the shared geo
        // directory outlive a test, and a leftover profile would break the single() lookups.
        AppPaths.routingDir.deleteRecursively()
        File(AppPaths.geoDir.parentFile, "geo_profiles").deleteRecursively()
    }

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `a remote profile is imported and activated with its geo files, then auto-updated from its source`() = runBlocking {
        served["/profile.json"] = profileJson("Work", "corp.example").toByteArray()
        serveGeo("geoip.dat", "geoip-v1")
        serveGeo("geosite.dat", "geosite-v1")
        val repo = RoutingProfileRepository(prefs)

        // autoRouting=true makes the imported profile active and, as the later asserts show,
        // switches autoUpdate on.
        val imported = repo.importRemote("$base/profile.json", autoRouting = true).getOrThrow()

        val stored = repo.profiles.first().single { it.name == "Work" }
        assertEquals(imported.id, stored.id)
        // A fresh repository over the same prefs file sees the same active profile, so the
        // activation was persisted.
        assertEquals(stored, RoutingProfileRepository(prefs).activeProfile.first(), "active, and still so after a restart")
        val geoDir = repo.getProfileGeoDir(stored)
        // The active profile's geo directory is the path that AppPaths exposes as the active one.
        assertEquals(geoDir.absolutePath, AppPaths.activeProfileGeoPath)
        assertEquals("geoip-v1", File(geoDir, "geoip.dat").readText())
        assertEquals("geosite-v1", File(geoDir, "geosite.dat").readText())
        // The stored hash is the SHA-256 of the downloaded bytes.
        assertEquals(sha256("geoip-v1"), stored.geoipHash)
        assertEquals(listOf("proxy", "direct", "block"), stored.routeOrder?.tags)

        // The source changes; the next auto-update run takes its rules and keeps the local fields.
        served["/profile.json"] = profileJson("Work v2", "new.example").toByteArray()
        // updateProfile refetches from sourceUrl; the id, sourceUrl and autoUpdate carry over,
        // while the name and the rules come from the new document.
        RoutingAutoUpdater(repo).updateProfile(stored)

        val updated = repo.activeProfile.first()
        assertEquals(stored.id, updated.id)
        assertEquals("Work v2", updated.name)
        assertEquals(listOf("new.example"), updated.proxyDomains)
        assertEquals("$base/profile.json", updated.sourceUrl)
        assertTrue(updated.autoUpdate)
        // The update replaces the entry in place instead of adding a second one with the same id.
        assertEquals(listOf(updated), repo.profiles.first().filter { it.id == stored.id })
    }

    @Test
    fun `a profile kept with its source URL is refetched by the update cycle, without auto-update set`() = runBlocking {
        served["/profile.json"] = profileJson("Sub", "v1.example").toByteArray()
        val repo = RoutingProfileRepository(prefs)
        // As a subscription's autorouting header or an autorouting link stores it: source URL, autoUpdate off.
        val fetched = RoutingProfile.parseRaw(served.getValue("/profile.json").decodeToString())!!
        // Stored as active with only a source URL set, so autoUpdate stays at its default.
        repo.importProfile(fetched.copy(sourceUrl = "$base/profile.json"), isActive = true)
        // A local profile with no source URL, which the update cycle must leave unchanged.
        repo.saveProfile(RoutingProfile(name = "Local", proxyDomains = listOf("local.example")))

        served["/profile.json"] = profileJson("Sub", "v2.example").toByteArray()
        // checkAllProfiles refetches every profile that has a source URL, even with autoUpdate
        // off.
        RoutingAutoUpdater(repo).checkAllProfiles()

        assertEquals(listOf("v2.example"), repo.activeProfile.first().proxyDomains)
        assertEquals(listOf("local.example"), repo.profiles.first().single { it.name == "Local" }.proxyDomains)
    }

    @Test
    fun `a geo file that does not match its sha256 is refused and the installed copy stays`() = runBlocking {
        served["/profile.json"] = profileJson("Home", "home.example").toByteArray()
        serveGeo("geoip.dat", "geoip-good")
        serveGeo("geosite.dat", "geosite-good")
        val repo = RoutingProfileRepository(prefs)
        val profile = repo.importRemote("$base/profile.json", autoRouting = false).getOrThrow()
        val geoip = File(repo.getProfileGeoDir(profile), "geoip.dat")
        val before = geoip.readBytes()

        // The served content and its published digest now disagree.
        serveGeo("geoip.dat", "geoip-tampered", sha = sha256("geoip-other"))
        val result = repo.downloadGeoFiles(profile)

        assertTrue(result.isFailure)
        // The installed file keeps its old bytes, the .tmp download is gone and the stored hash
        // still names the good content, so the check ran before the replacement.
        assertContentEquals(before, geoip.readBytes())
        assertFalse(File(geoip.parentFile, "geoip.dat.tmp").exists())
        assertEquals(sha256("geoip-good"), repo.profiles.first().single { it.name == "Home" }.geoipHash)
    }
}
