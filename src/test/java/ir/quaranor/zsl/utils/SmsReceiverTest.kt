/*
 * Tests of how the manifest SmsReceiver turns reply lines into stored values: key=value lines
 * update the settings, theft, fire and device rows. The receiver acts only on a sender that
 * matches the stored SIM, in local or +98 form.
 */
package ir.quaranor.zsl.utils

import ir.quaranor.zsl.Zsl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Replies heard by the manifest SmsReceiver with no screen open (line 1 is the title). */
@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {

    @Test
    fun powerSignalFromTheStoredSimInEitherFormStoresTheAntenna() {
        val db = Zsl.configured()
        Zsl.reply(Zsl.SIM, "\nPower Signal=75%\n")
        assertEquals("75", db.setting[0].antenna)
        Zsl.reply("+989121234567", "\nPower Signal=40%\n")
        assertEquals("40", db.setting[0].antenna)
    }

    @Test
    fun statusLinesSetAlarmFireAndDeviceStatuses() {
        val db = Zsl.configured()
        db.addLightingCategory("Hall", "LIVING_ROOM", "0")
        db.addLighting("Lamp", "LAMP", db.lightingCategory[0].id.toString(), "2", "0")
        db.addCooler("Cooler", "WINDOW", "0")
        db.addDoor("Door", "HOME", "0")
        db.addPlug("Plug1", "PLUG", "0")
        db.addPlug("Plug2", "PLUG", "0")

        // l@2 changes the one lamp, which was added with 2 as its fourth argument, while p@2
        // changes only the second of the two plugs and leaves the first at 0.
        Zsl.reply(Zsl.SIM, "\nsec=Active\nfire=Active\nl@2=1\nc@1=1\nd@1=1\np@2=1\n")
        // Active maps to 1 and Deactive to 0 in the theft and fire rows.
        assertEquals("1", db.getTheft()[0].theft)
        assertEquals("1", db.fire[0].fire)
        assertEquals("1", db.getLighting()[0].status)
        assertEquals("1", db.getCooler()[0].status)
        assertEquals("1", db.getDoor()[0].status)
        assertEquals(listOf("0", "1"), db.getPlug().map { it.status })

        Zsl.reply(Zsl.SIM, "\nsec=Deactive\nfire=Deactive\n")
        assertEquals("0", db.getTheft()[0].theft)
        assertEquals("0", db.fire[0].fire)
        // The last line counts without a newline after it.
        Zsl.reply(Zsl.SIM, "\nsec=Deactive\nfire=Active")
        assertEquals("1", db.fire[0].fire)
    }

    @Test
    fun configeRepliesSetTheAlarmAndFireRows() {
        val db = Zsl.configured()
        // Each Secure Confige key lands in its own column, and rem_status becomes remote.
        Zsl.reply(Zsl.SIM, "\nSecure Confige\nactive=1\nactive2=1\nsms=1\nalarm=1\nlight=1\nrem_status=1\ntimer=45\n")
        val theft = db.getTheft()[0]
        assertEquals(listOf("1", "1", "1", "1", "1", "1", "45"),
            listOf(theft.theft, theft.theft2, theft.sms, theft.alarm, theft.light, theft.remote, theft.timer))

        // valve fills the gas column of the fire row.
        Zsl.reply(Zsl.SIM, "\nFire Confige\nactive=1\nsms=1\nalarm=1\nlight=1\nvalve=1\ntimer=20\n")
        val fire = db.fire[0]
        assertEquals(listOf("1", "1", "1", "1", "1", "20"),
            listOf(fire.fire, fire.sms, fire.alarm, fire.light, fire.gas, fire.timer))
    }

    @Test
    fun aReplyFromAnotherNumberChangesNothing() {
        val db = Zsl.configured()
        // Another number in local and +98 form: the antenna, alarm and fire values all keep their
        // 0 defaults.
        Zsl.reply("09129999999", "\nPower Signal=75%\n")
        Zsl.reply("+989129999999", "\nSecure Confige\nactive=1\nsms=1\ntimer=45\n")
        Zsl.reply("09129999999", "\nFire Confige\nactive=1\nvalve=1\n")
        assertEquals("0", db.setting[0].antenna)
        assertEquals(listOf("0", "0", "0"), db.getTheft()[0].let { listOf(it.theft, it.sms, it.timer) })
        assertEquals(listOf("0", "0"), db.fire[0].let { listOf(it.fire, it.gas) })
    }

    @Test
    fun withNoSimSavedAnSmsFromAnotherNumberIsIgnored() {
        val db = Zsl.start()
        // After Zsl.start() no SIM is stored, and a reply from this number leaves the antenna at
        // 0.
        Zsl.reply("09120001122", "Salam\nPower Signal=75%\n")
        assertEquals("0", db.setting[0].antenna)
    }
}
