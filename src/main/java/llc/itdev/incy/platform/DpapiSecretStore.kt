package llc.itdev.incy.platform

import java.io.File
import java.util.Base64

/**
 * Secret storage backed by Windows DPAPI (Data Protection API).
 *
 * ## Storage layout
 *
 *   `<configDir>\.secrets\<key>` — base64(DPAPI ciphertext)
 *
 * The parent directory also gets a [PlatformInfo.restrictWindowsPermissions]
 * lockdown as defence in depth.
 *
 * When DPAPI protection fails, the value is stored as plaintext.
 * Legacy plaintext secrets are re-encrypted in place by
 * [migrateExistingSecrets].
 */
object DpapiSecretStore : SecretStore {

    override fun store(key: String, value: String) {
        // If protection fails the plaintext is written as is; retrieve returns it unchanged, since
        // it will not decode as a DPAPI blob.
        val encrypted = dpapiEncrypt(value) ?: value  // fallback to plaintext if DPAPI unavailable
        storeInFile(key, encrypted)
    }

    override fun retrieve(key: String): String? {
        val raw = retrieveFromFile(key) ?: return null
        // Any value that is not valid base64 or fails to unprotect is returned raw.
        return dpapiDecrypt(raw) ?: raw  // fallback for pre-DPAPI plaintext blobs
    }

    override fun delete(key: String) = deleteFile(key)

    override fun migrateToKeyring() {
        // Migrate legacy .hwid and premium_config_cache.json if present.
        val legacyHwidFile = File(AppPaths.configDir, ".hwid")
        if (legacyHwidFile.exists()) {
            val value = legacyHwidFile.readText().trim()
            if (value.isNotEmpty()) {
                store("hwid", value)
                // The legacy file is deleted even if store silently failed, because storeInFile
                // swallows write errors.
                legacyHwidFile.delete()
            }
        }
        val legacyCache = File(AppPaths.configDir, "premium_config_cache.json")
        if (legacyCache.exists()) {
            val value = legacyCache.readText().trim()
            if (value.isNotEmpty()) {
                store("premium_cache", value)
                legacyCache.delete()
            }
        }
        // Re-encrypt any pre-DPAPI plaintext blobs in place.
        migrateExistingSecrets()
    }

    /**
     * Walk the `.secrets/` directory; for any file whose contents are
     * NOT decryptable by DPAPI (i.e., legacy plaintext), re-encrypt and rewrite.
     */
    private fun migrateExistingSecrets() {
        val dir = File(AppPaths.configDir, ".secrets")
        if (!dir.exists()) return
        for (file in dir.listFiles() ?: emptyArray()) {
            val raw = file.readText().trim()
            if (raw.isEmpty()) continue
            // Blobs that DPAPI can already unprotect are left untouched, so running this again has
            // no effect.
            if (dpapiDecrypt(raw) != null) continue   // already encrypted
            // Legacy plaintext → encrypt and overwrite.
            val encrypted = dpapiEncrypt(raw) ?: continue
            file.writeText(encrypted)
        }
    }

    /**
     * Encrypt a string with DPAPI and encode it as base64.
     * Returns null when DPAPI protection fails — callers then fall back
     * to plaintext storage.
     */
    private fun dpapiEncrypt(plaintext: String): String? {
        val plain = plaintext.toByteArray(Charsets.UTF_8)
        val cipher = WindowsNative.dpapiProtect(plain) ?: return null
        return Base64.getEncoder().encodeToString(cipher)
    }

    private fun dpapiDecrypt(encrypted: String): String? {
        return try {
            val cipher = Base64.getDecoder().decode(encrypted)
            val plain = WindowsNative.dpapiUnprotect(cipher) ?: return null
            String(plain, Charsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            // Only bad base64 maps to null here; other exceptions from unprotect propagate.
            null   // e.g. not a valid base64 string → not a DPAPI blob
        }
    }

    private fun getSecureFile(key: String): File {
        // Each call recreates the directory and reapplies the permission lockdown, so every access
        // pays for an ACL call.
        val dir = File(AppPaths.configDir, ".secrets").apply {
            mkdirs()
            PlatformInfo.restrictWindowsPermissions(absolutePath, "(OI)(CI)")
        }
        return File(dir, key)
    }

    private fun storeInFile(key: String, value: String) = try {
        getSecureFile(key).writeText(value)
    } catch (_: Exception) { /* silent */ }

    private fun retrieveFromFile(key: String): String? {
        return try {
            val f = getSecureFile(key)
            // A blank file is treated the same as an absent key.
            if (f.exists()) f.readText().trim().ifEmpty { null } else null
        } catch (_: Exception) { null }
    }

    private fun deleteFile(key: String) {
        try { getSecureFile(key).delete() } catch (_: Exception) { }
    }
}
