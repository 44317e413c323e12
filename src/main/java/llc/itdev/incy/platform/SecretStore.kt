/*
 * Key-based secret storage with store, retrieve and delete calls, plus migrateToKeyring.
 */
package llc.itdev.incy.platform

interface SecretStore {
    fun store(key: String, value: String)
    fun retrieve(key: String): String?
    fun delete(key: String)
    fun migrateToKeyring()
}
