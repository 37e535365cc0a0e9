/*
 * Robolectric tests of the cooler list screen. Each test configures the app, adds coolers either
 * through ZSLDBHelper or through the add dialog, opens CoolerActivity and lays out its
 * RecyclerView to reach the rows. The add, edit and delete dialogs are driven through
 * DeviceScreenSteps, and every check reads the database back as title, type and status. Row
 * buttons are checked against the exact SMS text, and replies are delivered as SMS_RECEIVED
 * broadcasts to show which senders and which lines change statuses. A row's views depend on its
 * type: plain types use img_on_off_menu and btn_on_off_on, while types ending in _NEW use the ids
 * with the _cooler suffix.
 */
package ir.quaranor.zsl.activities

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.activities.DeviceScreenSteps.dialog
import ir.quaranor.zsl.activities.DeviceScreenSteps.menu
import ir.quaranor.zsl.database.ZSLDBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoolerActivityTest {


    private fun open() = Robolectric.buildActivity(CoolerActivity::class.java).setup().get()

    private fun row(screen: CoolerActivity, i: Int) = DeviceScreenSteps.row(screen, R.id.recycler_cooler, i)

    /** Fills the add or edit dialog and presses OK. */
    private fun fill(name: String, kind: Int, temp: Boolean) {
        // dialog() is the latest dialog shown, so fill must follow the click that opened the add
        // or edit dialog.
        val d = dialog()
        d.findViewById<EditText>(R.id.etxt_device).setText(name)
        d.findViewById<NumberPicker>(R.id.picker_cooler).value = kind
        val switch = d.findViewById<SwitchCompat>(R.id.switch_temp)
        // performClick toggles the switch, so it is clicked only when its state differs from the
        // wanted one.
        if (switch.isChecked != temp) switch.performClick()
        d.findViewById<View>(R.id.btn_accept).performClick()
    }

    /**
     * A row added from the screen stores status 2, as the asserts below show.
     */
    private fun stored(db: ZSLDBHelper) = db.getCooler().map { "${it.title}|${it.type}|${it.status}" }

    @Test
    fun addEditAndDeleteFromTheScreen() {
        val db = Zsl.configured()
        val screen = open()
        screen.findViewById<View>(R.id.img_add).performClick()
        fill("Hall", 1, false)
        screen.findViewById<View>(R.id.img_add).performClick()
        fill("Bed", 3, true)
        assertEquals(listOf("Hall|STANDING_COOLER|2", "Bed|WINDOW_COOLER_NEW|2"), stored(db))
        assertEquals("Bed", row(screen, 1).findViewById<TextView>(R.id.txt_on_off_title_cooler).text.toString())

        // Hall is a plain type, so its menu icon is img_on_off_menu.
        menu(row(screen, 0).findViewById(R.id.img_on_off_menu), R.id.menu_edit)
        assertEquals("Hall", dialog().findViewById<EditText>(R.id.etxt_device).text.toString())
        assertFalse(dialog().findViewById<SwitchCompat>(R.id.switch_temp).isChecked)
        // Kind 2 with the switch on becomes TWO_PIECES_COOLER_NEW, so row 0 then uses the _cooler
        // ids.
        fill("Salon", 2, true)
        menu(row(screen, 1).findViewById(R.id.img_on_off_menu_cooler), R.id.menu_edit)
        assertTrue(dialog().findViewById<SwitchCompat>(R.id.switch_temp).isChecked)
        // The edit dialog maps WINDOW_COOLER_NEW back to kind 3 with the switch on.
        assertEquals(3, dialog().findViewById<NumberPicker>(R.id.picker_cooler).value)
        fill("Room", 3, false)
        assertEquals(listOf("Salon|TWO_PIECES_COOLER_NEW|2", "Room|WINDOW_COOLER|2"), stored(db))

        menu(row(screen, 0).findViewById(R.id.img_on_off_menu_cooler), R.id.menu_delete)
        // Cancel leaves both rows in place.
        dialog().findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals(2, db.getCooler().size)
        menu(row(screen, 0).findViewById(R.id.img_on_off_menu_cooler), R.id.menu_delete)
        assertEquals("آیا از حذف Salon اطمینان دارید؟",
            dialog().findViewById<TextView>(R.id.txt_description).text.toString())
        dialog().findViewById<View>(R.id.btn_accept).performClick()
        assertEquals(listOf("Room|WINDOW_COOLER|2"), stored(db))
        // Room is WINDOW_COOLER, a plain type again, so the plain menu id is used.
        menu(row(screen, 0).findViewById(R.id.img_on_off_menu), R.id.menu_delete)
        dialog().findViewById<View>(R.id.btn_accept).performClick()
        assertEquals(0, db.getCooler().size)
        // The adapter is emptied as well as the table.
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.recycler_cooler).adapter!!.itemCount)
    }

    @Test
    fun eachKindAndSwitchStoresItsTypeAndEmptyNamesOnlyToast() {
        val db = Zsl.configured()
        val screen = open()
        // The outer loop sets the switch and the inner loop the kind, so the six stored types are
        // the three kinds without the _NEW suffix and then with it.
        for (temp in listOf(false, true)) for (kind in 1..3) {
            screen.findViewById<View>(R.id.img_add).performClick()
            fill("C$kind", kind, temp)
        }
        assertEquals(listOf("STANDING_COOLER", "TWO_PIECES_COOLER", "WINDOW_COOLER",
            "STANDING_COOLER_NEW", "TWO_PIECES_COOLER_NEW", "WINDOW_COOLER_NEW"), db.getCooler().map { it.type })

        screen.findViewById<View>(R.id.img_add).performClick()
        // An empty name only shows a toast and adds no row, so the count stays at 6.
        fill("", 1, false)
        assertEquals("ابتدا نام دستگاه را وارد کنید", Zsl.toast())
        menu(row(screen, 0).findViewById(R.id.img_on_off_menu), R.id.menu_edit)
        // An empty name in the edit dialog leaves row 0 unchanged.
        fill("", 2, true)
        assertEquals("ابتدا نام دستگاه را وارد کنید", Zsl.toast())
        assertEquals(6, db.getCooler().size)
        assertEquals("C1|STANDING_COOLER|2", stored(db)[0])
    }

    @Test
    fun rowButtonsSendTheirCommands() {
        val db = Zsl.configured()
        db.addCooler("Hall", "STANDING_COOLER", "2")
        db.addCooler("Bed", "TWO_PIECES_COOLER_NEW", "2")
        val screen = open()
        val sent = mutableListOf<String?>()
        // A plain cooler sends on or off with c@ and its one-based position.
        row(screen, 0).findViewById<View>(R.id.btn_on_off_on).performClick(); sent += Zsl.sent()
        row(screen, 0).findViewById<View>(R.id.btn_on_off_off).performClick(); sent += Zsl.sent()
        // A _NEW cooler sends a cooler command with c= and power=1 or power=0 instead.
        row(screen, 1).findViewById<View>(R.id.btn_on_off_on_cooler).performClick(); sent += Zsl.sent()
        row(screen, 1).findViewById<View>(R.id.btn_on_off_off_cooler).performClick(); sent += Zsl.sent()
        row(screen, 1).findViewById<View>(R.id.img_temp).performClick()
        // Progress 9 is shown as 25 and is sent as temp=25.
        dialog().findViewById<SeekBar>(R.id.seekbar).progress = 9
        assertEquals("25", dialog().findViewById<TextView>(R.id.txt_alpha).text.toString())
        dialog().findViewById<View>(R.id.btn_accept).performClick(); sent += Zsl.sent()
        assertEquals(listOf("1234,on,c@1#", "1234,off,c@1#", "1234,cooler,c=2,power=1,#",
            "1234,cooler,c=2,power=0,#", "1234,cooler,power=1,c=2,temp=25,#"), sent)
        assertEquals(Zsl.SIM, Zsl.sentTo())
        // The toast after the last send reports success.
        assertEquals("درخواست شما با موفقیت ارسال شد", Zsl.toast())
    }

    @Test
    fun withoutSmsPermissionNothingIsSentAndItIsAskedFor() {
        val db = Zsl.configured(grant = false)
        db.addCooler("Hall", "STANDING_COOLER", "2")
        val screen = open()
        row(screen, 0).findViewById<View>(R.id.btn_on_off_on).performClick()
        assertNull(Zsl.sent())
        val asked = shadowOf(screen).lastRequestedPermission
        // This first request comes from the activity itself, so its code is compared whole, unlike
        // the masked fragment code in Zsl.asksAgainAfterADenial.
        assertEquals(100, asked.requestCode)
        // Both SMS permissions are asked for in one request.
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), asked.requestedPermissions.toList())
        Zsl.asksAgainAfterADenial(screen) { row(screen, 0).findViewById<View>(R.id.btn_on_off_on).performClick() }
    }

    @Test
    fun theScreenReadsTheLastLineOfAReplyWithoutANewlineAtTheEnd() {
        val db = Zsl.configured()
        db.addCooler("Hall", "STANDING_COOLER", "2")
        db.addCooler("Bed", "WINDOW_COOLER_NEW", "2")
        open()
        // Only the screen's own receiver reads this reply, which has no newline after its last
        // line.
        DeviceScreenSteps.onlyTheScreenHearsReplies()
        Zsl.reply(Zsl.SIM, "Status\nc@1=1\nc@2=0")
        assertEquals(listOf("1", "0"), db.getCooler().map { it.status })
    }

    @Test
    fun replyFromTheSimSetsStatusesAndTheListShowsThem() {
        val db = Zsl.configured()
        db.addCooler("Hall", "STANDING_COOLER", "2")
        db.addCooler("Bed", "WINDOW_COOLER_NEW", "2")
        val screen = open()
        // From here, each reply reaches a new SmsReceiver instance as well as the screen.
        DeviceScreenSteps.smsReceiverAsOnAPhone()
        // A sender other than the SIM changes nothing.
        Zsl.reply("09350000000", "Status\nc@1=0\n")
        assertEquals(listOf("2", "2"), db.getCooler().map { it.status })

        // The SIM number in its +98 form is accepted; c@3 has no row and adds none.
        Zsl.reply("+989121234567", "Status\nc@2=0\nc@3=1\n")
        assertEquals(listOf("2", "0"), db.getCooler().map { it.status })
        // Status 2 shows neither check, and status 0 shows the off check.
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById<View>(R.id.img_off_check).visibility)
        assertEquals(View.VISIBLE, row(screen, 1).findViewById<View>(R.id.img_off_check).visibility)
        Zsl.reply(Zsl.SIM, "Status\nc@1=1\n")
        assertEquals(listOf("1", "0"), db.getCooler().map { it.status })
        assertEquals(2, db.getCooler().size)
        assertEquals(View.VISIBLE, row(screen, 0).findViewById<View>(R.id.img_on_check).visibility)
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById<View>(R.id.img_off_check).visibility)
    }

    @Test
    fun refreshUpdateAndBack() = DeviceScreenSteps.refreshUpdateAndBack(
        CoolerActivity::class.java, R.id.refresh_cooler, R.id.recycler_cooler) {
        // Stored with status 1; refreshUpdateAndBack expects the list to hold this one row a
        // second after the pull.
        ZSLDBHelper(Zsl.app).addCooler("Hall", "STANDING_COOLER", "1")
    }
}
