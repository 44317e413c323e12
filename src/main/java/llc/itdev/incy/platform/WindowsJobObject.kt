/*
 * Puts child processes into one lazily created Windows job object that is set to kill its members
 * once its last handle closes. The handle sits in a volatile field for the life of this process
 * and is never closed here. assignProcessByPid gets the job from getJobHandle, opens the target
 * with terminate and set-quota rights, assigns it, then closes only the process handle. Each
 * failure is logged to stderr and returned as false. The JNA structures mirror the extended-limit
 * layout the kernel reads during SetInformationJobObject.
 */
package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlin.jvm.JvmField

/**
 * Windows Job Objects — processes assigned to the shared job are killed when the
 * job handle is closed, i.e. when this process terminates.
 *
 * All calls return false outside Windows.
 */
internal object WindowsJobObject {

    private const val JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE = 0x00002000
    /**
     * Information class for SetInformationJobObject that selects the extended limit structure, so
     * the length passed with it must be the size of JobObjectExtendedLimitInformation.
     */
    private const val JOB_OBJECT_EXTENDED_LIMIT_INFORMATION = 9

    /**
     * Volatile so that the lock-free read in getJobHandle sees a handle only after the creating
     * thread has published it.
     */
    @Volatile
    private var jobHandle: Pointer? = null
    /**
     * Guards creation only; later reads of jobHandle take no lock.
     */
    private val initLock = Any()

    // ── public API ────────────────────────────────────────────────────────────

    /**
     * Assign [process] to the shared Job Object.
     * Returns false on error or when not on Windows — safe to call unconditionally.
     */
    fun assign(process: Process): Boolean = assignProcessByPid(process.pid())

    /** Assign a process by PID. */
    fun assignProcessByPid(pid: Long): Boolean {
        if (!PlatformInfo.isWindows()) return false
        val hJob = getJobHandle() ?: return false

        return try {
            // Requests just the rights the assignment needs, and the handle is not inheritable.
            val hProcess = Kernel32.INSTANCE.OpenProcess(
                PROCESS_REQUIRED_ACCESS,
                false,
                pid.toInt(),
            )
            // A failed open can come back as null or as a zero pointer, and both are treated as
            // failure.
            if (hProcess == null || Pointer.nativeValue(hProcess) == 0L) {
                System.err.println("[WindowsJobObject] OpenProcess($pid) failed: ${Kernel32.INSTANCE.GetLastError()}")
                return false
            }
            try {
                // On success and on failure alike, only the per-call process handle is closed in
                // finally; the shared job handle stays open.
                val ok = Kernel32.INSTANCE.AssignProcessToJobObject(hJob, hProcess)
                if (!ok) {
                    System.err.println("[WindowsJobObject] AssignProcessToJobObject($pid) failed: ${Kernel32.INSTANCE.GetLastError()}")
                }
                ok
            } finally {
                Kernel32.INSTANCE.CloseHandle(hProcess)
            }
        } catch (e: Throwable) {
            System.err.println("[WindowsJobObject] assignProcessByPid failed: ${e.message}")
            false
        }
    }

    // ── private ────────────────────────────────────────────────────────────────

    private fun getJobHandle(): Pointer? {
        if (!PlatformInfo.isWindows()) return null

        // Double-checked locking — first access lazily creates the Job Handle.
        val existing = jobHandle
        if (existing != null) return existing

        // Two threads can both see null outside the lock; the re-check inside keeps the second one
        // from creating a second job.
        synchronized(initLock) {
            // Re-check inside the lock.
            if (jobHandle != null) return jobHandle

            try {
                // A null security-attributes pointer and a null name give an unnamed job with
                // default security.
                val hJob = Kernel32.INSTANCE.CreateJobObjectW(Pointer.NULL, null) ?: return null
                if (Pointer.nativeValue(hJob) == 0L) return null

                // Only limitFlags is set, so every other limit field stays zero and has no effect,
                // because its flag is absent.
                val limits = JobObjectExtendedLimitInformation()
                limits.basicLimitInformation.limitFlags = JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE
                // write() copies the Kotlin fields into the native memory behind limits.pointer;
                // without it the kernel would read a zeroed buffer and the kill flag would be
                // missing.
                limits.write()

                val ok = Kernel32.INSTANCE.SetInformationJobObject(
                    hJob,
                    JOB_OBJECT_EXTENDED_LIMIT_INFORMATION,
                    limits.pointer,
                    limits.size(),
                )
                // On failure the new job is closed and jobHandle stays null, so the next call
                // tries creation again from the start.
                if (!ok) {
                    System.err.println("[WindowsJobObject] SetInformationJobObject failed: ${Kernel32.INSTANCE.GetLastError()}")
                    Kernel32.INSTANCE.CloseHandle(hJob)
                    return null
                }

                jobHandle = hJob
                return hJob
            } catch (e: Throwable) {
                System.err.println("[WindowsJobObject] init failed: ${e.message}")
                // jobHandle is still null here as well, so a later assignment retries
                // initialisation.
                return null
            }
        }
    }

