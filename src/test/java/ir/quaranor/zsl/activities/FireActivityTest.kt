/*
 * Robolectric tests of the fire screen, which shows the single fire row as five switches and a
 * timer field. The tests store values with ZSLDBHelper and check the switches, send fire_set and
 * the gas and status commands, and deliver Fire Confige and Status replies to check that both the
 * stored row and the screen follow them.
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
class FireActivityTest {


    /**
     * The order matches the fields of the fire_set command: active, sms, alarm, light and valve.
     */
    private val switches = listOf(R.id.switch_active, R.id.switch_sms, R.id.switch_alarm, R.id.switch_lamp, R.id.switch_active_gas)

    private fun open() = Robolectric.buildActivity(FireActivity::class.java).setup().get()

    private fun FireActivity.checked() = switches.map { findViewById<SwitchCompat>(it).isChecked }

    private fun FireActivity.timer() = findViewById<EditText>(R.id.etxt_timer)

    @Test
    fun opensWithTheStoredFireRow() {
        val db = Zsl.configured()
        // Fire, alarm and gas are on, which are the first, third and fifth switches.
        db.setFireActive("1"); db.setFireAlarm("1"); db.setFireGas("1"); db.setFireTimer("25")
        val screen = open()
        assertEquals(listOf(true, false, true, false, true), screen.checked())
        assertEquals("25", screen.timer().text.toString())
    }

    @Test
    fun acceptSendsTheSwitchesAndATimerThatIsNeitherEmptyNorZero() {
        Zsl.configured()
        val screen = open()
        // Starting from the seeded row, these two clicks leave only sms and valve on, as the sent
        // command shows.
        screen.findViewById<View>(R.id.switch_sms).performClick()
        screen.findViewById<View>(R.id.switch_active_gas).performClick()
        screen.timer().setText("30")
        screen.findViewById<View>(R.id.btn_accept).performClick()
        assertEquals("1234,fire_set,active=0,sms=1,alarm=0,light=0,valve=1,timer=30,#", Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())

        // An empty or zero timer drops the timer field, but the command is still sent.
        for (timer in listOf("", "0")) {
            screen.timer().setText(timer)
            screen.findViewById<View>(R.id.btn_accept).performClick()
            assertEquals("1234,fire_set,active=0,sms=1,alarm=0,light=0,valve=1,#", Zsl.sent())
        }
    }

    @Test
    fun gasAndStatusButtonsSendTheirCommands() {
        Zsl.configured()
        val screen = open()
        val commands = mapOf(
            R.id.btn_on_gas to "1234,valve=1,#",
            R.id.btn_off_gas to "1234,valve=0,#",
            R.id.btn_status to "1234,status,fire,#"
        )
        Zsl.assertSends(screen, commands.toList())
    }

    @Test
    fun fireConfigeReplyUpdatesTheRowAndTheScreen() {
        val db = Zsl.configured()
        val screen = open()
        // Each key of the Fire Confige block sets one column, and valve is stored as gas.
        Zsl.reply(Zsl.SIM, "\nFire Confige\nactive=1\nsms=1\nalarm=0\nlight=1\nvalve=1\ntimer=20\n")
        val row = db.fire[0]
        assertEquals(listOf("1", "1", "0", "1", "1", "20"), listOf(row.fire, row.sms, row.alarm, row.light, row.gas, row.timer))
        assertEquals(listOf(true, true, false, true, true), screen.checked())
        assertEquals("20", screen.timer().text.toString())
    }

    @Test
    fun theScreenReadsTheLastLineAndSkipsEmptyOrShortStatusLines() {
        val db = Zsl.configured()
        open()
        DeviceScreenSteps.onlyTheScreenHearsReplies()
        // Only the screen's own receiver reads this reply; its last line, timer=20, has no
        // newline.
        Zsl.reply(Zsl.SIM, "\nFire Confige\nactive=1\ntimer=20")
        assertEquals("20", db.fire[0].timer)
        // The empty line and the short line f are skipped, and fire=Active stores 1.
        Zsl.reply(Zsl.SIM, "\nStatus\n\nf\nfire=Active")
        assertEquals("1", db.fire[0].fire)
    }

    @Test
    fun asksForThePermissionAgainAfterADenial() {
        Zsl.configured(grant = false)
        val screen = open()
        // The status button asks for the permission again after a denial.
        Zsl.asksAgainAfterADenial(screen) { screen.findViewById<View>(R.id.btn_status).performClick() }
    }
}
