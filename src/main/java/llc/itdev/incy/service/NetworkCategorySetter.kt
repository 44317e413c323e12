/*
 * Sets one interface's Windows network profile to the Private category by having the owning
 * service run a PowerShell command.
 */
package llc.itdev.incy.service

/** Marks the network profile of the given interface as Private. */
internal class NetworkCategorySetter(private val owner: WinTunService, private val interfaceIndex: String) {
    fun run() {
        // The command waits 500 ms before looking up the profile. SilentlyContinue on both cmdlets
        // suppresses their errors, so when no profile is found nothing reaches the setter and the
        // command ends quietly.
        owner.runRouteCommand(
            "powershell",
            "-NoProfile",
            "-Command",
            "Start-Sleep -Milliseconds 500; Get-NetConnectionProfile -InterfaceIndex $interfaceIndex -ErrorAction SilentlyContinue | " +
                "Set-NetConnectionProfile -NetworkCategory Private -ErrorAction SilentlyContinue",
        )
    }
}
