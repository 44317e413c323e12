/*
 * Checks a stored session cookie against Appwrite's account endpoint and reports the session's
 * userId. Unlike createAnonSession, it never throws. Every outcome becomes a SyncResult: Ok with
 * the id, Unauthorized, or TransportError for other HTTP failures, a missing id, and any
 * exception, including JSON parse errors.
 */
package llc.itdev.incy.service

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/**
 * Дёргает `GET /v1/account` с Cookie сессии — проверяет, что сессия
 * жива, и получает её **userId** из поля `$id`.
 *
 * Ответ **401** мапится в [PremiumManager.SyncResult.Unauthorized].
 */
internal suspend fun PremiumManager.verifySession(sessionCookie: String): PremiumManager.SyncResult {
    return try {
        val request = Request.Builder()
            .url("${PremiumManager.APPWRITE_ENDPOINT}/account")
            .header("X-Appwrite-Project", "YOUR_APPWRITE_PROJECT_ID")
            .header("Cookie", PremiumManager.buildCookieHeader(sessionCookie))
            .get()
            .build()

        val resp = httpClient.newCall(request).execute()
        // 401 is checked before isSuccessful. Otherwise an expired session would be reported as a
        // TransportError instead of Unauthorized.
        if (resp.code == 401) {
            resp.close()
            return PremiumManager.SyncResult.Unauthorized
        }
        if (!resp.isSuccessful) {
            val code = resp.code
            resp.close()
            return PremiumManager.SyncResult.TransportError("appwrite verify HTTP $code")
        }
        val body = resp.body?.string().orEmpty()
        resp.close()
        // A success response without `$id` is treated as a transport problem, not as a lost
        // session.
        val userId = json.parseToJsonElement(body).jsonObject["\$id"]?.jsonPrimitive?.contentOrNull
            ?: return PremiumManager.SyncResult.TransportError("appwrite verify: no \$id")
        PremiumManager.SyncResult.Ok(userId)
    } catch (e: Exception) {
        // Exceptions with a null message get a fixed fallback text.
        PremiumManager.SyncResult.TransportError(e.message ?: "appwrite verify failed")
    }
}
