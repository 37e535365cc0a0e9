/*
 * Drives PlugActivity under Robolectric. It covers adding each device kind and the row layout it
 * gets, editing and deleting from each layout's menu, the SMS each row button sends, SMS replies
 * changing statuses, and the shared refresh, update and back steps. Dialog steps go through
 * DeviceScreenSteps.dialog and menu, and results are compared as "title|type|status" strings built
 * from ZSLDBHelper.getPlug.
 */
package ir.quaranor.zsl.activities

import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.activities.DeviceScreenSteps.dialog
import ir.quaranor.zsl.activities.DeviceScreenSteps.menu
import ir.quaranor.zsl.database.ZSLDBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlugActivityTest {


    /**
     * Device types in picker order: picker value n stores kinds[n - 1], so 3 stores "SCREEN_OPEN".
     */
    private val kinds = listOf("PLUG", "FAUCET", "SCREEN_OPEN", "SCREEN_CLOSE", "WATER_PUMP", "TEA", "COFFEE", "GAS")

    /** For each of the four row layouts: a kind, the row's button(s) and its menu icon. */
    private val layouts = listOf(
        Triple("PLUG", listOf(R.id.btn_on_off_on, R.id.btn_on_off_off), R.id.img_on_off_menu),
        Triple("FAUCET", listOf(R.id.btn_open_close_open, R.id.btn_open_close_close), R.id.img_open_close_menu),
        Triple("SCREEN_OPEN", listOf(R.id.btn_open_open), R.id.img_open_menu),
        Triple("SCREEN_CLOSE", listOf(R.id.btn_close_close), R.id.img_close_menu)
    )

    private fun open() = Robolectric.buildActivity(PlugActivity::class.java).setup().get()

    private fun row(screen: PlugActivity, i: Int) = DeviceScreenSteps.row(screen, R.id.recycler_plug, i)

    /**
     * Types the name, sets the picker and accepts on whatever dialog is newest, so the same steps
     * serve both add and edit.
     */
    private fun fill(name: String, kind: Int) {
        dialog().findViewById<EditText>(R.id.etxt_device).setText(name)
        dialog().findViewById<NumberPicker>(R.id.picker_device).value = kind
        dialog().findViewById<View>(R.id.btn_accept).performClick()
    }

    /** The menu icon of a kind's row; the on/off layout serves every kind not in [layouts]. */
    private fun menuOf(kind: String) = layouts.firstOrNull { it.first == kind }?.third ?: R.id.img_on_off_menu

    private fun stored(db: ZSLDBHelper) = db.getPlug().map { "${it.title}|${it.type}|${it.status}" }

    @Test
    fun addEachKindShowsItsRowLayout() {
        val db = Zsl.configured()
        val screen = open()
        // Eight adds, each stored with status "2", for example "P1|PLUG|2".
        for (kind in 1..kinds.size) {
            screen.findViewById<View>(R.id.img_add).performClick()
            fill("P$kind", kind)
        }
        assertEquals(kinds.mapIndexed { i, k -> "P${i + 1}|$k|2" }, stored(db))
        for ((kind, buttons, menuIcon) in layouts) {
            val shown = row(screen, kinds.indexOf(kind))
            buttons.forEach { assertNotNull(kind, shown.findViewById(it)) }
            assertNotNull(kind, shown.findViewById(menuIcon))
        }
        // These four kinds use the on/off layout.
        for (kind in listOf("WATER_PUMP", "TEA", "COFFEE", "GAS"))
            assertNotNull(kind, row(screen, kinds.indexOf(kind)).findViewById(R.id.btn_on_off_on))
        // Row 2 is "SCREEN_OPEN", whose title sits in the open layout's own text view.
        assertEquals("P3", row(screen, 2).findViewById<TextView>(R.id.txt_open_device).text.toString())

        screen.findViewById<View>(R.id.img_add).performClick()
        // An empty name, first in add and then in edit, shows the toast each time and leaves the
        // stored list unchanged.
        fill("", 1)
        assertEquals("ابتدا نام دستگاه را وارد کنید", Zsl.toast())
        menu(row(screen, 0).findViewById(R.id.img_on_off_menu), R.id.menu_edit)
        fill("", 2)
        assertEquals("ابتدا نام دستگاه را وارد کنید", Zsl.toast())
        assertEquals(kinds.mapIndexed { i, k -> "P${i + 1}|$k|2" }, stored(db))
    }

    @Test
    fun eachKindsMenuEditsAndDeletes() {
        val db = Zsl.configured()
        // Each plug is titled with its own type, so the edit dialog's name field shows the kind.
        kinds.forEach { db.addPlug(it, it, "2") }
        val screen = open()
        for ((i, kind) in kinds.withIndex()) {
            menu(row(screen, i).findViewById(menuOf(kind)), R.id.menu_edit)
            assertEquals(kind, dialog().findViewById<EditText>(R.id.etxt_device).text.toString())
            assertEquals(i + 1, dialog().findViewById<NumberPicker>(R.id.picker_device).value)
            // Reverses the kinds: row i picks value 8 - i, so E0 becomes "GAS" and E7 becomes
            // "PLUG".
            fill("E$i", kinds.size - i)
        }
        assertEquals(kinds.indices.map { "E$it|${kinds[kinds.size - 1 - it]}|2" }, stored(db))

        // Deletes from the last row backwards. The menu icon is looked up from the edited type,
        // because the edits changed which layout each row uses; for example, at = 7 is now "PLUG"
        // with img_on_off_menu. A cancel first must leave at + 1 plugs.
        for (at in kinds.indices.reversed()) {
            val icon = menuOf(db.getPlug()[at].type)
            menu(row(screen, at).findViewById(icon), R.id.menu_delete)
            dialog().findViewById<View>(R.id.btn_cancel).performClick()
            assertEquals(at + 1, db.getPlug().size)
            menu(row(screen, at).findViewById(icon), R.id.menu_delete)
            assertEquals("آیا از حذف E$at اطمینان دارید؟", dialog().findViewById<TextView>(R.id.txt_description).text.toString())
            dialog().findViewById<View>(R.id.btn_accept).performClick()
            assertEquals(at, db.getPlug().size)
        }
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.recycler_plug).adapter!!.itemCount)
    }

    @Test
    fun rowButtonsSendTheCommandsTheScreenBuilds() {
        val db = Zsl.configured()
        layouts.forEach { db.addPlug(it.first, it.first, "2") }
        val screen = open()
        val sent = mutableListOf<String?>()
        for ((i, layout) in layouts.withIndex()) for (button in layout.second) {
            row(screen, i).findViewById<View>(button).performClick()
            sent += Zsl.sent()
        }
        // Each command ends with "p@" and the plug's id, 1 to 4 in insertion order; both SCREEN
        // rows send "on".
        assertEquals(listOf("1234,on,p@1#", "1234,off,p@1#", "1234,on,p@2#", "1234,off,p@2#",
            "1234,on,p@3#", "1234,on,p@4#"), sent)
        assertEquals(Zsl.SIM, Zsl.sentTo())
    }

    @Test
    fun replyFromTheSimSetsStatusesAndTheListShowsThem() {
        val db = Zsl.configured()
        db.addPlug("Plug", "PLUG", "2")
        db.addPlug("Tap", "FAUCET", "2")
        db.addPlug("Screen", "SCREEN_OPEN", "2")
        db.addPlug("Pump", "WATER_PUMP", "2")
        val screen = open()
        // Sets up SMS receiving through DeviceScreenSteps before the replies arrive.
        DeviceScreenSteps.smsReceiverAsOnAPhone()
        // From another number, every status stays "2".
        Zsl.reply("09350000000", "Status\np@4=0\n")
        assertEquals(listOf("2", "2", "2", "2"), db.getPlug().map { it.status })

        // p@5 matches no plug and adds no row, and Pump, id 4, which is absent from this reply,
        // keeps "2".
        Zsl.reply(Zsl.SIM, "Status\np@1=1\np@2=0\np@3=1\np@5=1\n")
        assertEquals(listOf("1", "0", "1", "2"), db.getPlug().map { it.status })
        assertEquals(4, db.getPlug().size)
        assertEquals(View.VISIBLE, row(screen, 0).findViewById<View>(R.id.img_on_check).visibility)
        // FAUCET with "0" shows the close check and hides the open one.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById<View>(R.id.img_close_check).visibility)
        assertEquals(View.INVISIBLE, row(screen, 1).findViewById<View>(R.id.img_open_check).visibility)
        assertEquals("(باز)", row(screen, 2).findViewById<TextView>(R.id.txt_open_device_status).text.toString())
    }

    @Test
    fun theScreenReadsTheLastLineAndOpenAndCloseRowsShowTheirStatus() {
        val db = Zsl.configured()
        db.addPlug("Screen", "SCREEN_OPEN", "2")
        db.addPlug("Blind", "SCREEN_CLOSE", "2")
        val screen = open()
        DeviceScreenSteps.onlyTheScreenHearsReplies()
        // The last line has no trailing newline and is still applied.
        Zsl.reply(Zsl.SIM, "Status\np@1=1\np@2=0")
        assertEquals(listOf("1", "0"), db.getPlug().map { it.status })
        val status = row(screen, 1).findViewById<TextView>(R.id.txt_close_device_status)
        assertEquals(listOf("(بسته)", View.VISIBLE), listOf(status.text.toString(), status.visibility))
        assertEquals(View.VISIBLE, row(screen, 0).findViewById<View>(R.id.txt_open_device_status).visibility)
    }

    @Test
    fun asksForThePermissionAgainAfterADenial() {
        val db = Zsl.configured(grant = false)
        db.addPlug("Plug", "PLUG", "2")
        val screen = open()
        Zsl.asksAgainAfterADenial(screen) { row(screen, 0).findViewById<View>(R.id.btn_on_off_on).performClick() }
    }

    @Test
    fun refreshUpdateAndBack() = DeviceScreenSteps.refreshUpdateAndBack(
        PlugActivity::class.java, R.id.refresh_plug, R.id.recycler_plug) {
        ZSLDBHelper(Zsl.app).addPlug("Plug", "PLUG", "1")
    }
}
