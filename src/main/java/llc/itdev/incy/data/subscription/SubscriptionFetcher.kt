package llc.itdev.incy.data.subscription

import java.util.Locale
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionHeaders
import llc.itdev.incy.latency.ClientInfo
import llc.itdev.incy.latency.DeviceContext
import llc.itdev.incy.latency.EndpointUrls
import llc.itdev.incy.latency.HostReplacer
import llc.itdev.incy.service.AppLogger

class SubscriptionFetcher {

    suspend fun fetchSubscription(
        subscription: Subscription,
        userAgent: String?,
    ): Result<SubscriptionResult> {
        return try {
            val osVersion = System.getProperty("os.version") ?: "unknown"
            val osName = System.getProperty("os.name") ?: "Linux"
            val osArch = System.getProperty("os.arch") ?: "unknown"
            val deviceHwid = DeviceContext.hwid()

            val clientInfo = ClientInfo(
                hwid = deviceHwid,
                osName = osName,
                osVersion = osVersion,
                model = osArch,
                appVersion = "3.8.8",
            )
            val effectiveUserAgent = userAgent?.takeIf { it.isNotEmpty() } ?: clientInfo.userAgent()
            // The subscription's own hwid wins over the device hwid; the header below always
            // carries one of them.
            val effectiveHwid = subscription.hwid ?: DeviceContext.hwid()

            // Build host candidates: primary first, then fallbacks
            val hosts = buildList {
                add(subscription.baseUrl)
                for (fallback in subscription.fallbackHosts) {
                    // Fallbacks whose host cannot be substituted into the base URL are silently
                    // dropped, so the list may hold only the primary.
                    HostReplacer.replace(subscription.baseUrl, fallback)?.let { add(it) }
                }
            }

            var lastError: FetchError = FetchError.create("no attempt")
            var response: okhttp3.Response? = null
            for ((idx, host) in hosts.withIndex()) {
                try {
                    val httpClient = client
                    val req = okhttp3.Request.Builder()
                        .url(EndpointUrls.normalize(host))
                        .header("User-Agent", effectiveUserAgent)
                        .header("Accept", "*/*")
                        .header("Accept-Language", Locale.getDefault().toLanguageTag())
                        .header("x-app-version", clientInfo.appVersion)
                        .header("x-device-locale", Locale.getDefault().toString())
                        .header("x-client", "INCY")
                        .header("x-hwid", effectiveHwid)
                        .header("x-device-os", clientInfo.osName)
                        .header("x-ver-os", clientInfo.osVersion)
                        .header("x-device-model", clientInfo.model)
                        .build()
                    val attempt = httpClient.newCall(req).execute()
                    AppLogger.debug("SubService", "Response: ${attempt.code} (host #$idx)")
                    if (attempt.isSuccessful) {
                        if (idx > 0) AppLogger.debug("SubService", "primary failed, fallback #$idx ok")
                        response = attempt
                        break
                    } else {
                        val statusCode = attempt.code
                        // The failed response is closed before the next attempt, while the
                        // successful one is kept open until its body is read below.
                        attempt.close()
                        lastError = FetchError.HttpFetchError(statusCode)
                        // 404 and 410 end the whole fetch at once without trying the remaining
                        // fallback hosts; other statuses and exceptions move on to the next
                        // candidate.
                        if (statusCode == 404 || statusCode == 410) {
                            return Result.failure(lastError)
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.debug("SubService", "Fetch attempt #$idx failed: ${e.message}")
                    lastError = FetchError.create(e.message ?: "network error")
                }
            }

            // If every host failed, the error from the last attempt is returned, not the first.
            val resp = response ?: return Result.failure(lastError)

            // Duplicate header names collapse to one value here, the one headers[name] returns.
            val xHeaders = resp.headers.names().associateWith { name -> resp.headers[name] ?: "" }
            val headers = SubscriptionHeaders.create(xHeaders)
            val rawContent = resp.body?.string() ?: ""

            // An empty body counts as a failure even on a 2xx status.
            if (rawContent.isEmpty()) {
                return Result.failure(FetchError.emptyBody())
            }

            val content = normalizeSubscriptionContent(rawContent)
            val bodyInfo = extractBodyMetadata(content)

            // Log routing headers before parsing them
            val autoroutingHeader = resp.header("autorouting") ?: resp.header("Autorouting")
            val routingHeader = resp.header("routing") ?: resp.header("Routing")
            AppLogger.debug("SubService", "Headers — autorouting: ${autoroutingHeader?.take(120) ?: "absent"}, routing: ${routingHeader?.take(120) ?: "absent"}")
            bodyInfo.autoroutingSourceURL?.let {
                AppLogger.debug("SubService", "Body autorouting URL: $it")
            }

            // Routing resolution: autorouting header > body autorouting URL > routing header > body routing
            val routingProfile = parseAutoroutingHeader(resp)?.also {
                AppLogger.info("SubService", "Routing from autorouting header: '${it.name}'")
            } ?: bodyInfo.autoroutingSourceURL?.let { autorouteUrl ->
                fetchRoutingProfile(autorouteUrl)?.also {
                    AppLogger.info("SubService", "body autorouting profile loaded from $autorouteUrl")
                }?.let {
                    // The profile remembers which URL it came from; an interval of exactly 3600 is
                    // raised to 86400, and any other value is kept.
                    it.copy(
                        autoroutingSourceURL = autorouteUrl,
                        updateIntervalHours = it.updateIntervalHours.let { interval ->
                            if (interval == 3600L) 86400L else interval
                        },
                    )
                }
            } ?: parseRoutingHeader(resp)?.also {
                AppLogger.info("SubService", "Routing from routing header: '${it.name}'")
            } ?: bodyInfo.routingProfile?.also {
                AppLogger.info("SubService", "Routing from body: '${it.name}'")
            }

            if (routingProfile == null) {
                AppLogger.debug("SubService", "No routing profile found in response")
            }

            // Merge body metadata into headers
            val mergedHeaders = headers.let { h ->
                var m = h
                if (m.announce == null && bodyInfo.announce != null) m = m.copy(announce = bodyInfo.announce)
                // The body description is taken only together with the body title, and never
                // overrides a description from the headers.
                if (m.profileTitle == null && bodyInfo.profileTitle != null) m = m.copy(profileTitle = bodyInfo.profileTitle, profileDescription = m.profileDescription ?: bodyInfo.profileDescription)
                if (m.supportURL == null && bodyInfo.supportURL != null) m = m.copy(supportURL = bodyInfo.supportURL)
                if (m.webPageURL == null && bodyInfo.webPageURL != null) m = m.copy(webPageURL = bodyInfo.webPageURL)
                if (m.announceURL == null && bodyInfo.announceURL != null) m = m.copy(announceURL = bodyInfo.announceURL)
                // The body gives hours, stored here in milliseconds: 6 hours becomes 6 × 3600 ×
                // 1000 = 21,600,000.
                if (m.updateIntervalHours == null && bodyInfo.updateIntervalHours != null) m = m.copy(updateIntervalHours = bodyInfo.updateIntervalHours * 3600L * 1000L)
                m
            }

            val servers = parseServerConfigs(bodyInfo.cleanContent, subscription.id)
            // A response with content but no parsable servers is a failure, so a valid routing
            // profile alone is not enough.
            if (servers.isEmpty()) {
                return Result.failure(FetchError.noValidSubscription())
            }

            // Routing is reported disabled only when no profile was found; a found profile
            // overrides the disable header.
            val routingDisabled = routingProfile == null && isRoutingDisabled(resp)
            Result.success(SubscriptionResult(
                servers = servers,
                subscriptionHeaders = mergedHeaders,
                routingProfile = routingProfile,
                disableRouting = routingDisabled,
                disableMux = isHeaderDisabled(resp, "mux"),
                disableNoises = isHeaderDisabled(resp, "noises")
            ))
        } catch (e: FetchError) {
            AppLogger.error("SubService", "Subscription error: ${e.message}")
            Result.failure(e)
        } catch (e: Exception) {
            AppLogger.errorWithCause("SubService", "Network error: ${e.message}", e)
            Result.failure(FetchError.create(e.message ?: "Unknown error"))
        }
    }

}
