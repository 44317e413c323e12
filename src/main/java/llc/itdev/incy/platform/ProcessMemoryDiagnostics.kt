/*
 * Builds a one-line memory summary of the current process. It always reports JVM heap use and
 * limit, and on Windows it adds working set and private commit from kernel32. A failure to load or
 * call kernel32 gives processMemory=unavailable instead of an error.
 */
package llc.itdev.incy.platform

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.StdCallLibrary

internal object ProcessMemoryDiagnostics {
    /**
     * Resolved once; null on other platforms or when linking fails.
     */
    private val kernel32 by lazy {
        if (!PlatformInfo.isWindows) null
        else try {
            Native.load("kernel32", Kernel32::class.java)
        } catch (error: LinkageError) {
            null
        }
    }

    fun snapshot(): String {
        val runtime = Runtime.getRuntime()
        val heap = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576
        val base = "pid=${ProcessHandle.current().pid()} jvmHeapMiB=$heap jvmMaxMiB=${runtime.maxMemory() / 1_048_576}"
        if (!PlatformInfo.isWindows) return base
        // Exception and LinkageError are both caught below, because a JNA linking failure is an
        // Error.
        return try {
            val library = kernel32 ?: return "$base processMemory=unavailable"
            val pointer = Native.SIZE_T_SIZE
            // Two 4-byte fields are followed by nine pointer-sized counters: 80 bytes with 8-byte
            // pointers, 44 bytes with 4-byte pointers.
            val size = 8 + pointer * 9
            Memory(size.toLong()).use { memory ->
                memory.clear()
                // The first field carries the buffer size.
                memory.setInt(0, size)
                // -1 is the pseudo handle of the current process.
                if (library.K32GetProcessMemoryInfo(Pointer.createConstant(-1L), memory, size) == 0) return "$base processMemory=unavailable"

                // Reads the SIZE_T counter at the given index, after the two leading DWORD fields.
                fun sizeT(field: Int): Long {
                    val offset = (8 + field * pointer).toLong()
                    // With 8-byte pointers, field 1 is read at offset 16 and field 8 at offset 72.
                    // 4-byte values are masked so that large counts stay positive.
                    return if (pointer == 8) memory.getLong(offset) else memory.getInt(offset).toLong() and 0xffff_ffffL
                }
                "$base workingSetMiB=${sizeT(1) / 1_048_576} privateCommitMiB=${sizeT(8) / 1_048_576}"
            }
        } catch (error: Exception) {
            "$base processMemory=unavailable"
        } catch (error: LinkageError) {
            "$base processMemory=unavailable"
        }
    }

    private interface Kernel32 : StdCallLibrary {
        fun K32GetProcessMemoryInfo(process: Pointer, counters: Pointer, size: Int): Int
    }
}
