package llc.itdev.incy.service

import java.net.URL

import llc.itdev.incy.domain.model.RoutingProfile

class DeepLinkHandler {
    private suspend fun fetchRoutingProfile(url: String): RoutingProfile? {
        // Reads the whole response body synchronously on the calling thread, so the caller must
        // run this off the main thread.
        val content = URL(url).readText().trim()
        AppLog.logger.log("DeepLink", "Fetched content length: ${content.length}")

        if (content.lowercase().startsWith("incy://")) {
            AppLog.logger.log("DeepLink", "Content is a nested deep link, extracting routing data")
            val inner = extractUrl(content) ?: return null
            // Link form is tried before raw form; null means neither parser accepted the content.
            return RoutingProfile.parseLink(inner) ?: RoutingProfile.parseRaw(inner)
        }

        return RoutingProfile.parseLink(content) ?: RoutingProfile.parseRaw(content)
    }

    private suspend fun addSubscription(link: String) {
        try {
            geoRepository.addSubscription(link)
            mutableState.value = ServiceEvent.Success("Subscription added")
        } catch (e: Exception) {
            mutableState.value = ServiceEvent.Error("Failed to add subscription: ${e.message}")
        }
    }

    private suspend fun receiveBackup(link: String) {
        backupCodec.restore(link)
        mutableState.value = ServiceEvent.BackupReceived("Backup received")
    }

    private suspend fun importSubscription(link: String) {
        try {
            // Unlike addSubscription, this passes true as the second argument; otherwise the two
            // paths match.
            geoRepository.addSubscription(link, true)
            mutableState.value = ServiceEvent.Success("Subscription added")
        } catch (e: Exception) {
            mutableState.value = ServiceEvent.Error("Failed to add subscription: ${e.message}")
        }
    }

    private suspend fun importVlessConfigs(input: String) {
        try {
            // Each non-blank line is parsed as one config; lines that fail to parse are dropped
            // silently rather than failing the batch.
            val trimmed = input.lines().filter { it.isNotBlank() }
            val configs = trimmed.mapNotNull { profileRepository.parse(it.trim()) }

            if (configs.isEmpty()) {
                mutableState.value = ServiceEvent.Error("No valid configs found")
                return
            }

            // Servers are added one by one, so an exception midway leaves the earlier ones added
            // while reporting an error.
            configs.forEach { serverRepository.addServer(it) }

            mutableState.value = if (configs.size == 1) {
                ServiceEvent.Success("Server added: ${configs.first().displayName()}")
            } else {
                ServiceEvent.Success("${configs.size} servers added")
            }
        } catch (e: Exception) {
            mutableState.value = ServiceEvent.Error("Failed to parse config: ${e.message}")
        }
    }

    private suspend fun addSubscriptionFallback(link: String) {
        try {
            geoRepository.addSubscription(link)
            mutableState.value = ServiceEvent.Success("Subscription added")
        } catch (e: Exception) {
            mutableState.value = ServiceEvent.Error("Failed to add subscription: ${e.message}")
        }
    }
}
