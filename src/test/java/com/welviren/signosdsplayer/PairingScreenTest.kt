/*
 * Checks the pairing screen of an unpaired player and the generated view binding behind it. The
 * first test reads the screen number from the text view, the shared preferences and the QR bitmap,
 * steps the main looper to watch the QR message switch, then starts a second activity to see the
 * same number come back. The second test checks every binding field by reflection and binds a tree
 * with one view removed.
 */
package com.welviren.signosdsplayer

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.welviren.signosdsplayer.databinding.ActivityMainBinding
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs the activity on an emulated Android whose main looper the tests advance by
 * hand.
 */
@RunWith(RobolectricTestRunner::class)
class PairingScreenTest {

    @Test
    fun firstStartShowsAStoredEightDigitNumberAsTextAndQrAndAlternatesTheMessages() {
        // With no reachable server the start check finds no registration, so the activity has to
        // fall back to the QR screen.
        pointAtNoServer()
        val controller = startPlayer()
        val activity = controller.get()
        val number = activity.findViewById<TextView>(R.id.screenNumberText).text.toString()
        // The regex needs exactly eight digits with a non-zero first digit, so 01234567 or a
        // seven-digit number fails; the number itself is the assertion message.
        assertTrue(number, number.matches(Regex("[1-9][0-9]{7}")))
        val prefs = activity.getSharedPreferences("SignosPrefs", Context.MODE_PRIVATE)
        assertEquals(number, prefs.getString("screenNumber", null))

        val qr = (activity.findViewById<ImageView>(R.id.qrCodeImage).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The QR bitmap's ARGB pixels feed a luminance source, the hybrid binarizer turns them
        // into bits, and the reader must return the same eight digits.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals(number, decoded.text)

        // No server answers, so the start check ends on the QR screen, which restarts the messages.
        waitForLog("cached playlist bulunamadı")
        val message = activity.findViewById<TextView>(R.id.qrMessageText)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.qrLayout).visibility)
        assertTrue(message.text.startsWith("Kurulum tamamlanmadı"))
        // idleFor moves the looper clock on by 4 s and runs every callback due in that span, so
        // the message must have switched within it.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        assertTrue(message.text.startsWith("Setup incomplete"))
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        assertTrue(message.text.startsWith("Kurulum tamamlanmadı"))
        controller.destroy()

        // A fresh activity on the same preferences must read back the stored number.
        val second = startPlayer()
        assertEquals(number, second.get().findViewById<TextView>(R.id.screenNumberText).text.toString())
        second.destroy()
    }

    @Test
    fun bindingHoldsEveryViewAndNamesTheOneThatIsMissing() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val binding = ActivityMainBinding.inflate(inflater)
        // Fails naming the first null public field, so any view the binding could not find in the
        // inflated layout shows up by name.
        for (field in ActivityMainBinding::class.java.fields) assertNotNull(field.name, field.get(binding))
        // The layout's top view is itself the rootContainer view, the same object.
        assertTrue(binding.root === binding.rootContainer)

        val root = ActivityMainBinding.inflate(inflater).root
        val footer = root.findViewById<View>(R.id.qrFooterText)
        (footer.parent as ViewGroup).removeView(footer)
        try {
            ActivityMainBinding.bind(root)
            fail("bind accepted a tree without qrFooterText")
        } catch (e: NullPointerException) {
            // The message must end with the missing view's resource name, as in
            // ".../id/qrFooterText".
            assertTrue(e.message, e.message!!.endsWith("id/qrFooterText"))
        }
    }
}
