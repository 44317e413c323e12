/*
 * Round-trips server and subscription links through the sharing code: ConfigParser turns a link
 * into a server, ServerLink.of turns the server back into a link, and QrShare renders that link
 * into a PNG that ZXing decodes again. The server parsed from the output must equal the first one
 * once the id is copied over, so every field except the id has to survive the round trip.
 */
package llc.itdev.incy.qrshare

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import llc.itdev.incy.data.subscription.ConfigParser
import llc.itdev.incy.domain.model.Subscription

class QrShareTest {
    private val parser = ConfigParser()

    @Test
    fun `the QR saved as PNG decodes back to the server's link, which imports the same server`() {
        val server = assertNotNull(parser.parse(
            "vless://0b2c7d0e-3f4a-4b5c-8d6e-7f8091a2b3c4@vpn.example.org:443?type=tcp&security=reality" +
                "&sni=www.example.com&fp=chrome&pbk=Zm9vYmFy&sid=ab12&flow=xtls-rprx-vision#My%20server"
        ))
        val link = assertNotNull(ServerLink.of(server))
        val png = File.createTempFile("qrshare", ".png").apply { deleteOnExit() }
        // 512 is the requested image size; savePng returns true once the file is written.
        assertTrue(QrShare.savePng(assertNotNull(QrShare.createQrCode(link, 512)), png))

        val image = ImageIO.read(png)
        // HybridBinarizer turns the luminance into black and white so MultiFormatReader can locate
        // the QR symbol; text is the encoded link.
        val decoded = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))).text
        assertEquals(link, decoded)
        assertEquals(server, parser.parse(decoded)?.copy(id = server.id))
    }

    @Test
    fun `each protocol's link reads back as the same server, and a subscription shares its URL`() {
        listOf(
            "vmess://0b2c7d0e-3f4a-4b5c-8d6e-7f8091a2b3c4@h.example:8443?type=ws&security=tls&path=%2Fws&host=cdn.example&aid=0#vm",
            "trojan://p%40ss@h.example:443?type=grpc&serviceName=svc&sni=h.example#tr",
            "ss://YWVzLTI1Ni1nY206c2VjcmV0@[2001:db8::1]:8388#ss%20server",
            "hy2://auth@h.example:443?sni=h.example&obfs=salamander&obfs-password=x#hy",
            "socks://user:pw@h.example:1080#so",
            "wireguard://cHJpdmF0ZQ@h.example:51820?publickey=cHVibGlj&address=10.0.0.2%2F32&mtu=1280#wg",
        ).forEach { original ->
            val server = assertNotNull(parser.parse(original), original)
            assertEquals(server, parser.parse(assertNotNull(ServerLink.of(server)))?.copy(id = server.id), original)
        }
        val subscription = Subscription(name = "s", url = "https://sub.example/s/1", hwid = "dev1")
        // The hwid is appended to the subscription URL as its fragment after '#'.
        assertEquals("https://sub.example/s/1#dev1", QrShare.resolveSubscriptionUrl(subscription))
        // A crypt1 subscription whose stored URL does not decrypt shares its base URL.
        assertEquals("https://sub.example/s/1", QrShare.resolveSubscriptionUrl(subscription.copy(importedViaCrypt1 = true)))
    }
}
