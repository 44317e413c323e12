/*
 * Tests AutostartRegistration against an in-memory ValueStore, with the launcher path and the
 * legacy task check and removal passed in as lambdas. Enabling writes the quoted launcher followed
 * by --autostart. reconcile(true) also removes the legacy task. isEnabled holds only when the
 * stored command matches the current launcher. Enabling fails when the write does not stick, when
 * no launcher is found, or when the path holds a quote or is too long.
 */
package llc.itdev.incy.platform

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Run registry value; [persists] false stands for a write Windows silently drops. */
private class MemoryValue(var value: String? = null, val persists: Boolean = true) : ValueStore {
    override fun read() = value
    /**
     * When persists is false the write is ignored, so a read-back after enable still sees the old
     * value.
     */
    override fun write(value: String) { if (persists) this.value = value }
    override fun delete() { value = null }
}

class AutostartRegistrationTest {
    private val launcher = "C:\\Program Files\\INCY\\incy.exe"

    @Test
    fun `reconcile enables and removes the legacy task, disable removes the entry`() {
        val run = MemoryValue()
        var legacyTask = true
        // Positional lambdas give the launcher path, then whether the legacy task exists and how
        // to delete it; deleting flips the local flag.
        val autostart = AutostartRegistration(run, { launcher }, legacyExists = { legacyTask }, deleteLegacy = { legacyTask = false })

        autostart.reconcile(true)
        assertEquals("\"$launcher\" --autostart", run.value)
        assertFalse(legacyTask)
        assertTrue(autostart.isEnabled)

        autostart.disable()
        assertNull(run.value)
        assertFalse(autostart.isEnabled)
        // An entry written for another install does not count as enabled.
        run.value = "\"D:\\Old\\incy.exe\" --autostart"
        assertFalse(autostart.isEnabled)
    }

    @Test
    fun `a write that does not stick, a missing or unsafe launcher are refused`() {
        assertEquals("Windows did not save the INCY startup command", assertFailsWith<IllegalStateException> {
            AutostartRegistration(MemoryValue(persists = false), { launcher }, { false }, {}).enable()
        }.message)
        val noLauncher = AutostartRegistration(MemoryValue(), { null }, { false }, {})
        // With no launcher path, enable fails and nothing is written, so isEnabled stays false.
        assertTrue(assertFailsWith<IllegalStateException> { noLauncher.enable() }.message!!.startsWith("INCY launcher"))
        assertFalse(noLauncher.isEnabled)
        // A quote inside the path would end the quoted command early, and is refused with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { AutostartRegistration(MemoryValue(), { "C:\\a\"b.exe" }, { false }, {}).enable() }
        // "C:\" plus 260 characters makes a 263-character path, which is also refused.
        assertFailsWith<IllegalArgumentException> { AutostartRegistration(MemoryValue(), { "C:\\" + "x".repeat(260) }, { false }, {}).enable() }
    }
}
