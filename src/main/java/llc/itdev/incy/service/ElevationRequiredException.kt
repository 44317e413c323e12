/*
 * Signals that starting the VPN tunnel needs administrator privileges; callers construct it with
 * no arguments.
 */
package llc.itdev.incy.service

class ElevationRequiredException private constructor(message: String) : Exception(message) {
    constructor() : this("Administrator privileges required to start the VPN tunnel")
}
