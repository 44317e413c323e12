/*
 * Starts the desktop client and shows its window. main first makes sure only one copy runs and
 * puts back proxy and DNS settings a crashed run left. It then migrates preferences before
 * registering them with Koin, whose singletons the later steps and the screens pull by type. Next
 * it starts background work: the routing auto-updater and AutoUpdater, a provider sync that must
 * finish before the premium status refresh, and two collectors on the connection state. The
 * Compose application owns the window, its effects and two state holders, the current tab and the
 * add-content flag, which both ImportService's callbacks and AppContent change.
 */
package llc.itdev.incy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import llc.itdev.incy.data.local.DatabaseFactory
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.SubscriptionStorage
import llc.itdev.incy.data.premium.PremiumIntegration
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.data.premium.SubscriptionRepository
import llc.itdev.incy.data.subscription.DomainLookup
import llc.itdev.incy.data.subscription.SubscriptionFetcher
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.data.premium.RoutingProfileRepository
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.importer.ConfigImportViewModel
import llc.itdev.incy.keyboard.AddContentScreen
import llc.itdev.incy.keyboard.HomeScreen
import llc.itdev.incy.keyboard.ServersScreen
import llc.itdev.incy.keyboard.SettingsScreen
import llc.itdev.incy.platform.PlatformInfo
import llc.itdev.incy.platform.PlatformNotifier
import llc.itdev.incy.platform.WindowsAutostartManager
import llc.itdev.incy.platform.WindowsSystemProxy
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.AutoUpdater
import llc.itdev.incy.service.BackupCodec
import llc.itdev.incy.service.DeepLinkHandler
import llc.itdev.incy.service.GeoCacheCleaner
import llc.itdev.incy.service.PremiumManager
import llc.itdev.incy.service.RoutingAutoUpdater
import llc.itdev.incy.service.SingleInstance
import llc.itdev.incy.service.UpdateChecker
import llc.itdev.incy.service.VpnController
import llc.itdev.incy.service.WinTunService
import llc.itdev.incy.ui.importer.ImportService
import llc.itdev.incy.ui.qrshare.notification.QrShareNotice
import llc.itdev.incy.ui.state.AppLog
import llc.itdev.incy.ui.theme.ThemeSettings
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent
import org.koin.dsl.module

/**
 * Thin getters and setters that take the state holder itself, so code outside a composable can
 * read or change the restore count, the minimized flag and the focus flag as they are at the
 * moment of the call.
 */
internal fun restoreCountOf(state: MutableState<Int>): Int = state.value
internal fun setRestoreCount(state: MutableState<Int>, value: Int) { state.value = value }
internal fun setMinimizedState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isFocusedState(state: State<Boolean>): Boolean = state.value

/**
 * Declaration order is the tab bar's left-to-right order, because AppContent draws one tab per
 * entry of Screen.entries, and title is the tab's label.
 */
private enum class Screen(val title: String) { HOME("Home"), SERVERS("Servers"), SETTINGS("Settings") }

/**
 * Setup runs in a fixed order on the calling thread, and application at the end does not return
 * until the application exits.
 */
