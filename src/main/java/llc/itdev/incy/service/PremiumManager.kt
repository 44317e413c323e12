/*
 * Keeps this desktop install registered with an Appwrite backend and polls its device record for
 * subscription and notification flags. ensureRegistered runs under a mutex and works out the
 * session. It moves a legacy Firebase uid out of the secret store once, loads any stored Appwrite
 * user id and secret, checks them with the server, and otherwise creates a new anonymous session.
 * registerDevice must succeed first, because it records the user id and domain hash that
 * sendLastActive and refreshSubscription need; both return early until then. refreshSubscription
 * reads the device document, publishes its flags through state flows, hands any pending
 * notification to NotificationTracker and clears it on the server.
 */
package llc.itdev.incy.service

import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import llc.itdev.incy.platform.PlatformInfo
import llc.itdev.incy.platform.SecretStoreProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PremiumManager {
    /**
     * Set to true only after a register-device call whose HTTP status and function status are both
     * 2xx; nothing here sets it back to false.
     */
    private val deviceRegistered = MutableStateFlow(false)
    private val deviceRegisteredState = deviceRegistered.asStateFlow()
    /**
     * Mirrors subscriptionNeedsSync from the last device document that was read successfully; a
     * missing or non-boolean field gives false.
     */
    private val subscriptionSyncNeeded = MutableStateFlow(false)
    private val subscriptionSyncNeededState = subscriptionSyncNeeded.asStateFlow()
    /**
     * Raised when the document's subscriptionForceRefreshAt changes to a new non-empty value, and
     * stays raised until clearForceRefreshPending is called.
     */
    private val forceRefreshPending = MutableStateFlow(false)
    val forceRefreshPendingState = forceRefreshPending.asStateFlow()
    /**
     * Last seen subscriptionForceRefreshAt, held only in memory and starting as null, so the first
     * non-empty value seen by this instance raises the flag.
     */
    @Volatile private var forceRefreshAt: String? = null

    /**
     * Only lowers the flag and keeps forceRefreshAt, so the same timestamp on a later poll does
     * not raise it again.
     */
    fun clearForceRefreshPending() {
        forceRefreshPending.value = false
    }

    internal val json = Json { configureJson(this) }

    internal val jsonMediaType = "application/json".toMediaType()
    /**
     * Shared by every backend call here; connecting and reading each time out after 15 seconds,
     * and the calls block, so callers run them on Dispatchers.IO.
     */
    internal val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Stable device id, cached in the secret store. */
    val hwid: String by lazy { readDeviceId() }

    /**
     * Serialises ensureRegistered so concurrent callers do not load, verify or create sessions at
     * the same time; Mutex is not reentrant, so code holding it must not call ensureRegistered
     * again.
     */
    private val authMutex = Mutex()
    /**
     * userId and sessionSecret together form the current session: they are loaded from
     * APPWRITE_AUTH, updated to the server's uid after verification, and cleared together when the
     * server rejects the secret.
     */
    @Volatile internal var userId: String? = null
    @Volatile internal var sessionSecret: String? = null
    /**
     * lastSyncUserId and subscriptionDomainHash are set only by a successful registerDevice; while
     * they are null, the ping and refresh calls return before any request.
     */
    @Volatile private var lastSyncUserId: String? = null
    @Volatile private var subscriptionDomainHash: String? = null
    /**
     * Wall-clock time in milliseconds of the last lastActive attempt; it is updated before the
     * network call, so a failed ping still starts the five-minute wait.
     */
    @Volatile private var lastActiveTime: Long = 0
    /**
     * Filled during the one-time migration and cleared once the backend accepts a registration
     * that carries it.
     */
    @Volatile private var legacyFirebaseUid: String? = null
    /**
     * Held only in memory, so the migration check runs once per instance.
     */
    @Volatile private var legacyMigrationDone = false

    // ── Appwrite session auth ────────────────────────────────────────────────

    /** Returns the Appwrite user id: a stored session is reused while the server
     *  accepts it, otherwise a new anonymous session is created. */
    private suspend fun ensureRegistered(): String = authMutex.withLock {
        // One-time pickup of a legacy Firebase uid, sent later to the backend.
        if (!legacyMigrationDone) {
            // Marked done before the work, so an exception while reading the store does not cause
            // a retry within this instance.
            legacyMigrationDone = true
            // A uid already moved by an earlier run takes precedence over the old Firebase auth
            // blob.
            val legacy = SecretStoreProvider.retrieve(LEGACY_FIREBASE_UID)
            if (!legacy.isNullOrEmpty()) {
                legacyFirebaseUid = legacy
            } else {
                SecretStoreProvider.retrieve(FIREBASE_AUTH)?.let { stored ->
                    try {
                        val obj = json.parseToJsonElement(stored).jsonObject
                        val uid = obj["uid"]?.jsonPrimitive?.contentOrNull
                        if (!uid.isNullOrEmpty()) {
                            SecretStoreProvider.store(LEGACY_FIREBASE_UID, uid)
                            legacyFirebaseUid = uid
                        }
                    } catch (_: Exception) {}
                    // Runs whether or not a uid was found, so the Firebase blob is read at most
                    // once; afterwards the uid is kept only under LEGACY_FIREBASE_UID.
                    SecretStoreProvider.delete(FIREBASE_AUTH)
                }
            }
        }
        // Load the stored session when not in memory
        if (userId == null || sessionSecret == null) {
            // A blob missing either field leaves that value null, which skips verification and
            // leads to a new session below.
            SecretStoreProvider.retrieve(APPWRITE_AUTH)?.let { stored ->
                try {
                    val obj = json.parseToJsonElement(stored).jsonObject
                    userId = obj["user_id"]?.jsonPrimitive?.contentOrNull
                    sessionSecret = obj["session_secret"]?.jsonPrimitive?.contentOrNull
                } catch (_: Exception) {}
            }
        }
        val uid = userId
        val secret = sessionSecret
        if (uid != null && secret != null) {
            // The check runs on Dispatchers.IO while the mutex is held, so other callers wait for
            // its answer.
            when (val r = withContext(Dispatchers.IO) { verifySession(secret) }) {
                is SyncResult.Ok -> if (r.serverUid != uid) {
                    // The server's uid is the one kept: when it differs from the stored one, both
                    // memory and the stored blob are updated to it, with the same secret.
                    userId = r.serverUid; storeAppwriteSession(r.serverUid, secret)
                    return@withLock r.serverUid
                } else return@withLock uid
                // A rejected secret wipes the stored and in-memory session, and the code falls
                // through to create a new one; a transport error instead reaches the caller and
                // keeps the session.
                SyncResult.Unauthorized -> { SecretStoreProvider.delete(APPWRITE_AUTH); userId = null; sessionSecret = null }
                is SyncResult.TransportError -> throw Exception(r.message)
            }
        }
        // Nothing trusted: create a fresh session
        withContext(Dispatchers.IO) { createAnonSession() }
    }

    // ── register-device ──────────────────────────────────────────────────────

    suspend fun registerDevice(domain: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // Exceptions from verification or session creation are caught below and returned
                // as a failure result.
                val uid = ensureRegistered()
                val secret = sessionSecret ?: return@withContext Result.failure(Exception("no session secret after auth"))
                // Lowercasing first makes Example.COM and example.com give the same 64-hex-digit
                // SHA-256 hash.
                val hashField = hashDomain(domain.lowercase())
                // Only installs migrated from Firebase carry a legacy uid;
                // it is not sent for everyone else.
                val legacyUid = legacyFirebaseUid
                // The device fields are serialised to a string and nested as the body of an
                // Appwrite function execution, a POST to the function's root path.
                val bodyJson = buildJsonObject {
                    put("hwid", hwid)
                    put("platform", detectPlatform())
                    put("appVersion", "3.8.8")
                    put("osVersion", System.getProperty("os.version") ?: "unknown")
                    put("locale", Locale.getDefault().language)
                    put("subscriptionDomainHash", hashField)
                    put("deviceModel", getDeviceModel())
                    if (!legacyUid.isNullOrEmpty()) put("legacyFirebaseUid", legacyUid)
                }.toString()
                // With async false, the reply is read below for responseStatusCode and
                // responseBody, which are the function's own result.
                val payloadJson = buildJsonObject {
                    put("body", bodyJson)
                    put("async", false)
                    put("method", "POST")
                    put("path", "/")
                }.toString()
                val request = Request.Builder()
                    .url("$APPWRITE_ENDPOINT/functions/$FUNCTION_ID/executions")
                    .header("X-Appwrite-Project", APPWRITE_PROJECT)
                    .header("Cookie", buildCookieHeader(secret))
                    .header("Content-Type", "application/json")
                    .post(payloadJson.toRequestBody(jsonMediaType))
                    .build()
                // Runs synchronously on the IO dispatcher, and the body is read in full before the
                // response is closed.
                val response = httpClient.newCall(request).execute()
                val bodyStr = response.body?.string() ?: ""
                val httpStatus = response.code
                response.close()
                // Two checks: first the HTTP status of the execution call, then the status the
                // function itself returned; a missing responseStatusCode counts as 0 and fails.
                if (httpStatus !in 200..299)
                    return@withContext Result.failure(Exception("register-device HTTP $httpStatus: $bodyStr"))
                val parsed = json.parseToJsonElement(bodyStr).jsonObject
                val fnStatus = parsed["responseStatusCode"]?.jsonPrimitive?.intOrNull ?: 0
                val fnBody = parsed["responseBody"]?.jsonPrimitive?.contentOrNull ?: ""
                if (fnStatus !in 200..299)
                    return@withContext Result.failure(Exception("register-device function HTTP $fnStatus: $fnBody"))
                // Recorded only after both checks pass; these values gate sendLastActive and
                // refreshSubscription.
                lastSyncUserId = uid
                subscriptionDomainHash = hashField
                deviceRegistered.value = true
                // Legacy id is one-shot: drop it locally once it was accepted.
                if (legacyUid != null) {
                    // Cleared only after the backend accepts it, so a failed registration sends it
                    // again next time.
                    legacyFirebaseUid = null
                    SecretStoreProvider.delete(LEGACY_FIREBASE_UID)
                }
                AppLogger.info(TAG, "device registered via appwrite")
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    suspend fun sendLastActive(): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                // Before any registration there is nothing to ping, so this reports success
                // without making a request.
                val uid = lastSyncUserId ?: return@withContext Result.success(Unit)
                val domain = subscriptionDomainHash ?: return@withContext Result.success(Unit)
                // At most one ping every five minutes
                val now = System.currentTimeMillis()
                // Example: with the last attempt at 1,000,000 ms and now at 1,200,000 ms, the gap
                // is 200,000 < 300,000, so the ping is skipped.
                if (now - lastActiveTime < 300_000) return@withContext Result.success(Unit)
                lastActiveTime = now
                // The ping is skipped unless the session still belongs to the user recorded at
                // registration.
                val confirmed = ensureRegistered()
                if (confirmed != uid) return@withContext Result.success(Unit)
                val secret = sessionSecret ?: return@withContext Result.success(Unit)
                val bodyJson = buildJsonObject {
                    put("hwid", hwid)
                    put("platform", detectPlatform())
                    put("appVersion", "3.8.8")
                    put("osVersion", System.getProperty("os.version") ?: "unknown")
                    put("locale", Locale.getDefault().language)
                    // Sends the domain hash stored at registration, not a freshly computed one,
                    // and never a legacy uid.
                    put("subscriptionDomainHash", domain)
                    put("deviceModel", getDeviceModel())
                }.toString()
                val payloadJson = buildJsonObject {
                    put("body", bodyJson)
                    put("async", false)
                    put("method", "POST")
                    put("path", "/")
                }.toString()
                val request = Request.Builder()
                    .url("$APPWRITE_ENDPOINT/functions/$FUNCTION_ID/executions")
                    .header("X-Appwrite-Project", APPWRITE_PROJECT)
                    .header("Cookie", buildCookieHeader(secret))
                    .header("Content-Type", "application/json")
                    .post(payloadJson.toRequestBody(jsonMediaType))
                    .build()
                val response = httpClient.newCall(request).execute()
                // A non-2xx status is only logged; the method still returns success, and the
                // function's own status is not checked.
                if (!response.isSuccessful) AppLogger.warn(TAG, "lastActive HTTP ${response.code}")
                response.close()
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /** The arguments are not sent; this only pings lastActive. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun sendDeviceUpdate(event: String, map: Map<String, Any>? = null): Result<Unit> =
        sendLastActive()

    // ── refreshSubscription ──────────────────────────────────────────────────

    /** Query device document to check subscriptionNeedsSync flag. */
    suspend fun refreshSubscription(): Result<Boolean> =
        withContext(Dispatchers.IO) {
            try {
                // Early exits, a non-2xx reply and any exception below all give success(false),
                // the same value as a document that says no sync is needed.
                val uid = lastSyncUserId ?: return@withContext Result.success(false)
                val domain = subscriptionDomainHash ?: return@withContext Result.success(false)
                val confirmed = ensureRegistered()
                if (confirmed != uid) return@withContext Result.success(false)
                val secret = sessionSecret ?: return@withContext Result.success(false)
                // The document id is built by hashing hwid to hex, joining it with the stored
                // domain hash as "hwidHash:domainHash", hashing that again and keeping the first
                // 32 hex characters.
                val documentId = deriveDomainHash(hashDomain(hwid), domain)
                val request = Request.Builder()
                    .url("$APPWRITE_ENDPOINT/databases/$APPWRITE_DATABASE/collections/$APPWRITE_COLLECTION/documents/$documentId")
                    .header("X-Appwrite-Project", APPWRITE_PROJECT)
                    .header("Cookie", buildCookieHeader(secret))
                    .get()
                    .build()
                val response = httpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    return@withContext Result.success(false)
                }
                val body = response.body?.string() ?: ""
                response.close()
                val bodyJson = json.parseToJsonElement(body).jsonObject
                // Published even when false, so a flag the server has cleared also lowers the
                // local state.
                val needsSync = bodyJson["subscriptionNeedsSync"]?.jsonPrimitive?.booleanOrNull ?: false
                subscriptionSyncNeeded.value = needsSync
                val forceAt = bodyJson["subscriptionForceRefreshAt"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotEmpty() }
                // Only a new non-empty value raises the flag; a repeat of the last value does
                // nothing, and a missing value leaves both untouched.
                if (forceAt != null && forceAt != forceRefreshAt) { forceRefreshAt = forceAt; forceRefreshPending.value = true }
                // A notification is tracked only when both title and body are non-empty; the URL,
                // button text and image are optional, and a missing or non-integer force timer
                // becomes 0.
                bodyJson["pendingNotificationTitle"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotEmpty() }?.let { title ->
                        bodyJson["pendingNotificationBody"]?.jsonPrimitive?.contentOrNull
                            ?.takeIf { it.isNotEmpty() }?.let { nb ->
                                NotificationTracker.track(NotificationEvent(
                                    title = title, body = nb,
                                    ctaUrl = bodyJson["pendingNotificationUrl"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() },
                                    ctaText = bodyJson["pendingNotificationUrlButtonName"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() },
                                    imageUrl = bodyJson["pendingNotificationImage"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() },
                                    forceTimer = bodyJson["pendingNotificationForceTimer"]?.jsonPrimitive?.intOrNull ?: 0))
                                // Cleared on the server right after tracking, so later polls do
                                // not find it again; a failure there is only logged.
                                clearPendingNotification(secret, documentId)
                            }
                    }
                Result.success(needsSync)
            } catch (e: Exception) {
                // Exceptions, including malformed JSON and session errors, are turned into false
                // rather than a failure.
                Result.success(false)
            }
        }

    /**
     * Sets every pending-notification field to null with a PATCH of the document's data; it runs
     * on the caller's thread and never throws.
     */
    private fun clearPendingNotification(secret: String, documentId: String) {
        try {
            val payload = buildJsonObject { put("data", buildJsonObject {
                put("pendingNotificationTitle", JsonNull); put("pendingNotificationBody", JsonNull)
                put("pendingNotificationAt", JsonNull); put("pendingNotificationUrl", JsonNull)
                put("pendingNotificationUrlButtonName", JsonNull); put("pendingNotificationImage", JsonNull)
                put("pendingNotificationForceTimer", JsonNull) }) }.toString()
            val req = Request.Builder()
                .url("$APPWRITE_ENDPOINT/databases/$APPWRITE_DATABASE/collections/$APPWRITE_COLLECTION/documents/$documentId")
                .header("X-Appwrite-Project", APPWRITE_PROJECT)
                .header("Cookie", buildCookieHeader(secret))
                .header("Content-Type", "application/json")
                .patch(payload.toRequestBody(jsonMediaType)).build()
            // The response is closed without being read, and its status is not checked.
            httpClient.newCall(req).execute().close()
        } catch (e: Exception) {
            AppLogger.warn(TAG, "Failed to clear pending notification: ${e.message}")
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    internal fun storeAppwriteSession(userId: String, secret: String) {
        // Uses the same user_id and session_secret layout that ensureRegistered parses from
        // APPWRITE_AUTH.
        val blob = buildJsonObject {
            put("user_id", userId); put("session_secret", secret)
        }.toString()
        SecretStoreProvider.store(APPWRITE_AUTH, blob)
    }

    private fun sha256Hex(s: String): String {
        // toByteArray uses UTF-8, so a given text hashes the same on every platform.
        val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters for a SHA-256 digest.
        return bytes.joinToString("") { it.toHexByte() }
    }

    private fun hashDomain(s: String): String = sha256Hex(s)

    /**
     * The 32-character prefix keeps 128 of the digest's 256 bits.
     */
    private fun deriveDomainHash(hwidHash: String, normalizedDomain: String): String =
        sha256Hex("$hwidHash:$normalizedDomain").substring(0, 32)

    /**
     * For a Byte, the %x formatter treats negative values as unsigned, so -1 prints as ff.
     */
    private fun Byte.toHexByte(): String = "%02x".format(this)

    /** First non-empty session cookie (current or legacy name), URL-decoded. */
    internal fun extractSessionCookie(setCookies: List<String>): String? {
        // Accepts either the session cookie name or that name followed by _legacy, and looks only
        // at the name=value part before the first ';' of each Set-Cookie header.
        val name = APPWRITE_SESSION_COOKIE
        val match = setCookies.firstNotNullOfOrNull { header ->
            val pair = header.substringBefore(';').trim()
            val eq = pair.indexOf('=')
            // A pair with no '=' or with an empty name is skipped, and so is an empty value; the
            // search then moves to the next header.
            if (eq <= 0) {
                null
            } else {
                val key = pair.substring(0, eq).trim()
                if (key != name && key != name + "_legacy") null
                else pair.substring(eq + 1).trim().takeIf { it.isNotEmpty() }
            }
        } ?: return null
        // The value is URL-decoded, so abc%3D becomes abc=; a malformed escape keeps the raw
        // value.
        val decoded = try {
            URLDecoder.decode(match, Charsets.UTF_8)
        } catch (_: Exception) {
            match
        }
        // Returns null when decoding leaves an empty string.
        return decoded.takeIf { it.isNotEmpty() }
    }

    private fun readDeviceId(): String {
        // Stored id first, then the OS machine id, else a random UUID; the result is stored.
        SecretStoreProvider.retrieve(HWID_KEY)?.let { return it }
        if (PlatformInfo.isMac()) {
            try {
                // On macOS, kern.uuid from sysctl is used; output without a '-' is rejected, and
                // the code moves on to the random fallback.
                val proc = ProcessBuilder("sysctl", "-n", "kern.uuid")
                    .redirectErrorStream(true).start()
                val output = proc.inputStream.bufferedReader().readText().trim()
                // The output is read to the end before waitFor, so the process cannot stall on a
                // full pipe.
                proc.waitFor()
                if (output.isNotEmpty() && output.contains("-")) {
                    SecretStoreProvider.store(HWID_KEY, output); return output
                }
            } catch (_: Exception) {}
        } else if (PlatformInfo.isWindows()) {
            try {
                val proc = ProcessBuilder(
                    "reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                    "/v", "MachineGuid"
                ).redirectErrorStream(true).start()
                val output = proc.inputStream.bufferedReader().readText()
                proc.waitFor()
                // reg prints a line with the value name, the type REG_SZ and then the value; the
                // text after REG_SZ is taken.
                val guidLine = output.lines().find { it.contains("MachineGuid") }
                val guid = guidLine?.substringAfter("REG_SZ")?.trim()
                if (!guid.isNullOrEmpty()) { SecretStoreProvider.store(HWID_KEY, guid); return guid }
            } catch (_: Exception) {}
        } else {
            // Other systems try the systemd path first and then the D-Bus one; the first file that
            // exists is used.
            for (path in listOf("/etc/machine-id", "/var/lib/dbus/machine-id")) {
                try {
                    val f = File(path)
                    if (f.exists()) { val id = f.readText().trim(); SecretStoreProvider.store(HWID_KEY, id); return id }
                } catch (_: Exception) {}
            }
        }
        // Random fallback, stored so later runs reuse the same id.
        val minted = UUID.randomUUID().toString()
        SecretStoreProvider.store(HWID_KEY, minted)
        return minted
    }

    private fun configureJson(builder: JsonBuilder) { builder.ignoreUnknownKeys = true }

    /**
     * Any OS that is neither macOS nor Windows is reported as linux.
     */
    private fun detectPlatform(): String = when {
        PlatformInfo.isMac() -> "macos"
        PlatformInfo.isWindows() -> "windows"
        else -> "linux"
    }

    /**
     * Gives, for example, "Linux amd64"; trim removes the trailing space when os.arch is missing.
     */
    private fun getDeviceModel(): String {
        val os = System.getProperty("os.name") ?: "Desktop"
        val arch = System.getProperty("os.arch") ?: ""
        return "$os $arch".trim()
    }

    companion object {
        private const val TAG = "PremiumManager"
        /** The backend's root; the setting incy.backend.endpoint (env INCY_BACKEND_ENDPOINT) points it elsewhere. */
        internal val BACKEND_URL: String get() =
            (System.getProperty("incy.backend.endpoint") ?: System.getenv("INCY_BACKEND_ENDPOINT") ?: "https://backend.example").trimEnd('/')
        /**
         * BACKEND_URL is read again on every access, so a property changed at runtime affects
         * later requests; trailing slashes are removed before /v1 is added.
         */
        internal val APPWRITE_ENDPOINT: String get() = "$BACKEND_URL/v1"
        private const val APPWRITE_PROJECT = "YOUR_APPWRITE_PROJECT_ID"
        /**
         * The cookie name is built from the project id and is used by both buildCookieHeader and
         * extractSessionCookie.
         */
        private const val APPWRITE_SESSION_COOKIE = "a_session_$APPWRITE_PROJECT"
        private const val APPWRITE_DATABASE = "incy"
        private const val APPWRITE_COLLECTION = "devices"
        private const val FUNCTION_ID = "register-device"
        private const val APPWRITE_AUTH = "appwrite_auth"
        private const val FIREBASE_AUTH = "firebase_auth"
        private const val LEGACY_FIREBASE_UID = "legacy_firebase_uid"
        private const val HWID_KEY = "hwid"

        /**
         * The secret is placed in the header as it is, without URL-encoding.
         */
        internal fun buildCookieHeader(secret: String): String = "$APPWRITE_SESSION_COOKIE=$secret"
    }

    /**
     * Result of verifying a session: Ok carries the server's user id, Unauthorized makes
     * ensureRegistered drop the session, and TransportError makes it throw.
     */
    internal sealed class SyncResult {
        data class Ok(val serverUid: String) : SyncResult()
        object Unauthorized : SyncResult()
        data class TransportError(val message: String) : SyncResult()
    }
}
