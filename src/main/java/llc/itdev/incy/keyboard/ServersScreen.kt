/*
 * Shows the Servers tab as one lazy list: a title, a test-all button, any pending subscription
 * reminder, the servers that belong to no subscription, and then one block per subscription.
 * Server and subscription data arrive as flows collected into Compose state, so a change in a
 * repository redraws the list by itself. Clicks never change that data in place. They call the
 * repositories or the import service from a coroutine scope tied to the screen, and the new values
 * come back through the same flows. Per-subscription UI facts, such as an open rename field, a
 * running refresh or its last error, live in a remembered SubscriptionGroupState keyed by
 * subscription id.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import llc.itdev.incy.ConfigImportAction
import llc.itdev.incy.data.premium.ServerRepository
import llc.itdev.incy.data.premium.SubscriptionRepository
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.service.SubscriptionNotifier
import llc.itdev.incy.ui.importer.ImportService
import llc.itdev.incy.ui.theme.ThemeSettings
import org.koin.java.KoinJavaComponent

@Composable
fun ServersScreen(service: ImportService, serverRepository: ServerRepository) {
    val theme = LocalThemeSettings.current
    // Logs, Stats and QR open in place of the list.
    if (ToolPageContent()) return
    // The servers added by hand (no subscription); clicking one selects it.
    val servers by remember(serverRepository) { serverRepository.allServers() }.collectAsState(emptyList())
    // The hand-added rows take their highlight from the import service, while the subscription
    // rows below read the server repository's selected server, so the two blocks highlight from
    // different sources.
    val selected by service.selectedConfig.collectAsState()
    // Subscriptions: the groups and the reminder the window shows
    val subscriptionRepository = remember { KoinJavaComponent.get<SubscriptionRepository>(SubscriptionRepository::class.java) }
    // Starts as an empty list, so no subscription blocks are drawn until the repository's first
    // emission.
    val subscriptions by subscriptionRepository.getSubscriptionFlow().collectAsState(emptyList())
    // The reminder card is shown only while this value is non-null, and its OK button hands off to
    // the notifier's dismiss.
    val reminder by SubscriptionNotifier.pending.collectAsState()
    // Remembered without keys, so open renames, errors and refresh flags survive recomposition but
    // are lost when the screen leaves composition.
    val groupState = remember { SubscriptionGroupState() }
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize().background(theme.background).padding(20.dp)) {
        item(content = ServersScreenComposables.itemSpacer16Lambda)
        item { Text("Servers", color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        // Speed: test every server; each shows its delay.
        if (servers.isNotEmpty()) {
            // This button is added only when at least one server exists. It tests the whole list,
            // including servers that came from subscriptions, not only the hand-added rows shown
            // below.
            item { ToolButton(ServersScreenComposables.speedIconLambda, "Test all") { ServerTools.speedTest(servers) } }
        }
        item(content = ServersScreenComposables.itemSpacer12Lambda)
        reminder?.let { pending ->
            item {
                Column(Modifier.fillMaxWidth().background(theme.surface).padding(12.dp)) {
                    Text(pending.title, color = theme.textPrimary, fontWeight = FontWeight.Bold)
                    Text(pending.body, color = theme.textSecondary)
                    TextButton(onClick = SubscriptionNotifier::dismiss) { Text("OK", color = theme.primary) }
                }
            }
        }
        // Checks the full list, so the hint disappears as soon as any server exists, even when all
        // of them belong to subscriptions and the hand-added section is empty.
        if (servers.isEmpty()) {
            item { Text("No servers yet: add a link on the Home screen.", color = theme.textSecondary, fontSize = 13.sp) }
        }
        // Keyed by server id so that rows keep their state when the list changes. Servers with a
        // subscription id are left to their subscription's block.
        items(servers.filter { it.subscriptionId == null }, key = { it.id }) { server ->
            val isSelected = server.id == selected?.id
            // A selected row gets the primary colour at 15 % alpha as its background and
            // primary-coloured text. A click hands the server to ConfigImportAction rather than to
            // the repository.
            Column(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .background(if (isSelected) theme.primary.copy(0.15f) else theme.surface, RoundedCornerShape(10.dp))
                    .clickable { ConfigImportAction(service, server).run() }
                    .padding(12.dp)
            ) {
                Text(server.displayName, color = if (isSelected) theme.primary else theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // The second line reads as protocol, then host:port, then network/security, joined
                // by middle dots.
                Text(
                    "${server.protocol.name} \u00b7 ${server.address}:${server.port} \u00b7 ${server.network}/${server.security}",
                    color = theme.textSecondary,
                    fontSize = 12.sp,
                )
                ServerToolsRow(server, ServersScreenComposables.speedIconLambda, ServersScreenComposables.qrCode2IconLambda, ServersScreenComposables.contentCopyIconLambda)
            }
        }
        // Appended after the hand-added rows inside the same LazyColumn, so both sections scroll
        // together.
        subscriptionGroups(subscriptions, subscriptionRepository, serverRepository, groupState, scope, theme)
    }
}

// Subscriptions: each one with its title, traffic and expiry, its actions and its servers.

/** What the groups show besides the stored subscriptions: renames in progress, refresh errors. */
private class SubscriptionGroupState {
    /**
     * Holds the rename text being edited, keyed by subscription id. An entry's presence is what
     * opens the text field.
     */
    val renaming = mutableStateMapOf<String, String>()
    /**
     * Holds the last refresh error message per subscription id, and it is cleared by the next
     * successful refresh.
     */
    val errors = mutableStateMapOf<String, String>()
    /**
     * A read-only set that is replaced on each change: += and -= build a new set and assign it,
     * and that assignment is the write Compose observes.
     */
    var refreshing by mutableStateOf<Set<String>>(emptySet())
}

