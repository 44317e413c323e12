/*
 * Creates an anonymous Appwrite session with an empty JSON POST and takes the userId from the
 * response body. The secret comes from the body or, failing that, from the Set-Cookie headers via
 * extractSessionCookie. It keeps both on this PremiumManager, then persists them with
 * storeAppwriteSession. Every failure throws an Exception instead of returning a result.
 */
package llc.itdev.incy.service

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Создаёт **анонимную** сессию Appwrite и сохраняет её userId и secret.
 */
internal suspend fun PremiumManager.createAnonSession(): String {
    val request = Request.Builder()
        .url("${PremiumManager.APPWRITE_ENDPOINT}/account/sessions/anonymous")
        .header("X-Appwrite-Project", "YOUR_APPWRITE_PROJECT_ID")
        .header("Content-Type", "application/json")
        .post("{}".toRequestBody(jsonMediaType))
        .build()

    val resp = httpClient.newCall(request).execute()
    val body = resp.body?.string().orEmpty()
    // The body and cookies are read before the status check, so an error message can carry the
    // server's reply text.
    val cookies = resp.headers.values("Set-Cookie")
    if (!resp.isSuccessful) {
        val code = resp.code
        resp.close()
        throw Exception("appwrite anon session HTTP $code: $body")
    }
    resp.close()

    // A body that is not a JSON object makes parsing throw here, outside the explicit checks.
    val obj = json.parseToJsonElement(body).jsonObject
    val userId = obj["userId"]?.jsonPrimitive?.contentOrNull
        ?: throw Exception("anon session: no userId")
    // secret берём из тела, иначе из Set-Cookie.
    val secret = obj["secret"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotEmpty)
        ?: extractSessionCookie(cookies)
        ?: throw Exception("anon session: no secret in body or Set-Cookie")

    this.userId = userId
    this.sessionSecret = secret
    storeAppwriteSession(userId, secret)
    return userId
}
