/*
 * Tests the background subscription updater and the expiry reminders for premium subscriptions.
 * The first two tests build their parts with SubscriptionJobTest.parts and serve lists through
 * SubscriptionServer. The reminder test also runs a loopback provider that answers the config
 * lookup. The last test checks RetentionPolicy's day arithmetic and once-a-day rule at fixed
 * times, with no server.
 */
package llc.itdev.incy.subscription

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.subscription.DomainLookup
import llc.itdev.incy.data.subscription.SubscriptionResolver
import llc.itdev.incy.domain.model.RetentionPolicy
import llc.itdev.incy.service.AutoUpdater
import llc.itdev.incy.service.SubscriptionNotifier
import llc.itdev.incy.subscription.SubscriptionServer.Companion.b64
import llc.itdev.incy.subscription.SubscriptionServer.Companion.list

class AutoUpdaterTest {

    @Test
    fun `with auto-update on and a short interval the subscription refreshes by itself`() = runBlocking {
        SubscriptionServer().use { server ->
            server.body = b64(list(1))
            val parts = SubscriptionJobTest.parts(
                preferencesJson = """{"auto_update_enabled": true, "auto_update_interval_minutes": 1}""",
            )
            // The add's own fetch is the first hit, so the wait for two hits needs a refresh by
            // the updater.
            val added = parts.repository.addSubscription(server.url).getOrThrow()
            // Last fetched two minutes ago: due under a one-minute interval.
            parts.repository.saveSubscription(added.copy(lastUpdated = System.currentTimeMillis() - 120_000L))
            // The next fetch returns servers 7 and 8. Seeing two servers under the subscription
            // shows the updater's refresh was applied.
            server.body = b64(list(7, 8))
            AutoUpdater(parts.repository, parts.preferences).start()
            withTimeout(20_000) { while (server.hits.get() < 2) delay(100) }
            withTimeout(5_000) {
                while (parts.servers.observeServers(added.id).first().size != 2) delay(100)
            }
        }
    }

    @Test
    fun `a premium subscription expiring within the notice days raises one reminder, not two`() = runBlocking {
        // The expiry is in seconds, ten minutes short of two days ahead. Partial days round up, so
        // the reminder reads 2 days left, inside the 3 notice days.
        val expire = System.currentTimeMillis() / 1_000 + 2 * 86_400 - 600
        val provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/subscription/config") { exchange ->
                val hash = MessageDigest.getInstance("SHA-256").digest("127.0.0.1".toByteArray())
                    .joinToString("") { "%02x".format(it) }
                val body = """{"success":true,"sourceHash":"$hash","config":{"usesToken":true,"direct":{"isPremium":true,
                    "retentionPolicy":{"isEnabled":true,"noticeDays":3,"title":"{name} ends","body":"{days} days left"}}}}"""
                    .toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            SubscriptionServer().use { server ->
                server.body = list(1)
                // The expire field of subscription-userinfo gives the expiry, and profile-title
                // gives Paid, which fills {name} in the title template.
                server.headers = mapOf("profile-title" to "Paid", "subscription-userinfo" to "total=1; expire=$expire", "token" to "tok-1")
                val lookup = DomainLookup(SubscriptionResolver(baseUrl = "http://127.0.0.1:${provider.address.port}"))
                assertTrue(lookup.lookup("127.0.0.1", "device").isSuccess)
                val parts = SubscriptionJobTest.parts(domainLookup = lookup)
                val updater = AutoUpdater(parts.repository, parts.preferences)
                // With the updater registered as the repository's sync notifier, the add's refresh
                // reaches the updater.
                parts.repository.setSyncNotifier(updater)
                // Clears any reminder left pending in this JVM, so the assertNotNull below can
                // only pass on a reminder published by this add.
                SubscriptionNotifier.dismiss()

                // The add's refresh checks expiry: the reminder is published once.
                val added = parts.repository.addSubscription(server.url).getOrThrow()
                // The key combines the subscription id with the expiry, so a changed expiry would
                // give a new key.
                val key = RetentionPolicy.notificationKey(added.id, expire)
                val pending = assertNotNull(SubscriptionNotifier.pending.value)
                assertEquals(listOf("Paid ends", "2 days left"), listOf(pending.title, pending.body))
                // checkDedup returns when the key was last shown, and a value above zero means the
                // add recorded it.
                val firstShown = parts.preferences.checkDedup(key)
                assertTrue(firstShown > 0)
                // The looked-up config uses a token: the response's token header is kept.
                assertTrue("\"subscription_token\":\"tok-1\"" in File(parts.dir, "preferences.json").readText())

                // Closed by the user, checked again the same day: no second reminder.
                SubscriptionNotifier.dismiss()
                updater.checkExpiry()
                assertNull(SubscriptionNotifier.pending.value)
                // The stored time is unchanged, so the second check neither published a reminder
                // nor recorded a new showing.
                assertEquals(firstShown, parts.preferences.checkDedup(key))
            }
        } finally {
            provider.stop(0)
        }
    }

    @Test
    fun `reminder rules`() {
        val policy = RetentionPolicy(isEnabled = true, noticeDays = 3)
        // now is in milliseconds. at turns an offset in seconds into an absolute epoch second.
        val now = 1_800_000_000_000L
        val day = 86_400L
        fun at(seconds: Long) = now / 1_000 + seconds
        // Partial days round up; inside the notice days and up to a day after expiry it fires.
        assertEquals(listOf(4, 3, 1, 0), listOf(4 * day, 3 * day, 60L, -60L).map { policy.daysUntilExpiry(at(it), now) })
        // 3 days plus 60 seconds is outside the 3 notice days, and exactly 3 days is inside. 60
        // seconds before expiry and up to a day after it fire; more than a day after does not.
        assertEquals(listOf(false, true, true, true, false),
            listOf(3 * day + 60, 3 * day, 60L, -day + 60, -day - 60).map { policy.shouldNotify(at(it), now) })
        // An expiry of 0 gives no day count and no reminder.
        assertNull(policy.daysUntilExpiry(0, now))
        assertFalse(policy.shouldNotify(0, now))
        // Once a day per key.
        assertTrue(RetentionPolicy.isNotificationDue(0, now))
        assertFalse(RetentionPolicy.isNotificationDue(now - 3_600_000, now))
        assertTrue(RetentionPolicy.isNotificationDue(now - 86_400_000, now))
        assertEquals("A: 2", RetentionPolicy.formatTemplate("{name}: {days}", "A", 2))
    }
}
