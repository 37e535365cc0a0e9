/*
 * Robolectric tests for SoundActivity, whose buttons send music commands to the stored SIM.
 * Buttons that hold a state flip it on each tap. The two volume buttons open a dialog whose seek
 * bar value is sent on accept. Every send needs complete settings, or only a toast appears.
 */
package ir.quaranor.zsl.activities

import android.view.View
import android.widget.SeekBar
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SoundActivityTest {


    private fun open() = Robolectric.buildActivity(SoundActivity::class.java).setup().get()

    /** Taps a volume button, moves the dialog's bar to [level] (if given) and accepts. */
    private fun SoundActivity.volume(button: Int, level: Int?) {
        findViewById<View>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // With null the bar keeps the value the dialog opened with.
        if (level != null) dialog.findViewById<SeekBar>(R.id.seekbar).progress = level
        dialog.findViewById<View>(R.id.btn_accept).performClick()
    }

    @Test
    fun eachControlSendsItsMusicCommand() {
        Zsl.configured()
        val screen = open()
        // Repeated buttons check both states: the first switch tap sends power=1 and the second
        // power=0, mute gives volume=0 then 15, and play gives play then stop.
        val taps = listOf(
            R.id.img_switch to "1234,music,power=1,#",
            R.id.img_switch to "1234,music,power=0,#",
            R.id.img_mute to "1234,music,volume=0,#",
            R.id.img_mute to "1234,music,volume=15,#",
            R.id.img_back to "1234,music,select=back,#",
            R.id.img_forward to "1234,music,select=next,#",
            R.id.img_play to "1234,music,select=play,#",
            R.id.img_play to "1234,music,select=stop,#"
        )
        Zsl.assertSends(screen, taps)
        // Moving the bar to 12 and accepting sends volume=12; reduce sends its own bar value the
        // same way, 5 here, not a step down from 12.
        screen.volume(R.id.img_add, 12)
        assertEquals("1234,music,volume=12,#", Zsl.sent())
        screen.volume(R.id.img_reduce, 5)
        assertEquals("1234,music,volume=5,#", Zsl.sent())
    }

    @Test
    fun incompleteSettingsOnlyShowTheToast() {
        val db = Zsl.start()
        val screen = open()
        val controls = listOf(R.id.img_switch, R.id.img_mute, R.id.img_back, R.id.img_forward, R.id.img_play)
        for (settings in listOf("" to "1000", Zsl.SIM to "12345")) {
            db.setSimcard(settings.first)
            db.setPassword(settings.second)
            for (id in controls) {
                ShadowToast.reset()
                screen.findViewById<View>(id).performClick()
                assertEquals("تنظیمات سیستم کامل نشده است", Zsl.toast())
            }
            // The volume dialogs still open, but accepting them gives the same toast and sends
            // nothing.
            for (id in listOf(R.id.img_add, R.id.img_reduce)) {
                ShadowToast.reset()
                screen.volume(id, 9)
                assertEquals("تنظیمات سیستم کامل نشده است", Zsl.toast())
            }
        }
        assertNull(Zsl.sent())
    }

    @Test
    fun asksForThePermissionAgainAfterADenial() {
        Zsl.configured(grant = false)
        val screen = open()
        Zsl.asksAgainAfterADenial(screen) { screen.findViewById<View>(R.id.img_switch).performClick() }
    }
}
