package llc.itdev.incy.platform

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.File
import kotlin.system.exitProcess

/**
 * Detect and escalate Windows administrator privileges via JNA.
 *
 * - [isAdministrator] — returns true if the current JVM process has an elevated token.
 *   Uses `OpenProcessToken` + `GetTokenInformation(TokenElevation)` as the primary path;
 *   falls back to an `OpenSCManagerW` administrative probe when the token route fails.
 * - [relaunchAsAdmin] — relaunches the current executable through a UAC elevation prompt
 *   and exits this process when the request is accepted.
 */
@Suppress("FunctionName")
internal object WindowsElevation {

    /** `TokenElevation` info class for `GetTokenInformation`. */
    private const val TOKEN_INFORMATION_CLASS_TOKEN_ELEVATION = 20

    /** TOKEN_QUERY access right (0x8). */
    private const val TOKEN_QUERY = 8

    /** `SW_SHOWNORMAL` constant for ShellExecuteW. */
    private const val SW_SHOWNORMAL = 1

    /** SC_MANAGER_CREATE_SERVICE — access right requested by the administrator probe. */
    private const val SC_MANAGER_CREATE_SERVICE = 2

    // ── Token-based admin check ────────────────────────────────────────────────

    /**
     * Returns true if this JVM process token is elevated.
     * Returns false outside Windows or when neither check can confirm elevation.
     */
    fun isAdministrator(): Boolean {
        // Returning here before any native call means the Windows libraries are never loaded on
        // other platforms.
        if (!PlatformInfo.isWindows()) return false

        // Primary path: GetTokenInformation(TokenElevation)
        val result = isAdministratorViaToken()
        // Only null falls through to the probe; a definite false from the token route is returned
        // as is.
        if (result != null) return result

        // Fallback path: OpenSCManagerW probe
        return isAdministratorViaRegistryProbe()
    }

    /**
     * Every failure yields null rather than false, so the caller can tell "not elevated" apart
     * from "could not tell".
     */
    private fun isAdministratorViaToken(): Boolean? {
        return try {
            val tokenRef = PointerByReference()
            val openOk = Advapi32.INSTANCE.OpenProcessToken(
                Kernel32.INSTANCE.GetCurrentProcess(),
                TOKEN_QUERY,
                tokenRef,
            )
            if (!openOk) {
                System.err.println("[WindowsElevation] OpenProcessToken failed — falling back")
                return null
            }
            try {
                // Zeroed first so the buffer never holds leftover native memory.
                val mem = Memory(4).also { it.setInt(0, 0) }
                val lenRef = IntByReference(0)
                val queryOk = Advapi32.INSTANCE.GetTokenInformation(
                    tokenRef.value,
                    TOKEN_INFORMATION_CLASS_TOKEN_ELEVATION,
                    mem,
                    4,
                    lenRef,
                )
                if (!queryOk) {
                    System.err.println("[WindowsElevation] GetTokenInformation failed — falling back")
                    return null
                }
                // TokenElevation fills a single DWORD, which is why the buffer and length are 4;
                // any nonzero value means the token is elevated.
                val elevated = mem.getInt(0) != 0
                System.err.println("[WindowsElevation] isAdministrator=$elevated (TokenElevation=${mem.getInt(0)})")
                elevated
            } finally {
                // Runs on the success path and on the early return below; it is reached only after
                // OpenProcessToken succeeded, so the handle is open.
                Kernel32.INSTANCE.CloseHandle(tokenRef.value)
            }
        } catch (e: Throwable) {
            System.err.println("[WindowsElevation] isAdministratorViaToken failed: ${e.message} — falling back")
            null
        }
    }

    private fun isAdministratorViaRegistryProbe(): Boolean {
        // Attempt OpenSCManagerW with SC_MANAGER_CREATE_SERVICE;
        // a valid handle is taken as a sign of administrator rights.
        return try {
            val hSCM = Advapi32.INSTANCE.OpenSCManagerW(null, null, SC_MANAGER_CREATE_SERVICE)
            // A null pointer and a zero handle are both treated as failure.
            val result = hSCM != null && Pointer.nativeValue(hSCM) != 0L
            // The service manager handle is closed only when one was obtained.
            if (result) Advapi32.INSTANCE.CloseServiceHandle(hSCM!!)
            System.err.println("[WindowsElevation] SCManager probe → isAdministrator=$result")
            result
        } catch (e: Throwable) {
            System.err.println("[WindowsElevation] isAdministratorViaRegistryProbe failed: ${e.message}")
            false
        }
    }

