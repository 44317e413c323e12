/*
 * Holds a single string value that can be read, overwritten or deleted; read may return null.
 */
package llc.itdev.incy.platform

interface ValueStore {

    fun read(): String?

    fun write(value: String)

    fun delete()
}
