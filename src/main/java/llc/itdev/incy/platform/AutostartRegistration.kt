/*
 * Manages a Windows startup command kept in a ValueStore. The command is built from the resolved
 * launcher path, and every write or delete is checked by reading the value back. A legacy entry is
 * removed whenever one is found, and all public members synchronize on the instance.
 */
package llc.itdev.incy.platform

import llc.itdev.incy.service.AppLogger

internal class AutostartRegistration(
    private val value: ValueStore,
    private val resolveLauncher: () -> String?,
    private val legacyExists: () -> Boolean,
    private val deleteLegacy: () -> Unit,
) : AutostartControl {
    private fun command(): String {
        val launcher = resolveLauncher() ?: error("INCY launcher or bundled Java runtime is missing. Reinstall INCY.")
        // Quotes or NUL characters would break the quoted command, so they are rejected.
        require('"' !in launcher && '\u0000' !in launcher) { "Invalid INCY launcher path" }
        return "\"$launcher\" --autostart".also { require(it.length <= 260) { "INCY startup command exceeds the Windows Run key limit" } }
    }

    override val isEnabled: Boolean
        /**
         * If the launcher cannot be resolved, the comparison is false instead of throwing, and a
         * legacy entry alone still counts as enabled.
         */
        @Synchronized get() = runCatching { command() }.getOrNull()?.let { value.read() == it } == true || legacyExists()

    @Synchronized
    override fun enable() {
        val expected = command()
        if (value.read() != expected) value.write(expected)
        check(value.read() == expected) { "Windows did not save the INCY startup command" }
        // The legacy entry is removed only after the new value is verified.
        if (legacyExists()) deleteLegacy()
        AppLogger.info("Autostart", "Verified Windows startup entry: $expected")
    }

    @Synchronized
    override fun disable() {
        value.delete()
        check(value.read() == null) { "Windows did not remove the INCY startup command" }
        if (legacyExists()) deleteLegacy()
    }

    /**
     * A false request does nothing here; only disable removes the entry.
     */
    @Synchronized
    fun reconcile(requested: Boolean) {
        if (requested) enable()
    }
}
