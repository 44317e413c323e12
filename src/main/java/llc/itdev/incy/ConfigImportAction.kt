/*
 * Holds one config and an import service; run passes that config to importConfig.
 */
package llc.itdev.incy

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.ui.importer.ImportService

class ConfigImportAction(
    private val service: ImportService,
    private val config: VLESSConfig
) {
    fun run() {
        service.importConfig(config)
    }
}