/**
 * Adds one header item per subscription and, when it is expanded, a second item with its servers.
 * The "subscription-" and "servers-" prefixes keep the two keys of one subscription apart.
 */
private fun LazyListScope.subscriptionGroups(
    subscriptions: List<Subscription>,
    repository: SubscriptionRepository,
    serverRepository: ServerRepository,
    state: SubscriptionGroupState,
    scope: CoroutineScope,
    theme: ThemeSettings,
) {
    // The index drives the up and down buttons and is passed to moved as the list position.
    subscriptions.forEachIndexed { index, subscription ->
        item(key = "subscription-${subscription.id}") {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp).background(theme.surface).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        (if (subscription.isShownOnHome) "▾ " else "▸ ") + subscription.displayName,
                        color = theme.textPrimary,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f).clickable {
                            // Expansion is saved through the repository, not kept locally, so the
                            // arrow and the servers item change only when the saved subscription
                            // comes back through the flow.
                            scope.launch {
                                repository.saveSubscription(subscription.copy(showOnHome = !subscription.isShownOnHome))
                            }
                        },
                    )
                    Text("${subscription.serversCount}", color = theme.textSecondary)
                }
                subscriptionInfo(subscription)?.let { Text(it, color = theme.textSecondary, fontSize = 12.sp) }
                state.errors[subscription.id]?.let { Text(it, color = theme.error, fontSize = 12.sp) }
                // A non-null value means a rename is open. The Save click uses this captured
                // value, which is the text as of the last recomposition.
                val newName = state.renaming[subscription.id]
                if (newName != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = newName,
                            onValueChange = { state.renaming[subscription.id] = it },
                            singleLine = true,
                            textStyle = TextStyle(color = theme.textPrimary),
                            modifier = Modifier.weight(1f),
                        )
                        // Removes the map entry first, which closes the field at once, and then
                        // saves the trimmed name in the background.
                        TextButton(onClick = {
                            state.renaming.remove(subscription.id)
                            scope.launch { repository.renameSubscription(subscription.id, newName.trim()) }
                        }) { Text("Save", color = theme.primary) }
                    }
                }
                Row {
                    // Disabled while this id is in the refreshing set, so this button cannot start
                    // a second refresh of the same subscription before the first ends.
                    TextButton(
                        enabled = subscription.id !in state.refreshing,
                        onClick = {
                            state.refreshing += subscription.id
                            scope.launch {
                                // refreshSubscription returns a Result. A failure stores its
                                // message, or the exception's text when the message is null, and a
                                // success removes any old error.
                                val result = repository.refreshSubscription(subscription.id)
                                result.exceptionOrNull()
                                    ?.let { state.errors[subscription.id] = it.message ?: it.toString() }
                                    ?: state.errors.remove(subscription.id)
                                // Runs after either outcome and re-enables the button.
                                state.refreshing -= subscription.id
                            }
                        },
                    ) { Text(if (subscription.id in state.refreshing) "Refreshing…" else "Refresh", color = theme.primary) }
                    // Opens the rename field prefilled with the current display name.
                    TextButton(onClick = { state.renaming[subscription.id] = subscription.displayName }) {
                        Text("Rename", color = theme.primary)
                    }
                    TextButton(onClick = { scope.launch { repository.deleteSubscription(subscription.id) } }) {
                        Text("Delete", color = theme.error)
                    }
                    // The up button is enabled only from the second item on, and the down button
                    // only up to the last but one, so moved never gets an index outside the list.
                    // Example: with ids a, b, c, pressing up on c calls moved(…, 2, 1), which
                    // removes c and inserts it at 1, giving a, c, b.
                    TextButton(enabled = index > 0, onClick = {
                        scope.launch { repository.reorderSubscriptions(moved(subscriptions, index, index - 1)) }
                    }) { Text("↑", color = theme.textSecondary) }
                    TextButton(enabled = index < subscriptions.lastIndex, onClick = {
                        scope.launch { repository.reorderSubscriptions(moved(subscriptions, index, index + 1)) }
                    }) { Text("↓", color = theme.textSecondary) }
                }
                SubscriptionShareRow(subscription, ServersScreenComposables.qrCode2IconAltLambda, ServersScreenComposables.contentCopyIconAltLambda)
            }
        }
        // Servers are composed only for expanded subscriptions, and collapsed ones add no second
        // item.
        if (subscription.isShownOnHome) {
            item(key = "servers-${subscription.id}") {
                // Remembered per subscription id so the flow is not rebuilt on each recomposition,
                // which would restart its collection.
                val servers by remember(subscription.id) { serverRepository.observeServers(subscription.id) }
                    .collectAsState(emptyList())
                // Compared with the repository's selected server, which starts as null, so nothing
                // is highlighted before the first value.
                val selected by remember { serverRepository.observeSelectedServer() }.collectAsState(null)
                Column(Modifier.fillMaxWidth().background(theme.background).padding(start = 12.dp)) {
                    servers.forEach { server ->
                        Text(
                            server.name,
                            color = if (server.id == selected?.id) theme.primary else theme.textPrimary,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable {
                                // Selecting a server here goes through the repository, not through
                                // the import service used by the hand-added rows.
                                scope.launch { serverRepository.selectServer(server.id) }
                            },
                        )
                        ServerToolsRow(server, ServersScreenComposables.speedIconLambda, ServersScreenComposables.qrCode2IconAltLambda, ServersScreenComposables.contentCopyIconAlt2Lambda)
                    }
                }
            }
        }
    }
}

