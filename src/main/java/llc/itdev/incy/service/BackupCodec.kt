package llc.itdev.incy.service

import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import llc.itdev.incy.data.local.PreferencesManager

/**
 * The settings backup that an `incy://backup/<payload>` link carries: the payload is the settings
 * as a JSON object, in Base64 (standard or URL-safe) or plain.
 */
class BackupCodec(private val preferences: PreferencesManager) {

    /** The backup's JSON text, or null when the link holds no settings object. */
    fun decode(link: String): String? {
        val payload = link.trim().substringAfter("://").substringAfter('/', "")
        if (payload.isBlank()) return null
        val text = DeepLinkHandler.decodePayload(URLDecoder.decode(payload, "UTF-8")) ?: return null
        val settings = try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            null
        }
        return if (settings.isNullOrEmpty()) null else text
    }

    /** Writes the backup's settings over the current ones; settings it does not name stay. */
    suspend fun restore(backup: String) {
        preferences.restoreBackup(Json.parseToJsonElement(backup).jsonObject)
    }
}
