/*
 * Keeps every input as remembered text state and checks it on each recomposition; the Add button
 * stays disabled until the server, a valid port and the username are filled. Two inputs change
 * meaning with the protocol, and on Add each value goes only into the fields of the selected
 * protocol, the other protocol's fields staying null or false. Cancel only calls onDismiss, and
 * picking a server does not close the form by itself.
 */
package llc.itdev.incy.presentation.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.presentation.theme.LocalThemeSettings

/**
 * The form for a server that has no share link: SSTP or OpenConnect. It lies over the whole screen
 * and hands the filled server to [onSelect].
 */
@Composable
fun ProtocolSelector(protocol: ProxyProtocol, onDismiss: () -> Unit, onSelect: (VLESSConfig) -> Unit) {
    // Colors come from the theme provided above, dark by default.
    val theme = LocalThemeSettings.current
    val sstp = protocol == ProxyProtocol.SSTP
    // The state is remembered without a key, so it lasts while the form stays shown and keeps its
    // values if protocol changes meanwhile.
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    // Starts at 443, so a new form can be added with only the server and username.
    var port by remember { mutableStateOf("443") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var sni by remember { mutableStateOf("") }
    // SSTP: DNS servers; OpenConnect: the auth group.
    var extra by remember { mutableStateOf("") }
    // SSTP: the CA certificate (PEM); OpenConnect: the server certificate's SHA-256 pin.
    var cert by remember { mutableStateOf("") }
    var allowInsecure by remember { mutableStateOf(false) }
    // Null unless the trimmed text is a number from 1 to 65535: " 8080 " gives 8080, while "0",
    // "70000" or "abc" give null.
    val portNumber = port.trim().toIntOrNull()?.takeIf { it in 1..65535 }
    // Name, password and the other fields are optional.
    val canAdd = address.isNotBlank() && portNumber != null && username.isNotBlank()

    // Every text field shares this look; secret masks the typed text.
    @Composable
    fun field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label, fontSize = 12.sp) },
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            textStyle = TextStyle(color = theme.textPrimary, fontSize = 13.sp),
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = theme.primary,
                unfocusedBorderColor = theme.border,
                focusedLabelColor = theme.primary,
                unfocusedLabelColor = theme.textHint,
                cursorColor = theme.primary,
            ),
        )
    }

    // A dark scrim at 60 percent opacity covers the screen, with the card centred on it.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        // Modifier order matters: the outer 20 dp padding comes before the background and leaves a
        // margin round the card, while the 16 dp after the scroll pads the content inside it.
        Column(
            Modifier.padding(20.dp).fillMaxWidth()
                .background(theme.surface, RoundedCornerShape(16.dp))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title names the protocol; every protocol but SSTP is treated as OpenConnect.
            Text(if (sstp) "SSTP server" else "OpenConnect server", color = theme.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            field("Name", name) { name = it }
            field("Server", address) { address = it }
            field("Port", port) { port = it }
            field("Username", username) { username = it }
            // Only the password is saved untrimmed, and an empty one is saved as null.
            field("Password", password, secret = true) { password = it }
            field("SNI", sni) { sni = it }
            if (sstp) {
                field("DNS", extra) { extra = it }
                field("CA certificate (PEM)", cert) { cert = it }
            } else {
                field("Group", extra) { extra = it }
                field("Server certificate SHA-256", cert) { cert = it }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One flag serves both protocols and is saved as sstpAllowInsecure or
                // ocAllowInsecure, whichever matches.
                Checkbox(
                    checked = allowInsecure,
                    onCheckedChange = { allowInsecure = it },
                    colors = CheckboxDefaults.colors(checkedColor = theme.primary, uncheckedColor = theme.border),
                )
                Text("Allow insecure certificate", color = theme.textSecondary, fontSize = 13.sp)
            }
            // Both buttons take equal width through weight(1f).
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Leaves the entered values in place; only the caller decides whether the form
                // goes away.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = theme.textSecondary),
                ) { Text("Cancel") }
                // Builds the server on click: a blank name becomes the enum name and host, e.g.
                // "SSTP vpn.example"; the username also fills uuid; trimmed optional texts that
                // are empty, or that belong to the other protocol, become null. The port check
                // repeats in the handler, so a click with no valid port returns without calling
                // onSelect.
                Button(
                    onClick = {
                        val host = address.trim()
                        val port = portNumber ?: return@Button
                        val user = username.trim()
                        onSelect(
                            VLESSConfig(
                                name = name.trim().ifEmpty { "${protocol.name} $host" },
                                address = host,
                                port = port,
                                uuid = user,
                                protocol = protocol,
                                username = user,
                                password = password.ifEmpty { null },
                                sstpSni = sni.trim().ifEmpty { null }.takeIf { sstp },
                                sstpDns = extra.trim().ifEmpty { null }.takeIf { sstp },
                                sstpCaCert = cert.trim().ifEmpty { null }.takeIf { sstp },
                                sstpAllowInsecure = sstp && allowInsecure,
                                ocSni = sni.trim().ifEmpty { null }.takeIf { !sstp },
                                ocGroup = extra.trim().ifEmpty { null }.takeIf { !sstp },
                                ocServerCertSha256 = cert.trim().ifEmpty { null }.takeIf { !sstp },
                                ocAllowInsecure = !sstp && allowInsecure,
                            )
                        )
                    },
                    enabled = canAdd,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = theme.primary, contentColor = Color.White),
                ) { Text("Add") }
            }
        }
    }
}
