package llc.itdev.incy.routing

import java.net.URLEncoder
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import llc.itdev.incy.domain.model.DnsAddressResolver
import llc.itdev.incy.domain.model.RoutingProfile

class RoutingProfileParsersTest {
    /**
     * The unknown 'extra' key must be ignored, and remoteDnsType DoH decides how the bare remote
     * address is turned into a resolver URL.
     */
    private val json = """{"name":"Ru","directDomains":["geosite:ru"],"remoteDnsType":"DoH","remoteDns":"1.1.1.1","extra":true}"""

    @Test
    fun `JSON, Base64 and routing links give one profile, anything else none`() {
        val b64 = Base64.getEncoder().encodeToString(json.toByteArray())
        val urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val forms = listOf(
            RoutingProfile.fromJson(json),
            RoutingProfile.fromBase64(b64),
            RoutingProfile.fromBase64(urlSafe),
            RoutingProfile.parseLink("incy://routing/onadd/$b64"),
            RoutingProfile.parseLink("happ://routing/add/$urlSafe/"),
            RoutingProfile.parseLink("incy://routing/add/" + URLEncoder.encode(json, "UTF-8")),
            RoutingProfile.decode(b64),
        )
        forms.forEach { p ->
            assertEquals("Ru", p?.name)
            assertEquals(listOf("geosite:ru"), p?.directDomains)
            // DoH expands the bare remote address into an https dns-query URL; the profile sets no
            // domestic DNS, so that side comes back empty.
            assertEquals("https://1.1.1.1/dns-query", DnsAddressResolver.resolve(p!!, domestic = false))
            assertEquals("", DnsAddressResolver.resolve(p, domestic = true))
        }

        assertNull(RoutingProfile.parseLink(json), "no link marker")
        assertNull(RoutingProfile.parseRaw("not a profile"))
        assertNull(RoutingProfile.fromBase64("%%%"))
        // Valid Base64 of a JSON array is still refused, because it is not an object.
        assertNull(RoutingProfile.parseLink("incy://routing/add/" + Base64.getEncoder().encodeToString("[1,2]".toByteArray())))
    }
}
