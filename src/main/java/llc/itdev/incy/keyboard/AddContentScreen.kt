/*
 * Builds the import screen, where all input paths end in vm.onInputChanged: typing, clipboard
 * paste, a barcode decoded from an image file, and the contents of a text file. The view model's
 * inputText, detectedFormat, loading and result flows drive what the screen draws. Enter or the
 * submit button calls vm.importText(). The outcome appears in a banner, and a success closes the
 * screen after one second. Two extra buttons set selectedProtocol, which opens a ProtocolSelector
 * dialog; picking a config there calls vm.addStandaloneServer and leaves the screen.
 */
package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import javax.imageio.ImageIO
import kotlin.text.Charsets
import llc.itdev.incy.presentation.theme.LocalThemeSettings
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.importer.ConfigImportViewModel
import llc.itdev.incy.importer.InputFormat
import llc.itdev.incy.presentation.ui.components.ProtocolSelector
import llc.itdev.incy.presentation.strings.LocalUiStrings

/**
 * Holds no import state of its own besides selectedProtocol; onBack is the only way out and is
 * called by the cancel button, after a successful import and after a protocol dialog selection.
 */
@Composable
fun AddContentScreen(vm: ConfigImportViewModel, onBack: () -> Unit) {
    val theme = LocalThemeSettings.current
    val L = LocalUiStrings.current
    // Each collected flow recomposes the screen when the view model emits, so badge, field height,
    // banner and button state always follow the latest view model values.
    val inputText by vm.inputText.collectAsState()
    val sourceType by vm.detectedFormat.collectAsState()
    val loading by vm.loading.collectAsState()
    val result by vm.result.collectAsState()

    // Switches the field between a one-line box of 52.dp and a 150.dp multi-line box, and decides
    // which of the two key handlers below is active.
    val isMultiLine = sourceType == InputFormat.MULTIPLE_CONFIGS
    // Parsing needs non-blank input whose format was recognised, or a JSON config, an array or an
    // object (which the import reads on its UNKNOWN branch), and no import may already be running.
    // This blocks double submits while loading.
    val canParse = inputText.isNotBlank() && (sourceType != InputFormat.UNKNOWN || inputText.trimStart().let { it.startsWith("[") || it.startsWith("{") }) && !loading
    // In multi-line mode Enter imports instead of breaking the line.
    val enterKeyHandler = rememberEnterKeyHandler(vm, canParse, loading)

    // A non-null value shows the protocol dialog drawn after the Column; remember keeps it across
    // recompositions only while this screen stays in composition.
    var selectedProtocol: ProxyProtocol? by remember { mutableStateOf<ProxyProtocol?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().background(theme.background).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ── Header ────────────────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                L.formTitle,
                color = theme.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            // The weighted spacer takes all free width, pushing the format badge to the right edge
            // of the header.
            Spacer(Modifier.weight(1f))
            // The badge needs both a recognised format and some text, so it disappears as soon as
            // the field is cleared.
            if (sourceType != InputFormat.UNKNOWN && inputText.isNotEmpty()) {
                Text(
                    sourceType.label,
                    color = theme.primary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(theme.primary.copy(0.15f), RoundedCornerShape(16.dp))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }

        // ── Input row: field (grows) + action buttons ─────────────────────────
        Row(
            modifier          = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // Every edit goes to the view model and comes back through inputText. In multi-line
            // mode the preview handler sees keys before the field does, so consuming Enter there
            // stops a newline from being inserted. The && short-circuits, so the handler is never
            // called in single-line mode.
            OutlinedTextField(
                value          = inputText,
                onValueChange  = vm::onInputChanged,
                modifier = Modifier
                    .weight(1f)
                    .height(if (isMultiLine) 150.dp else 52.dp)
                    .semantics { contentDescription = L.inputPlaceholder }
                    .onPreviewKeyEvent { e -> isMultiLine && enterKeyHandler(e) }
                    .onKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && !isMultiLine) {
                            // Only KeyDown is handled, so the KeyUp of the same press cannot
                            // trigger a second import. Enter while canParse is false falls to the
                            // else branch and returns false, leaving the event to the field.
                            when {
                                e.key == Key.Enter && canParse  -> { vm.importText(); true }
                                // Escape clears the input even while loading; because it goes
                                // through onInputChanged, the view model re-detects the format of
                                // the empty text.
                                e.key == Key.Escape             -> { vm.onInputChanged(""); true }
                                else                            -> false
                            }
                        } else false
                    },
                placeholder    = { Text(L.inputPlaceholder, color = theme.textHint) },
                singleLine     = !isMultiLine,
                textStyle      = androidx.compose.ui.text.TextStyle(color = theme.textPrimary, fontSize = 13.sp),
                shape          = RoundedCornerShape(12.dp),
                colors         = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = theme.surface,
                    unfocusedContainerColor = theme.surface,
                    focusedBorderColor    = theme.primary,
                    unfocusedBorderColor  = theme.border,
                    cursorColor           = theme.primary,
                ),
            )

            // Paste button — square, same height as single-line field
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(theme.surface)
                    .border(1.dp, theme.border, RoundedCornerShape(12.dp))
                    .clickable {
                        // Reads the system clipboard as a string. Non-text content or an
                        // unavailable clipboard throws and is swallowed, and a null cast result is
                        // skipped, so in both cases the current input stays unchanged.
                        try {
                            val cb = Toolkit.getDefaultToolkit().systemClipboard
                            val text = cb.getData(DataFlavor.stringFlavor) as? String
                            if (text != null) vm.onInputChanged(text)
                        } catch (_: Exception) {}
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.ContentPaste, L.pasteDesc, Modifier.size(18.dp), theme.textSecondary)
            }

            // QR button — decodes a QR code from a chosen image file
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(theme.surface)
                    .border(1.dp, theme.border, RoundedCornerShape(12.dp))
                    .clickable {
                        // A LOAD dialog with no parent frame; setting it visible blocks this click
                        // handler until the user picks a file or cancels.
                        val dialog = FileDialog(null as Frame?, L.qrScanDesc, FileDialog.LOAD)
                        // Extensions are compared in lower case, so "CODE.PNG" becomes "code.png"
                        // and is accepted, while "code.tiff" is filtered out.
                        dialog.setFilenameFilter { _, name ->
                            val lower = name.lowercase()
                            lower.endsWith(".png") || lower.endsWith(".jpg") ||
                                    lower.endsWith(".jpeg") || lower.endsWith(".bmp") ||
                                    lower.endsWith(".gif") || lower.endsWith(".webp")
                        }
                        // The dialog is disposed as soon as it returns; the selection is read
                        // afterwards from dialog.files, which is empty on cancel, so firstOrNull
                        // gives null and nothing happens.
                        dialog.isVisible = true
                        dialog.dispose()
                        val file = dialog.files.firstOrNull()
                        if (file != null) {
                            try {
                                // ImageIO.read returns null when no installed reader understands
                                // the file, in which case the click ends without touching the
                                // input.
                                val img      = ImageIO.read(file)
                                if (img != null) {
                                    // The image is turned into luminance values, HybridBinarizer
                                    // reduces them to black and white, and MultiFormatReader tries
                                    // every barcode format it supports, not just QR.
                                    val luminance = BufferedImageLuminanceSource(img)
                                    val bmp  = BinaryBitmap(HybridBinarizer(luminance))
                                    // When no barcode is found ZXing throws NotFoundException;
                                    // that and any other failure are caught below and leave the
                                    // input as it was.
                                    val result = MultiFormatReader().decode(bmp)
                                    val decoded = result.text
                                    // The decoded text replaces the whole input rather than being
                                    // appended, so format detection runs on the barcode payload
                                    // alone.
                                    vm.onInputChanged(decoded)
                                }
                            } catch (_: com.google.zxing.NotFoundException) {
                            } catch (_: Exception) {}
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.QrCodeScanner, L.qrScanDesc, Modifier.size(18.dp), theme.textSecondary)
            }

            // Open file button — reads config file content
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(theme.surface)
                    .border(1.dp, theme.border, RoundedCornerShape(12.dp))
                    .clickable {
                        // Same dialog pattern as the image picker; the filter also accepts names
                        // with no dot, so "config" passes while "notes.md" is hidden.
                        val dialog = FileDialog(null as Frame?, L.openFileLabel, FileDialog.LOAD)
                        dialog.setFilenameFilter { _, name ->
                            val lower = name.lowercase()
                            lower.endsWith(".conf") || lower.endsWith(".json") ||
                            lower.endsWith(".log") || lower.endsWith(".txt") ||
                            !lower.contains(".")
                        }
                        dialog.isVisible = true
                        dialog.dispose()
                        // Cancelling the dialog leaves the click handler here without reading
                        // anything.
                        val file = dialog.files.firstOrNull() ?: return@clickable
                        // A read error is turned into null, and a null or blank result leaves the
                        // input unchanged. Otherwise the content is trimmed, so a file ending in a
                        // newline is passed on without that trailing line break.
                        val content = try {
                            file.readText(Charsets.UTF_8)
                        } catch (_: Exception) {
                            null
                        }
                        if (!content.isNullOrBlank()) {
                            vm.onInputChanged(content.trim())
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.FolderOpen, L.openFileLabel, Modifier.size(18.dp), theme.textSecondary)
            }


            // Clear button (only when there is text)
            if (inputText.isNotEmpty()) {
                // Clearing also goes through onInputChanged, so detection, the badge and canParse
                // all reset with the text.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(theme.surface)
                        .border(1.dp, theme.border, RoundedCornerShape(12.dp))
                        .clickable { vm.onInputChanged("") },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Clear, L.clearDesc, Modifier.size(18.dp), theme.textHint)
                }
            }
        }

        // After a successful import, close the screen shortly afterwards
        LaunchedEffect(result) {
            // The effect restarts whenever result changes. If the banner is dismissed or another
            // result arrives within the 1000 ms delay, the coroutine is cancelled and the screen
            // stays open. The result is cleared before onBack, so the success banner is not still
            // held in the view model afterwards.
            if (result != null && result?.isSuccess == true) {
                kotlinx.coroutines.delay(1000)
                vm.clearResult()
                onBack()
            }
        }
        // Any non-null result shows the banner, colored as an error when the Result is a failure
        // and as a success otherwise.
        result?.let { r ->
            val isErr = r.isFailure
            Row(
                Modifier.fillMaxWidth()
                    .background(if (isErr) theme.error.copy(0.1f) else theme.success.copy(0.1f), RoundedCornerShape(8.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                Icon(
                    if (isErr) Icons.Default.Error else Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isErr) theme.error else theme.success,
                )
                // A success shows its value and a failure shows the exception message; a failure
                // whose exception has no message falls through to "Error".
                Text(
                    r.getOrNull() ?: r.exceptionOrNull()?.message ?: "Error",
                    color    = if (isErr) theme.error else theme.success,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                // Dismissing sets result to null; for a success this also cancels the pending
                // auto-close, because the LaunchedEffect key changes.
                Icon(Icons.Default.Close, "Dismiss",
                    tint     = (if (isErr) theme.error else theme.success).copy(0.5f),
                    modifier = Modifier.size(16.dp).clickable { vm.clearResult() })
            }
        }

        // The weighted spacer pushes the button rows to the bottom of the screen whatever the
        // banner and field heights are.
        Spacer(Modifier.weight(1f))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Cancel leaves through onBack directly, without clearing inputText or result in the
            // view model.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.weight(1f),
                colors  = ButtonDefaults.outlinedButtonColors(contentColor = theme.textSecondary),
                border  = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(brush = SolidColor(theme.border)),
            ) { Text(L.buttonLabel) }
            // Enabled only when canParse holds, and since canParse includes !loading the button
            // cannot start a second import while one runs.
            Button(
                onClick = { vm.importText() },
                modifier = Modifier.weight(1f),
                enabled = canParse,
                colors  = ButtonDefaults.buttonColors(containerColor = theme.primary, contentColor = Color.White),
            ) {
                // While loading, the spinner replaces the label inside the disabled button.
                if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                else Text(L.submitLabel)
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each of these buttons only sets selectedProtocol; the dialog below opens on the next
            // recomposition.
            OutlinedButton(
                onClick  = { selectedProtocol = ProxyProtocol.SSTP },
                modifier = Modifier.weight(1f),
                colors   = ButtonDefaults.outlinedButtonColors(contentColor = theme.textSecondary),
            ) { Text("ADD SSTP") }
            OutlinedButton(
                onClick  = { selectedProtocol = ProxyProtocol.OPENCONNECT },
                modifier = Modifier.weight(1f),
                colors   = ButtonDefaults.outlinedButtonColors(contentColor = theme.textSecondary),
            ) { Text("ADD OPENCONNECT") }
        }
    }

    // Drawn outside the Column so it sits over the whole screen. Dismissing just resets the
    // selection. Selecting first clears it, then adds the chosen config as a standalone server,
    // then leaves through onBack.
    selectedProtocol?.let { proto ->
        ProtocolSelector(
            protocol  = proto,
            onDismiss = { selectedProtocol = null },
            onSelect  = { vlessConfig: VLESSConfig ->
                selectedProtocol = null
                vm.addStandaloneServer(vlessConfig)
                onBack()
            },
        )
    }
}
