/*
 * Delegates every call to one store picked at initialization: KeyringSecretStore on Mac,
 * DpapiSecretStore on Windows and LinuxSecretStore elsewhere.
 */
package llc.itdev.incy.platform

object SecretStoreProvider : SecretStore by when {
    PlatformInfo.isMac -> KeyringSecretStore
    PlatformInfo.isWindows -> DpapiSecretStore
    else -> LinuxSecretStore
}
