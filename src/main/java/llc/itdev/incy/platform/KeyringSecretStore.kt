/*
 * Keeps secrets in the macOS Keychain through the security command, keyed by a fixed service name
 * plus the account key. If the Keychain fails, it falls back to one file per key under a .secrets
 * folder in the config directory. store, retrieve and delete each try the Keychain first; a
 * failing or non-zero Keychain call routes to the file helpers, and delete clears both places.
 * migrateToKeyring moves two older plain files into this store and removes them.
 */
package llc.itdev.incy.platform

import java.io.File

/**
 * macOS secret store using Keychain (security command).
 * Falls back to file storage with restricted permissions if Keychain is unavailable.
 */
object KeyringSecretStore : SecretStore {

    private const val SERVICE = "llc.itdev.incy"
    /**
     * The folder is created and reset to owner-only permissions on every call; clearing each
     * permission for everyone and then granting it to the owner leaves others without access. The
     * key is used as the file name.
     */
    private fun getSecureFile(key: String): File {
        val file = File(AppPaths.configDir, ".secrets").apply {
            mkdirs()
            // Security: owner-only
            setReadable(false, false); setReadable(true, true)
            setWritable(false, false); setWritable(true, true)
            setExecutable(false, false); setExecutable(true, true)
        }
        return File(file, key)
    }

    override fun store(key: String, value: String) {
        try {
            // Any existing entry is removed first, so the new value replaces it; this step's exit
            // code is ignored.
            ProcessBuilder("security", "delete-generic-password", "-s", SERVICE, "-a", key)
                .redirectErrorStream(true).start().waitFor()
            val process = ProcessBuilder(
                "security", "add-generic-password", "-s", SERVICE, "-a", key, "-w", value, "-U",
            ).redirectErrorStream(true).start()
            process.waitFor()
            // A non-zero exit sends the value to the file store, while the Keychain entry deleted
            // above stays gone.
            if (process.exitValue() != 0) {
                storeInFile(key, value)
            }
        } catch (_: Exception) {
            storeInFile(key, value)
        }
    }

    override fun retrieve(key: String): String? {
        return try {
            val process = ProcessBuilder(
                "security", "find-generic-password", "-s", SERVICE, "-a", key, "-w",
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText().trim()
            // Empty output counts as a miss, so a key absent from the Keychain is looked up in the
            // file before null is returned.
            if (process.waitFor() == 0 && output.isNotEmpty()) output else retrieveFromFile(key)
        } catch (_: Exception) {
            retrieveFromFile(key)
        }
    }

    override fun delete(key: String) {
        try {
            ProcessBuilder("security", "delete-generic-password", "-s", SERVICE, "-a", key)
                .redirectErrorStream(true).start().waitFor()
        } catch (_: Exception) {}
        // The file copy is removed even when the Keychain call throws.
        deleteFile(key)
    }

    override fun migrateToKeyring() {
        val hwidFile = File(AppPaths.configDir, ".hwid")
        if (hwidFile.exists()) {
            val hwid = hwidFile.readText().trim()
            // store returns no result, so the old file is deleted whichever backend took the
            // value.
            if (hwid.isNotEmpty()) { store("hwid", hwid); hwidFile.delete() }
        }
        val cacheFile = File(AppPaths.configDir, "premium_config_cache.json")
        if (cacheFile.exists()) {
            val cachedJson = cacheFile.readText().trim()
            if (cachedJson.isNotEmpty()) { store("premium_cache", cachedJson); cacheFile.delete() }
        }
    }

    private fun storeInFile(key: String, value: String) {
        try {
            val f = getSecureFile(key)
            // Errors here are swallowed, so store never throws and gives no sign when both
            // backends fail.
            f.writeText(value)
            // Security: refresh file permissions
            f.setReadable(false, false); f.setReadable(true, true)
            f.setWritable(false, false); f.setWritable(true, true)
        } catch (_: Exception) {}
    }

    private fun retrieveFromFile(key: String): String? {
        return try {
            val f = getSecureFile(key)
            // A missing file or a blank one gives null.
            if (f.exists()) f.readText().trim().ifEmpty { null } else null
        } catch (_: Exception) { null }
    }

    private fun deleteFile(key: String) {
        try { getSecureFile(key).delete() } catch (_: Exception) {}
    }
}
