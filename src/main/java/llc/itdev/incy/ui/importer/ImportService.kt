package llc.itdev.incy.ui.importer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.domain.model.VLESSConfig

/**
 * The window's server selection and its shortcuts: Ctrl/Cmd+K opens the Add-content screen,
 * Ctrl/Cmd+R the server list.
 */
class ImportService(
    private val serverRepository: ServerRepository,
    private val scope: CoroutineScope,
    private val openAddContent: () -> Unit,
    private val openServers: () -> Unit,
) {
    val selectedConfig: StateFlow<VLESSConfig?> =
        serverRepository.observeSelectedServer().stateIn(scope, SharingStarted.Eagerly, null)

    /** Makes [config] the selected server, storing it first when no stored row has its id. */
    fun importConfig(config: VLESSConfig) {
        scope.launch {
            if (serverRepository.allServers().first().none { it.id == config.id }) {
                serverRepository.addServer(config)
            }
            serverRepository.selectServer(config.id)
        }
    }

    fun onShortcutK() = openAddContent()

    fun onShortcutR() = openServers()
}
