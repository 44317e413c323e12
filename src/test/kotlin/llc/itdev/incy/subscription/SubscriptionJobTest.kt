/*
 * Tests SubscriptionRepository end to end, over a fresh SQLite file and preferences file in a temp
 * directory, with SubscriptionServer as the remote. parts() wires storage, fetcher,
 * ServerRepository and PreferencesManager into one repository. Results are read back as the first
 * emission of its flows. Each test runs its steps in order against one server and changes status,
 * body and headers between calls, so every step relies on what the earlier ones stored.
 */
package llc.itdev.incy.subscription

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.local.SubscriptionStorage
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.data.premium.SubscriptionRepository
import llc.itdev.incy.data.subscription.DomainLookup
import llc.itdev.incy.data.subscription.FetchError
import llc.itdev.incy.data.subscription.SubscriptionFetcher
import llc.itdev.incy.domain.model.SubscriptionUserInfo
import llc.itdev.incy.subscription.SubscriptionServer.Companion.b64
import llc.itdev.incy.subscription.SubscriptionServer.Companion.list

/** Subscriptions through SubscriptionRepository, against a subscription server on 127.0.0.1. */
class SubscriptionJobTest {

    /**
     * Groups the wired objects with their temp directory, so a test can reach servers, preferences
     * or files beside the repository.
     */
    class Parts(val repository: SubscriptionRepository, val servers: ServerRepository, val preferences: PreferencesManager, val dir: File)

    companion object {
        /**
         * preferencesJson is written to disk before PreferencesManager opens that file. The
         * default "{}" is an empty JSON object.
         */
        fun parts(domainLookup: DomainLookup? = null, preferencesJson: String = "{}"): Parts {
            // Each call gets its own directory, so tests never share a database; nothing here
            // deletes it.
            val dir = Files.createTempDirectory("incy-sub").toFile()
            File(dir, "preferences.json").writeText(preferencesJson)
            val driver = JdbcSqliteDriver("jdbc:sqlite:${File(dir, "incy.db")}")
            // The database file starts empty, so the schema must be created before IncyDatabase or
            // any query object is used.
            IncyDatabase.Schema.create(driver)
            val database = IncyDatabase(driver)
            val servers = ServerRepository(database)
            val preferences = PreferencesManager(File(dir, "preferences.json"))
            // The constructor arguments are positional, so the two nulls and domainLookup must
            // stay in the slots the SubscriptionRepository constructor expects.
            val repository = SubscriptionRepository(
                SubscriptionStorage(database.subscriptionQueries), SubscriptionFetcher(), servers,
                null, preferences, domainLookup, null,
            )
            return Parts(repository, servers, preferences, dir)
        }
    }

