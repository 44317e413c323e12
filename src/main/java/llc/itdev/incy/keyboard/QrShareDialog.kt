/*
 * Draws an overlay holding a QR code for source: a dark scrim that closes on click, and a card
 * with the title, the code, a status message and Save, Copy and Close buttons. The bitmap is built
 * once per source. When createQrCode gives null, the image and the scan hint are left out and Save
 * is disabled, but Copy still works because it copies the source text itself. Save messages stay
 * on the card until the dialog closes.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.qrshare.QrShare
import llc.itdev.incy.strings.EnglishUiStrings
import llc.itdev.incy.strings.UiStrings

/** The QR code of [source] (a server link or a subscription URL) over the screen, to save or copy. */
@Composable
fun QrShareDialog(title: String, source: String, onClose: () -> Unit) {
    val theme = LocalThemeSettings.current
    val strings: UiStrings = EnglishUiStrings
    // Keyed on source, so the code is rebuilt only when the text changes, not on every
    // recomposition; 512 is passed to createQrCode as the size.
    val image = remember(source) { QrShare.createQrCode(source, 512) }
    var message by remember { mutableStateOf<String?>(null) }

    // 60% black over the whole screen; a click on the scrim closes the dialog.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(0.6f)).clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.background(theme.surface, RoundedCornerShape(12.dp)).clickable(enabled = false) {}.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The title is inserted into the localised format string.
            Text(strings.getQrTitleFormat().format(title), color = theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (image != null) {
                // Drawn at 260.dp whatever pixel size the bitmap has.
                Image(image.toComposeImageBitmap(), contentDescription = strings.getShowQrLabel(), modifier = Modifier.size(260.dp))
                Text(strings.getQrScanHint(), color = theme.textHint, fontSize = 12.sp)
            }
            message?.let { Text(it, color = theme.textSecondary, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancelling the file chooser returns before message is touched, so the last
                // status stays. The null check is repeated inside because the lambda captures the
                // nullable image; a false result from savePng shows the error text.
                TextButton(enabled = image != null, onClick = {
                    val file = QrShare.chooseSaveFile(title, strings.getSaveQrTitle()) ?: return@TextButton
                    message = if (image != null && QrShare.savePng(image, file)) {
                        strings.getSavedToFormat().format(file.absolutePath)
                    } else strings.getQrSaveError()
                }) { Text(strings.getSaveAsPngLabel(), color = theme.primary) }
                // Copies the source text, not the image.
                TextButton(onClick = { QrShare.copyToClipboard(source) }) {
                    HomeScreenComposables.secondCopyIcon()
                    Text(" Copy", color = theme.primary)
                }
                TextButton(onClick = onClose) { Text("Close", color = theme.textSecondary) }
            }
        }
    }
}