/** "1.5 GB / 100 GB · until 2026-12-31": the traffic used of the total, and the expiry. */
private fun subscriptionInfo(subscription: Subscription): String? {
    // No user info means no info line at all. Otherwise the traffic part is always present, so the
    // result is never empty.
    val info = subscription.userInfo ?: return null
    // A missing upload or download counts as zero.
    val used = (info.upload ?: 0L) + (info.download ?: 0L)
    // A total of zero or less, or none at all, shows only the used amount. Example: 512 MiB
    // uploaded and 1 GiB downloaded make 1 610 612 736 bytes, and with a 100 GiB total this reads
    // "1.5 GB / 100.0 GB".
    val traffic = info.total?.takeIf { it > 0L }?.let { "${formatBytes(used)} / ${formatBytes(it)}" }
        ?: formatBytes(used)
    // expire is read as seconds since the epoch and multiplied by 1000 for Date, and a value of
    // zero or less adds no expiry part. The date is formatted in the default time zone.
    val expiry = info.expire?.takeIf { it > 0L }
        ?.let { "until " + SimpleDateFormat("yyyy-MM-dd").format(Date(it * 1_000L)) }
    return listOfNotNull(traffic, expiry).joinToString(" · ")
}

/**
 * Uses binary units: 1 073 741 824 bytes per GB and 1 048 576 per MB. At one GB or more it prints
 * one decimal, and below that whole MB, so 524 288 000 bytes gives "500 MB" and 1 000 000 rounds
 * to "1 MB". The format follows the default locale.
 */
private fun formatBytes(bytes: Long): String {
    val gb = bytes / 1_073_741_824.0
    return if (gb >= 1.0) "%.1f GB".format(gb) else "%.0f MB".format(bytes / 1_048_576.0)
}

/** The ids in their new order after moving the one at [from] to [to]. */
private fun moved(subscriptions: List<Subscription>, from: Int, to: Int): List<String> =
    subscriptions.map { it.id }.toMutableList().apply { add(to, removeAt(from)) }
