package llc.itdev.incy.data.security.crypto

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts `incy://crypt1/` links and encrypted stored URLs.
 *
 * The maker's crypt1 key is not ours, so crypt1 here is a standard cipher: AES-256-GCM from
 * javax.crypto over base64url(12-byte IV + ciphertext + tag), its key the SHA-256 of a passphrase
 * taken from the setting `incy.crypt1.key` (system property) or `INCY_CRYPT1_KEY` (environment).
 */
object CipherUtil {
    private const val PREFIX = "incy://crypt1/"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /**
     * Returns the link's content (a subscription URL or config links) and, when the content is a
     * URL followed by a second URL line, that second URL, which is the one to store.
     */
    fun decrypt(link: String): Pair<String, String?> {
        require(link.startsWith(PREFIX, ignoreCase = true)) { "Not a crypt1 link" }
        val key = System.getProperty("incy.crypt1.key") ?: System.getenv("INCY_CRYPT1_KEY")
            ?: throw IllegalStateException("No crypt1 key: set incy.crypt1.key or INCY_CRYPT1_KEY")
        val plain = decrypt(link.substring(PREFIX.length), key).trim()
        val lines = plain.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val isUrl = { s: String -> s.startsWith("http://", ignoreCase = true) || s.startsWith("https://", ignoreCase = true) }
        return if (lines.size == 2 && lines.all(isUrl)) lines[0] to lines[1] else plain to null
    }

    /** Decrypts [text] with the passphrase [key]; throws when the key is missing or wrong. */
    fun decrypt(text: String, key: String?): String {
        requireNotNull(key) { "No key" }
        val clean = text.trim().trimEnd('/', '=').replace('+', '-').replace('/', '_')
        val data = Base64.getUrlDecoder().decode(clean)
        require(data.size > IV_BYTES) { "Ciphertext too short" }
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
        return String(cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES), Charsets.UTF_8)
    }
}
