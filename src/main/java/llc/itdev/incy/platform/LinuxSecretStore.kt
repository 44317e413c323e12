package llc.itdev.incy.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Linux secret store: one file per key under `<configDir>/.secrets`, the directory owner-only
 * (0700) and each file 0600 from the moment it exists. Values survive restarts.
 */
object LinuxSecretStore : SecretStore {

    private fun getSecureFile(key: String): File {
        val dir = File(AppPaths.configDir, ".secrets").apply { mkdirs() }
        Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"))
        return File(dir, key)
    }

    override fun store(key: String, value: String) {
        try {
            val target = getSecureFile(key).toPath()
            // Written to an owner-only temp file and moved over the old one, so a reader never sees
            // half a value and the secret is never readable by others.
            val tmp = Files.createTempFile(target.parent, key, ".tmp",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            Files.writeString(tmp, value)
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            System.err.println("[LinuxSecretStore] store $key failed: ${e.message}")
        }
    }

    override fun retrieve(key: String): String? = try {
        val f = getSecureFile(key)
        if (f.exists()) f.readText().trim().ifEmpty { null } else null
    } catch (_: Exception) { null }

    override fun delete(key: String) {
        try { getSecureFile(key).delete() } catch (_: Exception) {}
    }

    /** Moves the legacy plain `.hwid` and `premium_config_cache.json` files into the store. */
    override fun migrateToKeyring() {
        for ((name, key) in listOf(".hwid" to "hwid", "premium_config_cache.json" to "premium_cache")) {
            val legacy = File(AppPaths.configDir, name)
            val value = if (legacy.exists()) legacy.readText().trim() else ""
            if (value.isNotEmpty()) { store(key, value); legacy.delete() }
        }
    }
}
