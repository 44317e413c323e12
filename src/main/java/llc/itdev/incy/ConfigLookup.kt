/*
 * Resolves which config to use by suspending until the import service has a selected config, then
 * preferring a server whose id matches the requested one.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.koin.java.KoinJavaComponent
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ui.importer.ImportService

class ConfigLookup(
    private val configId: String?,
    private val service: ImportService
) {
    suspend fun resolve(): VLESSConfig? {
        return if (configId != null) {
            // Wait until a config is selected before looking up the requested id
            service.selectedConfig.filterNotNull().first()
            val serverRepo = KoinJavaComponent.get<ServerRepository>(ServerRepository::class.java)
            // Only the first emission of allServers is searched; for example, an id absent from
            // that list falls back to the selected config's current value.
            val servers = serverRepo.allServers().first()
            val server = servers.firstOrNull { it.id == configId }
            server ?: service.selectedConfig.value
        } else {
            service.selectedConfig.filterNotNull().first()
        }
    }
}
