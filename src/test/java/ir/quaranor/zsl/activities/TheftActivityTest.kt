/*
 * Robolectric tests for TheftActivity, the alarm screen, which opens with switches, remote marks
 * and a timer taken from the first theft row. On accept it sends secure_set built from the
 * switches and the timer. Its other buttons send fixed commands. It redraws itself when a Secure
 * Confige reply from the stored SIM arrives.
 */
package ir.quaranor.zsl.activities

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TheftActivityTest {


    /**
     * The order matches the secure_set fields: active, active2, sms, alarm and light.
     */
    private val switches = listOf(R.id.switch_active, R.id.switch_active2, R.id.switch_sms, R.id.switch_alarm, R.id.switch_lamp)

    private fun open() = Robolectric.buildActivity(TheftActivity::class.java).setup().get()

    private fun TheftActivity.checked() = switches.map { findViewById<SwitchCompat>(it).isChecked }

    /**
     * Visibility of the active and inactive marks, in that order.
     */
    private fun TheftActivity.remoteMarks() =
        listOf(R.id.img_remote_active, R.id.img_remote_inactive).map { findViewById<View>(it).visibility }

    @Test
    fun opensWithTheStoredAlarmRow() {
        val db = Zsl.configured()
        db.setTheftTheft("1"); db.setTheftSms("1"); db.setTheftLight("1"); db.setRemote("1"); db.setTheftTimer("30")
        val screen = open()
        // theft, sms and light set to 1 check the first, third and fifth switches, and remote 1
        // shows only the active mark.
        assertEquals(listOf(true, false, true, false, true), screen.checked())
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), screen.remoteMarks())
        assertEquals("30", screen.findViewById<EditText>(R.id.etxt_timer).text.toString())
    }

    @Test
    fun remoteMarksFollowTheStoredRemoteState() {
        val db = Zsl.configured()
        // With the default remote value neither mark is visible; 0 shows only the inactive one.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), open().remoteMarks())
        db.setRemote("0")
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), open().remoteMarks())
    }

    @Test
    fun acceptSendsTheSwitchesAndTheTimer() {
        Zsl.configured()
        val screen = open()
        screen.findViewById<View>(R.id.switch_active).performClick()
        screen.findViewById<View>(R.id.switch_alarm).performClick()
        screen.findViewById<EditText>(R.id.etxt_timer).setText("15")
        screen.findViewById<View>(R.id.btn_accept).performClick()
        // Only the two clicked switches are 1, and rem_status is not part of this command.
        assertEquals("1234,secure_set,active=1,active2=0,sms=0,alarm=1,light=0,timer=15,#", Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())
    }

    @Test
    fun anEmptyOrZeroTimerIsLeftOut() {
        Zsl.configured()
        val screen = open()
        // An empty field and 0 both drop the timer= part entirely.
        for (timer in listOf("", "0")) {
            screen.findViewById<EditText>(R.id.etxt_timer).setText(timer)
            screen.findViewById<View>(R.id.btn_accept).performClick()
            assertEquals("1234,secure_set,active=0,active2=0,sms=0,alarm=0,light=0,#", Zsl.sent())
        }
    }

    @Test
    fun statusRemoteAndOnOffButtonsSendTheirCommands() {
        Zsl.configured()
        val screen = open()
        val commands = mapOf(
            R.id.btn_status to "1234,status,secure,#",
            R.id.btn_remote_active to "1234,secure_set,rem_status=1,#",
            R.id.btn_remote_inactive to "1234,secure_set,rem_status=0,#",
            R.id.btn_theft_on to "1234,on,sec#",
            R.id.btn_theft_off to "1234,off,sec#"
        )
        // mapOf keeps insertion order, so the pairs are checked in the order listed.
        Zsl.assertSends(screen, commands.toList())
    }

    @Test
    fun secureConfigeReplyUpdatesTheRowAndTheScreen() {
        val db = Zsl.configured()
        val screen = open()
        // The reply starts with an empty title line; after it, the switches, the remote marks and
        // the timer field all follow the new row without reopening the screen.
        Zsl.reply(Zsl.SIM, "\nSecure Confige\nactive=1\nactive2=1\nsms=0\nalarm=1\nlight=1\nrem_status=1\ntimer=45\n")
        val row = db.getTheft()[0]
        assertEquals(listOf("1", "1", "0", "1", "1", "1", "45"),
            listOf(row.theft, row.theft2, row.sms, row.alarm, row.light, row.remote, row.timer))
        assertEquals(listOf(true, true, false, true, true), screen.checked())
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), screen.remoteMarks())
        assertEquals("45", screen.findViewById<EditText>(R.id.etxt_timer).text.toString())
    }

    @Test
    fun asksForThePermissionAgainAfterADenial() {
        Zsl.configured(grant = false)
        val screen = open()
        Zsl.asksAgainAfterADenial(screen) { screen.findViewById<View>(R.id.btn_accept).performClick() }
    }
}
