/*
 * Shares a subscription as a QR code: it resolves the URL, renders text as a black-and-white QR
 * image, picks a PNG path through an AWT save dialog, writes the image, and copies text to the
 * clipboard. Every method catches exceptions and reports failure as null, false, the unchanged
 * input or nothing. The image from createQrCode and the file from chooseSaveFile are what savePng
 * takes.
 */
package llc.itdev.incy.qrshare

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.data.security.crypto.CipherUtil

object QrShare {

    // Falls back to the given text when it cannot be decrypted.
    private fun decryptOrSelf(text: String, key: String?): String {
        return try {
            CipherUtil.decrypt(text, key)
        } catch (e: Exception) {
            text
        }
    }

    fun resolveSubscriptionUrl(subscription: Subscription): String {
        return run {
            if (subscription.importedViaCrypt1) {
                // The display name is the decryption key; if decryption throws, the stored base
                // URL is shared as it is.
                decryptOrSelf(subscription.baseUrl, subscription.displayName)
            } else {
                subscription.urlWithHwid
            }
        }
    }

    fun createQrCode(source: String, size: Int): BufferedImage? {
        return try {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
            // The code is scaled to fill size by size pixels, with a one-module margin and level M
            // error correction.
            val matrix = QRCodeWriter().encode(source, BarcodeFormat.QR_CODE, size, size, hints)
            val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    image.setRGB(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            image
        } catch (e: Exception) {
            // Text too long to encode, or a size that is not positive, ends here as null.
            null
        }
    }

    fun chooseSaveFile(defaultName: String, title: String): File? {
        return try {
            val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
            // Keep only file-name-safe characters and limit the length.
            val safeName = defaultName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
            // For example, "my conf" becomes "my_conf.png".
            dialog.file = if (safeName.endsWith(".png", ignoreCase = true)) safeName else "$safeName.png"
            dialog.isVisible = true
            // The chosen directory and file stay readable once the dialog's window is released.
            dialog.dispose()
            // A cancelled dialog leaves these null, so no file is returned.
            val directory = dialog.directory ?: return null
            val fileName = dialog.file ?: return null
            // A name typed without an extension gets .png appended again.
            val finalName = if (fileName.endsWith(".png", ignoreCase = true)) fileName else "$fileName.png"
            File(directory, finalName)
        } catch (e: Exception) {
            null
        }
    }

    fun savePng(image: BufferedImage, file: File): Boolean {
        return try {
            file.parentFile?.mkdirs()
            // This returns false when no PNG writer is available; missing parent directories were
            // created first.
            ImageIO.write(image, "png", file)
        } catch (e: Exception) {
            false
        }
    }

    fun copyToClipboard(text: String) {
        try {
            // A null owner means no callback when other content replaces this text, and clipboard
            // errors are ignored.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        } catch (e: Exception) {
        }
    }
}
