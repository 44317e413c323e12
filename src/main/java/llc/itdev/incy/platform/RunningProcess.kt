/*
 * Snapshot of one running process, giving its pid, name and executable path.
 */
package llc.itdev.incy.platform

data class RunningProcess(
    val pid: Int,
    val name: String,
    val executablePath: String
)