fun main(args: Array<String>) {
    // A second start hands its link to the first and leaves.
    if (!SingleInstance.tryAcquire(args)) exitProcess(0)
    AppLogger.startLogging()
    SingleInstance.registerLinuxUrlScheme()
    SingleInstance.registerUrlScheme()
    // A crashed run's system proxy and DNS are put back (both do nothing off Windows).
    WindowsSystemProxy.restoreOnStartupIfStale()
    WinTunService.restoreDns()

    val preferences = PreferencesManager()
    // runBlocking holds startup until both the migration and the write finish, so the
    // PreferencesManager that Koin hands out below is already migrated when anything first reads
    // it.
    runBlocking {
        runMigration(preferences)
        writePreferences(preferences)
    }
    // Each single is built lazily on its first get and then shared, and get() inside a definition
    // resolves a constructor argument by its type from this same module.
    val koin = startKoin {
        modules(module {
            single { preferences }
            single { RoutingProfileRepository(get()) }
            single { RoutingAutoUpdater(get()) }
            single { GeoCacheCleaner() }
            single { DatabaseFactory.createDatabase() }
            single { ServerRepository(get()) }
            single { PremiumManager() }
            single { DomainLookup() }
            single { SubscriptionStorage(get<IncyDatabase>().subscriptionQueries) }
            single { SubscriptionFetcher() }
            single { SubscriptionRepository(get(), get(), get(), get(), get(), get(), get()) }
            // PremiumIntegration gets its own IO scope, and the SupervisorJob keeps one failed
            // child coroutine from cancelling the others in that scope.
            single { PremiumIntegration(get(), get(), get(), get(), CoroutineScope(Dispatchers.IO + SupervisorJob())) }
            single { AutoUpdater(get(), get()) }
            single { ConfigParser() }
            single { ConfigImportViewModel(get(), get(), get(), get(), get()) }
            // BackupCodec is built inline rather than registered, so it can only be reached
            // through DeepLinkHandler.
            single { DeepLinkHandler(get(), get(), get(), get(), BackupCodec(get())) }
        })
    }.koin
    koin.get<RoutingAutoUpdater>().startAutoUpdate()
    koin.get<SubscriptionRepository>().apply {
        // The listener and the sync notifier are resolved from Koin by the parameter types of
        // these two setters.
        setListener(koin.get())
        setSyncNotifier(koin.get())
    }
    koin.get<AutoUpdater>().start()
    // The same handler serves a link passed on the command line and, later, each URL a second
    // start sends through SingleInstance.urls.
    val linkHandler = koin.get<DeepLinkHandler>()
    // A link given as argument to the first start is handled like one a second start hands over.
    args.firstOrNull { "://" in it }?.let { linkHandler.handleLink(it) }
    // Each stored subscription's provider sync registers the device for its domain; then the
    // device's status brings a notice the backend holds and a pending force refresh, which app
    // open consumes.
    val premium = koin.get<PremiumIntegration>()
    // first() takes the subscription list as it stands at launch, so subscriptions added later are
    // not synced here. joinAll waits for every returned job, and with an empty list it resumes at
    // once and goes straight to the refresh.
    CoroutineScope(Dispatchers.IO).launch {
        koin.get<SubscriptionRepository>().getSubscriptionFlow().first().map { premium.syncSubscription(it) }.joinAll()
        koin.get<PremiumManager>().refreshSubscription()
        premium.onAppOpen()
    }
    // The statistics: each connection's time, recorded when it ends.
    VpnController.scope.launch { VpnController.connectionState.collect(SessionTimeCollector(preferences)) }
    // A desktop notice when it connects, disconnects or fails. Windows shows it through a tray icon.
    VpnController.scope.launch { VpnController.connectionState.collect(ConnectionNoticeCollector(PlatformNotifier)) }
    if (PlatformInfo.isWindows) addTrayIcon()
    // A legacy startup task becomes the Run entry (Windows).
    if (PlatformInfo.isWindows) CoroutineScope(Dispatchers.IO).launch {
        // A failed migration is only logged, so startup goes on. The current enabled flag is read
        // first and passed in.
        runCatching { WindowsAutostartManager.migrateLegacyEntry(WindowsAutostartManager.isEnabled) }
            .onFailure { AppLogger.warn("Autostart", "Legacy entry not migrated: ${it.message}") }
    }

    application {
        val windowState = rememberWindowState(size = DpSize(440.dp, 780.dp))
        val minimizedState = remember { mutableStateOf(false) }
        val restoreCount = remember { mutableStateOf(0) }
        val iconName = remember { mutableStateOf("default") }
        val screen = remember { mutableStateOf(Screen.HOME) }
        val addingContent = remember { mutableStateOf(false) }
        val uiScope = rememberCoroutineScope()
        // Remembered once, so both callbacks keep writing to the same holders. openServers clears
        // addingContent before switching the tab, because AppContent checks addingContent first
        // and would otherwise keep the add screen over the Servers tab.
        val importService = remember {
            ImportService(koin.get(), uiScope, openAddContent = { addingContent.value = true }, openServers = {
                addingContent.value = false
                screen.value = Screen.SERVERS
            })
        }
        Window(onCloseRequest = ::exitApplication, state = windowState, title = "INCY", onKeyEvent = KeyShortcutHandler(importService)) {
            val theme = ThemeSettings.Dark
            // Effects keyed on Unit start once when the window enters composition and are
            // cancelled when it leaves, so the link and state collectors live as long as the
            // window.
            LaunchedEffect(Unit) { ShowWatcher(windowState, minimizedState, restoreCount).run() }
            LaunchedEffect(Unit) { UpdateChecker.checkForUpdates() }
            LaunchedEffect(Unit) { SingleInstance.urls.collect(LinkHandlerCollector(linkHandler)) }
            LaunchedEffect(Unit) { linkHandler.state.collect(ServiceEventCollector(preferences)) }
            // Keyed on the count, so each increment cancels the running WindowRaiser and starts a
            // new one. For example, a count going from 2 to 3 runs it once more.
            LaunchedEffect(restoreCount.value) { WindowRaiser(this@Window, restoreCount).run() }
            // Compose calls the object returned from this block when the window leaves
            // composition, and that object is given the same focusHandler instance that is added
            // here.
            DisposableEffect(Unit) {
                val focusHandler = WindowFocusHandler()
                window.addWindowFocusListener(focusHandler)
                WindowFocusDisposable(this@Window, focusHandler)
            }
            // Runs again each time AppLog.focused changes, passing the window's active and
            // minimized flags as they are at that moment.
            LaunchedEffect(AppLog.focused.value) {
                FocusRestoreAction(window.isActive, minimizedState.value, AppLog.focused, minimizedState).run()
            }
            LaunchedEffect(theme) { applyWindowBackground(theme, this@Window) }
            LaunchedEffect(iconName.value) { loadIcon(iconName) }
            CompositionLocalProvider(LocalThemeSettings provides theme) {
                AppContent(importService, screen, addingContent)
            }
        }
    }
}

@Composable
private fun AppContent(importService: ImportService, screenState: MutableState<Screen>, addingContent: MutableState<Boolean>) {
    val theme = LocalThemeSettings.current
    var screen by screenState
    Column(Modifier.fillMaxSize().background(theme.background)) {
        Box(Modifier.weight(1f)) {
            // Branch order matters: addingContent is checked first, so the add screen replaces
            // whichever tab is current until it closes or a tab is clicked.
            when {
                // Add content lies over the tab it was opened from (Home, or Ctrl/Cmd+K anywhere).
                addingContent.value -> AddContentScreen(KoinJavaComponent.get(ConfigImportViewModel::class.java)) { addingContent.value = false }
                screen == Screen.HOME -> HomeScreen(importService) { addingContent.value = true }
                screen == Screen.SERVERS -> ServersScreen(importService, KoinJavaComponent.get(ServerRepository::class.java))
                screen == Screen.SETTINGS -> SettingsScreen()
            }
        }
        QrShareNotice()
        Row(Modifier.fillMaxWidth().background(theme.surface)) {
            // One equal-width tab per Screen entry. Clicking any tab, even the current one, also
            // closes the add screen.
            Screen.entries.forEach { target ->
                TextButton(onClick = { screen = target; addingContent.value = false }, Modifier.weight(1f)) {
                    Text(target.title, color = if (target == screen) theme.primary else theme.textSecondary)
                }
            }
        }
    }
}
