/*
 * Builds an immutable metadata record from the HTTP response headers of a subscription download.
 * `parse` lowercases the header names and then reads each known header into one field. Absent
 * headers stay null. Free-text values go through `decodeValue`, which undoes base64 and gzip
 * prefixes or repairs UTF-8 text that was read as Latin-1. The profile name falls back from
 * `profile-title` to `subscription-name` to the `content-disposition` filename.
 */
package llc.itdev.incy.domain.model

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.zip.GZIPInputStream

/**
 * A null field means its header was absent or, for most trimmed fields, blank. `hasUserInfoHeader`
 * records that the header was present even when `userInfo` came out null.
 */
data class SubscriptionMetadata(
    val profileName: String? = null,
    val profileDescription: String? = null,
    val updateInterval: Long? = null,
    val supportURL: String? = null,
    val supportEmail: String? = null,
    val webPageURL: String? = null,
    val announceURL: String? = null,
    val announce: String? = null,
    val tunnelDns: String? = null,
    val tunnelMtu: Int? = null,
    val userInfo: SubscriptionUserInfo? = null,
    val hasUserInfoHeader: Boolean = false,
    val sortOrder: String? = null,
    val fragmentationEnable: Boolean? = null,
    val fragmentationLength: String? = null,
    val fragmentationInterval: String? = null,
    val fragmentationPackets: String? = null,
    val noisesEnable: Boolean? = null,
    val noisesType: String? = null,
    val noisesPacket: String? = null,
    val noisesDelay: String? = null,
    val serverAddressResolveEnable: Boolean? = null,
    val serverAddressResolveDnsDomain: String? = null,
    val serverAddressResolveDnsIp: String? = null,
    val premiumUrl: String? = null,
    val bannerText: String? = null,
    val bannerButtonText: String? = null,
    val bannerButtonUrl: String? = null,
    val bannerBgColor: String? = null,
    val bannerButtonColor: String? = null,
    val hideUrl: Boolean? = null,
    val hideCheck: Boolean? = null,
    val profileColor: String? = null,
    val noticeText: String? = null,
    val noticeUrl: String? = null,
    val providerName: String? = null,
    val promoTitle: String? = null,
    val promoText: String? = null,
    val promoUrl: String? = null,
    val promoButton: String? = null,
    val promoImage: String? = null,
    val isPremium: Boolean? = null,
    val isLocked: Boolean? = null,
    val token: String? = null,
) {
    /** The expiry (epoch seconds) that subscription-userinfo gives. */
    val expireTime: Long?
        get() = userInfo?.expire

    companion object Parser {
        /**
         * Header names are matched case-insensitively. If two keys differ only in case, `mapKeys`
         * keeps the value of the later entry in the map's iteration order.
         */
        fun parse(headers: Map<String, String>): SubscriptionMetadata {
            val headerMap = headers.mapKeys { it.key.lowercase() }

            // The header is in hours and is stored in milliseconds, so "12" gives 12 × 3,600,000 =
            // 43,200,000. A non-numeric value gives null.
            val updateInterval = headerMap["profile-update-interval"]
                ?.toLongOrNull()
                ?.times(3600000L)

            // `parseTitle` yields the first non-blank line as the name and any later lines as the
            // description.
            val titlesFromHeader = headerMap["profile-title"]?.let { parseTitle(it) }
            val profileName = titlesFromHeader?.first
            val profileDescription = titlesFromHeader?.second

            val serverAddressResolveDnsDomain = headerMap["server-address-resolve-dns-domain"]
            val serverAddressResolveDnsIp = headerMap["server-address-resolve-dns-ip"]
            // Only the exact string "1" enables this, with no trimming. So "true" or " 1" give
            // false here, unlike the headers that go through `isTruthy`.
            val serverAddressResolveEnable = headerMap["server-address-resolve-enable"]?.let { it == "1" }

            // The fallbacks run only while the name is still null, in this order: `profile-title`,
            // then `subscription-name`, then `content-disposition`.
            var profileNameFinal = profileName
            if (profileNameFinal == null) {
                profileNameFinal = headerMap["subscription-name"]?.let { decodeValue(it) }
                if (profileNameFinal == null) {
                    profileNameFinal = headerMap["content-disposition"]?.let { contentDisposition ->
                        val pattern = Regex("""filename\*?=(?:UTF-8'')?["']?([^"';]+)["']?""", RegexOption.IGNORE_CASE)
                        // Only the text after `filename=` or `filename*=` is captured, up to a
                        // quote or semicolon. It is not passed through `decodeValue`. The suffixes
                        // are stripped in the order .txt, .yaml, .yml, so `filename="sub.yaml"`
                        // gives "sub" and "a.txt.yaml" gives "a.txt".
                        return@let pattern.find(contentDisposition)?.groupValues?.getOrNull(1)
                            ?.removeSuffix(".txt")
                            ?.removeSuffix(".yaml")
                            ?.removeSuffix(".yml")
                    }
                }
            }

            // Lines from `profile-title` after the first take precedence over the
            // `profile-description` header.
            var descriptionFinal = profileDescription
            if (descriptionFinal == null) {
                descriptionFinal = headerMap["profile-description"]?.let { decodeValue(it) }
            }

            val supportURL = headerMap["support-url"]
            val supportEmail = headerMap["support-email"]
            // `profile-web-page-url` wins when both it and `homepage` are present.
            val webPageURL = headerMap["profile-web-page-url"] ?: headerMap["homepage"]
            val announceURL = headerMap["announce-url"]
            // Decoded text is trimmed, and a result that is empty after decoding becomes null.
            val announce = headerMap["announce"]?.let { decodeValue(it).trim() }?.takeIf { it.isNotEmpty() }
            val tunnelDns = headerMap["tunnel-dns"]?.trim()?.takeIf { it.isNotEmpty() }
            // The parsed MTU is passed through MtuLimiter before it is stored.
            val tunnelMtu = headerMap["tunnel-mtu"]?.trim()?.toIntOrNull()
                ?.let { MtuLimiter.limit(it) }
            // This is true for any value of the header, including "0" and values that
            // `SubscriptionUserInfo.parse` cannot read.
            val hasUserInfoHeader = headerMap.containsKey("subscription-userinfo")
            // `subscription-userinfo: 0` means no usage info is provided, so userInfo stays null.
            val userInfo = headerMap["subscription-userinfo"]
                ?.let { if (it.trim() == "0") null else SubscriptionUserInfo.parse(it) }

            // Only "none", "ping" or "name" are kept, after trimming and lowercasing, so " Ping"
            // becomes "ping". Any other value becomes null.
            val sortOrder = headerMap["sort-order"]?.trim()?.lowercase()
                ?.takeIf { it in listOf("none", "ping", "name") }

            // Enable flags follow the same exact-"1" rule. The fragmentation and noise parameters
            // are kept as raw, untrimmed strings.
            val fragmentationEnable = headerMap["fragmentation-enable"]?.let { it == "1" }
            val fragmentationLength = headerMap["fragmentation-length"]
            val fragmentationInterval = headerMap["fragmentation-interval"]
            val fragmentationPackets = headerMap["fragmentation-packets"]

            val noisesEnable = headerMap["noises-enable"]?.let { it == "1" }
            val noisesType = headerMap["noises-type"]
            val noisesPacket = headerMap["noises-packet"]
            val noisesDelay = headerMap["noises-delay"]

            // Fields like URLs, colours and the token are trimmed but never decoded, so a base64
            // prefix stays part of the value.
            val premiumUrl = headerMap["premium-url"]?.trim()?.takeIf { it.isNotEmpty() }
            val bannerText = headerMap["banner-text"]?.let { decodeValue(it).trim() }?.takeIf { it.isNotEmpty() }
            val bannerButtonText = headerMap["banner-button-text"]?.let { decodeValue(it).trim() }
                ?.takeIf { it.isNotEmpty() }
            val bannerButtonUrl = headerMap["banner-button-url"]?.trim()?.takeIf { it.isNotEmpty() }
            val bannerBgColor = headerMap["banner-bg-color"]?.trim()?.takeIf { it.isNotEmpty() }
            val bannerButtonColor = headerMap["banner-button-color"]?.trim()?.takeIf { it.isNotEmpty() }
            // Absent gives null, while a present value that is not truthy gives false.
            val hideUrl = headerMap["hide-url"]?.let { isTruthy(it) }
            val hideCheck = headerMap["hide-check"]?.let { isTruthy(it) }
            val profileColor = headerMap["profile-color"]?.trim()?.takeIf { it.isNotEmpty() }
            val noticeText = headerMap["notice-text"]?.let { decodeValue(it).trim() }?.takeIf { it.isNotEmpty() }
            val noticeUrl = headerMap["notice-url"]?.trim()?.takeIf { it.isNotEmpty() }
            val providerName = headerMap["provider-name"]?.let { decodeValue(it).trim() }?.takeIf { it.isNotEmpty() }
            val promoTitle = headerMap["promo-title"]?.let { decodeValue(it).trim() }?.takeIf { it.isNotEmpty() }
            val promoText = headerMap["promo-text"]?.let { decodeValue(it).trim() }?.takeIf { it.isNotEmpty() }
            val promoUrl = headerMap["promo-url"]?.trim()?.takeIf { it.isNotEmpty() }
            val promoButton = headerMap["promo-button"]?.let { decodeValue(it).trim() }?.takeIf { it.isNotEmpty() }
            val promoImage = headerMap["promo-image"]?.trim()?.takeIf { it.isNotEmpty() }
            val isPremium = headerMap["premium"]?.let { isTruthy(it) }
            val isLocked = headerMap["locked"]?.let { isTruthy(it) }
            val token = headerMap["token"]?.trim()?.takeIf { it.isNotEmpty() }

            return SubscriptionMetadata(
                profileName = profileNameFinal,
                profileDescription = descriptionFinal,
                updateInterval = updateInterval,
                supportURL = supportURL,
                supportEmail = supportEmail,
                webPageURL = webPageURL,
                announceURL = announceURL,
                announce = announce,
                tunnelDns = tunnelDns,
                tunnelMtu = tunnelMtu,
                userInfo = userInfo,
                hasUserInfoHeader = hasUserInfoHeader,
                sortOrder = sortOrder,
                fragmentationEnable = fragmentationEnable,
                fragmentationLength = fragmentationLength,
                fragmentationInterval = fragmentationInterval,
                fragmentationPackets = fragmentationPackets,
                noisesEnable = noisesEnable,
                noisesType = noisesType,
                noisesPacket = noisesPacket,
                noisesDelay = noisesDelay,
                serverAddressResolveEnable = serverAddressResolveEnable,
                serverAddressResolveDnsDomain = serverAddressResolveDnsDomain,
                serverAddressResolveDnsIp = serverAddressResolveDnsIp,
                premiumUrl = premiumUrl,
                bannerText = bannerText,
                bannerButtonText = bannerButtonText,
                bannerButtonUrl = bannerButtonUrl,
                bannerBgColor = bannerBgColor,
                bannerButtonColor = bannerButtonColor,
                hideUrl = hideUrl,
                hideCheck = hideCheck,
                profileColor = profileColor,
                noticeText = noticeText,
                noticeUrl = noticeUrl,
                providerName = providerName,
                promoTitle = promoTitle,
                promoText = promoText,
                promoUrl = promoUrl,
                promoButton = promoButton,
                promoImage = promoImage,
                isPremium = isPremium,
                isLocked = isLocked,
                token = token,
            )
        }

        // Server values use 1 / true / yes as truthy; anything else is false.
        private fun isTruthy(value: String): Boolean = when (value.trim().lowercase()) {
            "1", "true", "yes" -> true
            else -> false
        }

        /**
         * The combined prefixes must be checked before plain "base64:", because "base64:gzip:"
         * also starts with "base64:". Prefixes match in any case. On any decoding failure the
         * original value, prefix included, is returned.
         */
        private fun decodeValue(value: String): String {
            val lower = value.lowercase()
            if (lower.startsWith("base64:gzip:")) {
                return try {
                    // `substring(12)` skips the 12-character prefix. The basic decoder throws on
                    // whitespace, line breaks or URL-safe characters, which falls back to the raw
                    // value.
                    val decoded = Base64.getDecoder().decode(value.substring(12))
                    val decompressed = gunzip(decoded)
                    String(decompressed, Charsets.UTF_8).trim()
                } catch (_: Exception) {
                    value
                }
            }
            // This is the same base64-then-gunzip path as above with the prefix words in the other
            // order.
            if (lower.startsWith("gzip:base64:")) {
                return try {
                    val decoded = Base64.getDecoder().decode(value.substring(12))
                    val decompressed = gunzip(decoded)
                    String(decompressed, Charsets.UTF_8).trim()
                } catch (_: Exception) {
                    value
                }
            }
            if (lower.startsWith("base64:")) {
                return try {
                    val decoded = Base64.getDecoder().decode(value.substring(7))
                    String(decoded, Charsets.UTF_8).trim()
                } catch (_: Exception) {
                    value
                }
            }
            // Each character after the prefix is taken as one byte via ISO-8859-1. Characters
            // above U+00FF are replaced during that conversion, so the bytes handed to gunzip no
            // longer match the text.
            if (lower.startsWith("gzip:")) {
                return try {
                    val raw = value.substring(5).toByteArray(Charsets.ISO_8859_1)
                    String(gunzip(raw), Charsets.UTF_8).trim()
                } catch (_: Exception) {
                    value
                }
            }
            // No explicit prefix — characters in the Latin-1 block (U+0080..U+00FF) are taken
            // as UTF-8 bytes that were read as Latin-1, when they decode as UTF-8.
            if (value.any { it.code in 0x80..0xFF }) {
                // For example, "Ã©" (U+00C3 U+00A9) becomes bytes C3 A9 and decodes to "é". Text
                // that is already correct, such as "café", yields a lone E9 byte that is not valid
                // UTF-8, so it is returned unchanged.
                return fixEncoding(value)
            }
            return value
        }

        /**
         * The whole decompressed stream is read into memory, and both streams are closed by `use`.
         */
        private fun gunzip(data: ByteArray): ByteArray =
            ByteArrayInputStream(data).use { GZIPInputStream(it).use { gin -> gin.readBytes() } }

        /**
         * `newDecoder()` reports malformed input instead of replacing it, so invalid byte
         * sequences throw and the original string is kept.
         */
        private fun fixEncoding(str: String): String = try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(str.toByteArray(Charsets.ISO_8859_1))).toString()
        } catch (_: Exception) { str }

        /**
         * Only a "base64:" prefix is recognised here, with no gzip or Latin-1 repair.
         */
        private fun parseTitle(input: String): Pair<String?, String?> {
            val lower = input.lowercase()
            val titleText = if (lower.startsWith("base64:")) {
                val base64 = input.substring(7)
                try {
                    val data = Base64.getDecoder().decode(base64)
                    String(data, Charsets.UTF_8)
                } catch (_: Exception) {
                    // When the base64 is invalid, the whole input, prefix included, becomes the
                    // name.
                    return Pair(input, null)
                }
            } else {
                input
            }
            // Each line is trimmed and blank lines are dropped. "\nMy VPN\n\nFast\nEU" gives ("My
            // VPN", "Fast\nEU").
            val lines = titleText.lines().map { it.trim() }.filter { it.isNotEmpty() }
            // A title made only of blank lines gives an empty, non-null name, so the
            // `subscription-name` and `content-disposition` fallbacks in `parse` are not tried.
            if (lines.isEmpty()) return Pair(titleText.trim(), null)
            val first = lines.first()
            if (lines.size > 1) {
                return Pair(first, lines.drop(1).joinToString("\n"))
            }
            return Pair(first, null)
        }
    }
}
