/*
 * Tests SubscriptionFetcher against a local SubscriptionServer. It covers how the body is decoded,
 * how directives are read, that headers win over the body, the off switches, and which HTTP errors
 * move on to fallback hosts. Each test changes the server's mutable status, body and headers
 * between fetches. Later steps therefore inherit whatever earlier steps left in place, and the
 * order of steps matters.
 */
package llc.itdev.incy.subscription

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.subscription.FetchError
import llc.itdev.incy.data.subscription.SubscriptionFetcher
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.subscription.SubscriptionServer.Companion.b64
import llc.itdev.incy.subscription.SubscriptionServer.Companion.link
import llc.itdev.incy.subscription.SubscriptionServer.Companion.list

class SubscriptionFetcherTest {
    private val fetcher = SubscriptionFetcher()

    /**
     * Builds a fresh Subscription on every call and blocks until the suspend fetch finishes.
     * Fallbacks are plain host:port strings, as built further down.
     */
    private fun fetch(url: String, fallbacks: List<String> = emptyList()) = runBlocking {
        fetcher.fetchSubscription(Subscription(name = "s", url = url, fallbackHosts = fallbacks), null)
    }

    @Test
    fun `body formats and directives, header values first, off switches`() {
        SubscriptionServer().use { server ->
            // base64url without padding, wrapped over lines
            val urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString((list(1, 2) + "\n").toByteArray())
            // Splitting into 20-character lines joined by CRLF checks that line breaks inside the
            // encoded text are ignored. Decoding gives two links, so two servers.
            server.body = urlSafe.chunked(20).joinToString("\r\n")
            assertEquals(2, fetch(server.url).getOrThrow().servers.size)

            // Body directives stand beside the links; a header beats the body's own value.
            server.body = b64(
                "#profile-title: base64:${b64("Body title\nBody description")}\n" +
                    "# support-url: https://help.test\n#profile-update-interval: 6\n${link(3)}",
            )
            // The profile-title directive carries its own base64: value, and the newline inside it
            // splits into title and description.
            var result = fetch(server.url).getOrThrow()
            assertEquals(listOf("Server 3"), result.servers.map { it.name })
            assertEquals(listOf("Body title", "Body description", "https://help.test"),
                listOf(result.headers.profileName, result.headers.profileDescription, result.headers.supportURL))
            // The body's interval of 6 is counted in hours: 6 × 3,600,000 = 21,600,000 ms.
            assertEquals(6 * 3_600_000L, result.headers.updateInterval)
            // With no routing, mux or noises header sent, each disable flag stays false.
            assertEquals(listOf(false, false, false), listOf(result.disableRouting, result.disableMux, result.disableNoises))

            // The body from the step before is kept, so the header title must beat the body's
            // "Body title". The values "off", "0" and "FALSE" each turn their feature off, which
            // sets its disable flag.
            server.headers = mapOf("profile-title" to "Header title", "routing" to "off", "mux" to "0", "noises" to "FALSE")
            result = fetch(server.url).getOrThrow()
            assertEquals("Header title", result.headers.profileName)
            assertEquals(listOf(true, true, true), listOf(result.disableRouting, result.disableMux, result.disableNoises))
        }
    }

    @Test
    fun `empty body, no servers, 410 ends at once, 500 moves to the next host`() {
        SubscriptionServer().use { primary ->
            SubscriptionServer().use { fallback ->
                fallback.body = list(1)
                val fallbacks = listOf("127.0.0.1:${fallback.port}")

                primary.body = ""
                // Errors are compared by message, since each factory call builds a new instance.
                assertEquals(FetchError.emptyBody().message, fetch(primary.url).exceptionOrNull()?.message)
                // A directive line and a non-link line decode to zero servers. That is reported as
                // noValidSubscription, not emptyBody.
                primary.body = "#announce: hello\nnot a link"
                assertEquals(FetchError.noValidSubscription().message, fetch(primary.url).exceptionOrNull()?.message)

                // A 410 ends the fetch on the first host: the fallback's hit count staying at 0
                // proves no fallback was tried.
                primary.status = 410
                val gone = fetch(primary.url, fallbacks).exceptionOrNull()
                assertIs<FetchError.HttpFetchError>(gone)
                assertEquals(410, gone.code)
                assertEquals(0, fallback.hits.get())

                // A 500 moves on to the fallback, which answers list(1): one server and exactly
                // one fallback hit.
                primary.status = 500
                assertEquals(1, fetch(primary.url, fallbacks).getOrThrow().servers.size)
                assertEquals(1, fallback.hits.get())

                // Every host down: the last host's error is the answer.
                fallback.status = 503
                // The reported error is the fallback's 503, not the primary's 500.
                assertEquals("HTTP 503", fetch(primary.url, fallbacks).exceptionOrNull()?.message)
                // Hit counters are never reset, so the primary has counted every fetch made in
                // this test.
                assertTrue(primary.hits.get() >= 4)
            }
        }
    }
}