    // ── JNA interface ──────────────────────────────────────────────────────────

    private interface Kernel32 : Library {
        companion object {
            val INSTANCE: Kernel32 = Native.load("Kernel32", Kernel32::class.java)
        }

        fun CreateJobObjectW(jobAttributes: Pointer?, name: String?): Pointer?
        fun SetInformationJobObject(
            jobObject: Pointer,
            jobObjectInformationClass: Int,
            jobObjectInformation: Pointer,
            jobObjectInformationLength: Int,
        ): Boolean

        fun OpenProcess(
            desiredAccess: Int,
            inheritHandle: Boolean,
            processId: Int,
        ): Pointer?

        fun AssignProcessToJobObject(
            jobObject: Pointer,
            processHandle: Pointer,
        ): Boolean

        fun CloseHandle(handle: Pointer): Boolean
        fun GetLastError(): Int
    }

    // ── JOB_OBJECT_EXTENDED_LIMIT_INFORMATION layout (x64) ─────────────────────

    class JobObjectBasicLimitInformation : Structure() {
        @JvmField var perProcessUserTimeLimit: Long = 0
        @JvmField var perJobUserTimeLimit: Long = 0
        @JvmField var limitFlags: Int = 0
        @JvmField var minimumWorkingSetSize: Long = 0
        @JvmField var maximumWorkingSetSize: Long = 0
        @JvmField var activeProcessLimit: Int = 0
        @JvmField var affinity: Long = 0
        @JvmField var priorityClass: Int = 0
        @JvmField var schedulingClass: Int = 0

        override fun getFieldOrder(): List<String> = listOf(
            "perProcessUserTimeLimit", "perJobUserTimeLimit", "limitFlags",
            "minimumWorkingSetSize", "maximumWorkingSetSize", "activeProcessLimit",
            "affinity", "priorityClass", "schedulingClass",
        )
    }

    class IoCounters : Structure() {
        @JvmField var readOperationCount: Long = 0
        @JvmField var writeOperationCount: Long = 0
        @JvmField var otherOperationCount: Long = 0
        @JvmField var readTransferCount: Long = 0
        @JvmField var writeTransferCount: Long = 0
        @JvmField var otherTransferCount: Long = 0

        override fun getFieldOrder(): List<String> = listOf(
            "readOperationCount", "writeOperationCount", "otherOperationCount",
            "readTransferCount", "writeTransferCount", "otherTransferCount",
        )
    }

    /**
     * size() is passed as the buffer length, so fields, types and order must match the native
     * layout exactly; JNA adds the alignment padding after Int fields such as limitFlags.
     */
    class JobObjectExtendedLimitInformation : Structure() {
        @JvmField var basicLimitInformation: JobObjectBasicLimitInformation = JobObjectBasicLimitInformation()
        @JvmField var ioInfo: IoCounters = IoCounters()
        @JvmField var processMemoryLimit: Long = 0
        @JvmField var jobMemoryLimit: Long = 0
        @JvmField var peakProcessMemoryUsed: Long = 0
        @JvmField var peakJobMemoryUsed: Long = 0

        override fun getFieldOrder(): List<String> = listOf(
            "basicLimitInformation", "ioInfo", "processMemoryLimit",
            "jobMemoryLimit", "peakProcessMemoryUsed", "peakJobMemoryUsed",
        )
    }

    // ── Constants ──────────────────────────────────────────────────────────────

    private const val PROCESS_TERMINATE = 0x00000001
    private const val PROCESS_SET_QUOTA = 0x00000100
    /**
     * Combined mask 0x101: AssignProcessToJobObject needs both PROCESS_SET_QUOTA and
     * PROCESS_TERMINATE on the process handle.
     */
    private const val PROCESS_REQUIRED_ACCESS = PROCESS_TERMINATE or PROCESS_SET_QUOTA
}