    // ── Relaunch as admin ──────────────────────────────────────────────────────

    /**
     * Relaunches the current executable with a `runas` verb, triggering a UAC consent prompt.
     * If `ShellExecuteW` accepts the request (result > 32), the current process exits.
     * Returns `false` when not on Windows, when the executable path is unknown, or on failure.
     */
    fun relaunchAsAdmin(extraArgs: List<String> = emptyList()): Boolean {
        if (!PlatformInfo.isWindows()) return false
        val exePath = currentExePath() ?: return false
        // Arguments are joined with single spaces after quoting, e.g. ["a b", "c"] becomes "a b"
        // c.
        val args = extraArgs.joinToString(" ") { quoteArg(it) }
        return try {
            // ShellExecuteW is in shell32.dll — load via JNA inline interface
            val hInst = Shell32.INSTANCE.ShellExecuteW(
                Pointer.NULL,          // hwnd
                WString("runas"),      // operation
                WString(exePath),      // file
                if (args.isEmpty()) null else WString(args),  // parameters
                null,                  // directory (current)
                SW_SHOWNORMAL,
            )
            // ShellExecuteW returns an HINSTANCE-typed value where anything above 32 means the
            // request was accepted and 0–32 are error codes, e.g. 5 when access is denied or the
            // UAC prompt is declined.
            val success = Pointer.nativeValue(hInst).toInt() > 32
            if (success) {
                // Short delay before this process exits in favour of the elevated one.
                Thread.sleep(200)
                // exitProcess does not return, so the false below is reached only when the launch
                // was not accepted.
                exitProcess(0)
            }
            false
        } catch (e: Throwable) {
            System.err.println("[WindowsElevation] relaunchAsAdmin failed: ${e.message}")
            false
        }
    }

    // ── Exe path detection ──────────────────────────────────────────────────────

    private fun currentExePath(): String? {
        // Use the jpackage-set property if available — this is the path to
        // the launcher that was used to start this process.
        val appPath = System.getProperty("jpackage.app-path")
        // The property is used only when it names a file that exists.
        if (appPath != null && File(appPath).exists()) return appPath

        // Fallback: ProcessHandle.current().info().command() gives the java executable.
        // Not ideal for re-launching, but better than nothing.
        return try {
            // An empty command maps to null, which makes relaunchAsAdmin return false.
            ProcessHandle.current().info().command().orElse(null)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * An empty argument becomes "" so it keeps its position; an argument with a space, tab or
     * quote is wrapped in quotes with inner quotes escaped, e.g. say "hi" becomes "say \"hi\"".
     */
    private fun quoteArg(arg: String): String {
        if (arg.isEmpty()) return "\"\""
        val needsQuotes = arg.any { it == ' ' || it == '\t' || it == '"' }
        if (!needsQuotes) return arg
        return "\"" + arg.replace("\"", "\\\"") + "\""
    }

    // ── Inline JNA interfaces ─────────────────────────────────────────────────

    private interface Advapi32 : Library {
        companion object {
            /**
             * The library is loaded on first access to INSTANCE, not when WindowsElevation is
             * initialised.
             */
            val INSTANCE: Advapi32 = Native.load("Advapi32", Advapi32::class.java)
        }

        fun OpenProcessToken(
            processHandle: Pointer,
            desiredAccess: Int,
            tokenHandle: PointerByReference,
        ): Boolean

        fun GetTokenInformation(
            tokenHandle: Pointer,
            tokenInformationClass: Int,
            tokenInformation: Pointer?,
            tokenInformationLength: Int,
            returnLength: IntByReference,
        ): Boolean

        fun OpenSCManagerW(
            machineName: WString?,
            databaseName: WString?,
            desiredAccess: Int,
        ): Pointer?

        fun CloseServiceHandle(serviceHandle: Pointer): Boolean
    }

    private interface Kernel32 : Library {
        companion object {
            val INSTANCE: Kernel32 = Native.load("Kernel32", Kernel32::class.java)
        }

        fun GetCurrentProcess(): Pointer

        fun CloseHandle(handle: Pointer): Boolean
    }

    /** Inline interface for ShellExecuteW. */
    private interface Shell32 : Library {
        companion object {
            val INSTANCE: Shell32 = Native.load("shell32", Shell32::class.java)
        }

        fun ShellExecuteW(
            hwnd: Pointer?,
            lpOperation: WString?,
            lpFile: WString?,
            lpParameters: WString?,
            lpDirectory: WString?,
            nShowCmd: Int,
        ): Pointer
    }
}