    @Test
    fun `add by URL, refresh, 404, fallback host, rename, reorder, delete`() = runBlocking {
        SubscriptionServer().use { server ->
            val (repository, servers) = parts().let { it.repository to it.servers }
            // Reads the server names stored for one subscription id from a single flow emission;
            // an unknown id gives an empty list.
            suspend fun names(id: String) = servers.observeServers(id).first().map { it.name }

            server.body = b64(list(1, 2, 3))
            // The title is sent with a base64: prefix and comes back decoded. The userinfo pairs
            // map in order to upload 100, download 200, total 1000 and expire 1900000000.
            server.headers = mapOf(
                "profile-title" to "base64:" + b64("My Provider"),
                "subscription-userinfo" to "upload=100; download=200; total=1000; expire=1900000000",
                "support-url" to "https://support.test",
            )
            val added = repository.addSubscription(server.url).getOrThrow()
            assertEquals("My Provider", added.displayName)
            assertEquals(SubscriptionUserInfo(100, 200, 1000, 1900000000), added.userInfo)
            assertEquals("https://support.test", added.supportURL)
            assertEquals(3, added.serversCount)
            assertEquals(listOf("Server 1", "Server 2", "Server 3"), names(added.id))
            // The client's own User-Agent goes out, and the device id as x-hwid.
            assertTrue(server.lastUserAgent!!.startsWith("INCY/"), server.lastUserAgent)
            assertTrue(!server.lastHwid.isNullOrEmpty())
            // Adding the same URL again must fail rather than create a duplicate.
            assertTrue(repository.addSubscription(server.url).isFailure, "a second add of the same URL")

            // The server changes its list, now as plain text: the refresh replaces the servers.
            server.body = list(4, 5)
            assertTrue(repository.refreshSubscription(added.id).isSuccess)
            assertEquals(listOf("Server 4", "Server 5"), names(added.id))

            // 404 is refused with its error and the servers stay.
            server.status = 404
            // A failed refresh leaves the servers from the last successful one untouched.
            val error = repository.refreshSubscription(added.id).exceptionOrNull()
            assertIs<FetchError.HttpFetchError>(error)
            assertEquals(404, error.code)
            assertEquals(listOf("Server 4", "Server 5"), names(added.id))

            // A dead first host falls over to the fallback host.
            server.status = 200
            server.body = b64(list(6))
            // Binding port 0 and closing at once yields a port that nothing listens on, so
            // connecting to it fails.
            val deadPort = ServerSocket(0).use { it.localPort }
            // single() also asserts that exactly one subscription is stored at this point.
            val stored = repository.getSubscriptionFlow().first().single()
            // Overwrites the stored record so its main URL is dead and its only fallback is the
            // live test server.
            repository.saveSubscription(
                stored.copy(url = "http://127.0.0.1:$deadPort/sub", fallbackHosts = listOf("127.0.0.1:${server.port}")),
            )
            assertTrue(repository.refreshSubscription(added.id).isSuccess)
            assertEquals(listOf("Server 6"), names(added.id))

            // Rename, reorder behind a second subscription, delete with its servers.
            repository.renameSubscription(added.id, "Work")
            // The "?two" query makes the URL distinct, so the duplicate check passes while the
            // same server answers.
            val second = repository.addSubscription("${server.url}?two").getOrThrow()
            repository.reorderSubscriptions(listOf(second.id, added.id))
            // The flow's order follows the reorder. Only the renamed subscription shows "Work";
            // the new one keeps the name it was added with.
            assertEquals(listOf(second.id to second.displayName, added.id to "Work"),
                repository.getSubscriptionFlow().first().map { it.id to it.displayName })
            repository.deleteSubscription(added.id)
            assertEquals(listOf(second.id), repository.getSubscriptionFlow().first().map { it.id })
            // Deleting the subscription also removes its servers.
            assertEquals(emptyList(), names(added.id))
        }
    }

    @Test
    fun `the update interval of the header or the body is kept and tells when the next update is due`() = runBlocking {
        SubscriptionServer().use { server ->
            val repository = parts().repository
            suspend fun stored() = repository.getSubscriptionFlow().first().single()
            server.body = list(1)
            // The header value "1" is read as hours and stored as 3,600,000 ms.
            server.headers = mapOf("profile-update-interval" to "1")
            val added = repository.addSubscription(server.url).getOrThrow()
            assertEquals(3_600_000L, stored().updateInterval)
            // Fetched 29 minutes ago: not yet due under its own hour, though the default is 15 minutes.
            assertFalse(stored().copy(lastUpdated = System.currentTimeMillis() - 29 * 60_000L).isUpdateDue(15 * 60_000L))

            // The body directive gives hours; a response with neither keeps the last interval.
            server.headers = emptyMap()
            // With the headers cleared, the body directive alone sets 6 h = 21,600,000 ms.
            server.body = "#profile-update-interval: 6\n" + list(1)
            assertTrue(repository.refreshSubscription(added.id).isSuccess)
            assertEquals(6 * 3_600_000L, stored().updateInterval)
            server.body = list(1)
            // A response with neither header nor directive keeps the last stored interval instead
            // of resetting it.
            assertTrue(repository.refreshSubscription(added.id).isSuccess)
            assertEquals(6 * 3_600_000L, stored().updateInterval)
        }
    }
}
