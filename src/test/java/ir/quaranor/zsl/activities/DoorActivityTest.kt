/*
 * Robolectric tests of the door list screen, built like the cooler ones: doors are added through
 * the add dialog or ZSLDBHelper, the RecyclerView is laid out to reach the rows, and the popup
 * menu and dialogs are driven through DeviceScreenSteps. The checks read the stored title, type
 * and status, the SMS that the open button sends, and the status text a reply puts on each row.
 * One test opens a row menu, lets a reply rebuild the list, and only then picks delete, to show
 * that the stale menu does nothing.
 */
package ir.quaranor.zsl.activities

import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.activities.DeviceScreenSteps.dialog
import ir.quaranor.zsl.database.ZSLDBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class DoorActivityTest {


    private fun open() = Robolectric.buildActivity(DoorActivity::class.java).setup().get()

    private fun row(screen: DoorActivity, i: Int) = DeviceScreenSteps.row(screen, R.id.recycler_door, i)

    /**
     * Picker values 1, 2 and 3 store HOME_DOOR, GARAGE_DOOR and YARD_DOOR.
     */
    private fun fill(name: String, kind: Int) {
        dialog().findViewById<EditText>(R.id.etxt_device).setText(name)
        dialog().findViewById<NumberPicker>(R.id.picker_device).value = kind
        dialog().findViewById<View>(R.id.btn_accept).performClick()
    }

    private fun menu(screen: DoorActivity, i: Int, item: Int) =
        DeviceScreenSteps.menu(row(screen, i).findViewById(R.id.img_open_menu), item)

    private fun stored(db: ZSLDBHelper) = db.getDoor().map { "${it.title}|${it.type}|${it.status}" }

    @Test
    fun addEditAndDeleteFromTheScreen() {
        val db = Zsl.configured()
        val screen = open()
        // withIndex yields the zero-based index first, so kind runs 0..2 and the picker gets kind
        // + 1.
        for ((kind, name) in listOf("Home", "Garage", "Yard").withIndex()) {
            screen.findViewById<View>(R.id.img_add).performClick()
            fill(name, kind + 1)
        }
        assertEquals(listOf("Home|HOME_DOOR|2", "Garage|GARAGE_DOOR|2", "Yard|YARD_DOOR|2"), stored(db))
        assertEquals("Yard", row(screen, 2).findViewById<TextView>(R.id.txt_open_device).text.toString())
        screen.findViewById<View>(R.id.img_add).performClick()
        fill("", 1)
        assertEquals("ابتدا نام دستگاه را وارد کنید", Zsl.toast())

        for (i in 0..2) {
            menu(screen, i, R.id.menu_edit)
            // Each edit dialog opens on the row's own kind, 1 to 3 in order.
            assertEquals(i + 1, dialog().findViewById<NumberPicker>(R.id.picker_device).value)
            // 3 - i reverses the kinds, so row 0 becomes YARD_DOOR and row 2 becomes HOME_DOOR.
            fill("E$i", 3 - i)
        }
        assertEquals(listOf("E0|YARD_DOOR|2", "E1|GARAGE_DOOR|2", "E2|HOME_DOOR|2"), stored(db))
        menu(screen, 0, R.id.menu_edit)
        assertEquals("E0", dialog().findViewById<EditText>(R.id.etxt_device).text.toString())
        // An empty name in the edit dialog only shows a toast and keeps E0.
        fill("", 1)
        assertEquals("ابتدا نام دستگاه را وارد کنید", Zsl.toast())

        menu(screen, 1, R.id.menu_delete)
        dialog().findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals(3, db.getDoor().size)
        menu(screen, 1, R.id.menu_delete)
        // The confirmation names the row that is about to be deleted.
        assertEquals("آیا از حذف E1 اطمینان دارید؟", dialog().findViewById<TextView>(R.id.txt_description).text.toString())
        dialog().findViewById<View>(R.id.btn_accept).performClick()
        assertEquals(listOf("E0|YARD_DOOR|2", "E2|HOME_DOOR|2"), stored(db))
        // After E1 is deleted the list closes up, so E2 is now row 1.
        assertEquals("E2", row(screen, 1).findViewById<TextView>(R.id.txt_open_device).text.toString())
    }

    @Test
    fun rowButtonSendsOpen() {
        val db = Zsl.configured()
        db.addDoor("Home", "HOME_DOOR", "2")
        db.addDoor("Yard", "YARD_DOOR", "2")
        val screen = open()
        row(screen, 1).findViewById<View>(R.id.btn_open_open).performClick()
        // Row 1 is door 2 in the command, because positions are sent one-based.
        assertEquals("1234,on,d@2#", Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())
    }

    @Test
    fun replyFromTheSimSetsStatusesAndTheListShowsThem() {
        val db = Zsl.configured()
        db.addDoor("Home", "HOME_DOOR", "2")
        db.addDoor("Yard", "YARD_DOOR", "2")
        db.addDoor("Garage", "GARAGE_DOOR", "2")
        val screen = open()
        // From here, each reply reaches a new SmsReceiver instance as well as the screen.
        DeviceScreenSteps.smsReceiverAsOnAPhone()
        // The sender is not the SIM, so every status stays 2.
        Zsl.reply("09350000000", "Status\nd@3=0\n")
        assertEquals(listOf("2", "2", "2"), db.getDoor().map { it.status })

        // Doors 1 and 2 change; d@4 has no row and adds none; door 3 keeps status 2.
        Zsl.reply("+989121234567", "Status\nd@1=1\nd@2=0\nd@4=1\n")
        assertEquals(listOf("1", "0", "2"), db.getDoor().map { it.status })
        assertEquals(3, db.getDoor().size)
        // Status 1 and status 0 show different texts, and status 2 hides the text.
        assertEquals("(باز)", row(screen, 0).findViewById<TextView>(R.id.txt_open_device_status).text.toString())
        assertEquals("(بسته)", row(screen, 1).findViewById<TextView>(R.id.txt_open_device_status).text.toString())
        assertEquals(View.VISIBLE, row(screen, 1).findViewById<View>(R.id.txt_open_device_status).visibility)
        assertEquals(View.INVISIBLE, row(screen, 2).findViewById<View>(R.id.txt_open_device_status).visibility)
    }

    @Test
    fun theScreenReadsAReplyWithAnEmptyLineAndNoNewlineAtTheEnd() {
        val db = Zsl.configured()
        db.addDoor("Home", "HOME_DOOR", "2")
        db.addDoor("Yard", "YARD_DOOR", "2")
        open()
        // Only the screen's own receiver reads this reply; its empty line is skipped and its last
        // line has no newline.
        DeviceScreenSteps.onlyTheScreenHearsReplies()
        Zsl.reply(Zsl.SIM, "Status\nd@1=1\n\nd@2=0")
        assertEquals(listOf("1", "0"), db.getDoor().map { it.status })
    }

    @Test
    fun aMenuPickedAfterTheListWasRebuiltDoesNothing() {
        val db = Zsl.configured()
        db.addDoor("Home", "HOME_DOOR", "2")
        val screen = open()
        // Opens the popup and keeps it, so its listener can be called later.
        row(screen, 0).findViewById<View>(R.id.img_open_menu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Delivered through the default receivers; the reply rebuilds the list while the popup is
        // still held.
        Zsl.reply(Zsl.SIM, "Status\nd@1=1\n")
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_delete))
        // No delete dialog appears for a menu opened before the rebuild.
        assertNull(dialog())
    }

    @Test
    fun asksForThePermissionAgainAfterADenial() {
        val db = Zsl.configured(grant = false)
        db.addDoor("Home", "HOME_DOOR", "2")
        val screen = open()
        // The open button asks for the permission again after a denial.
        Zsl.asksAgainAfterADenial(screen) { row(screen, 0).findViewById<View>(R.id.btn_open_open).performClick() }
    }

    @Test
    fun refreshUpdateAndBack() = DeviceScreenSteps.refreshUpdateAndBack(
        DoorActivity::class.java, R.id.refresh_door, R.id.recycler_door) {
        // Stored with status 1; the refresh step expects this row to appear a second after the
        // pull.
        ZSLDBHelper(Zsl.app).addDoor("Home", "HOME_DOOR", "1")
    }
}
