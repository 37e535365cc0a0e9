/*
 * Drives LightingActivity under Robolectric for one category, checking the header and timer, the
 * add, edit and delete dialogs, the SMS each row button sends, how SMS replies change stored
 * statuses and rows, pull-to-refresh and the permission request. Each test stores a category and
 * its lights through ZSLDBHelper, opens the screen with that category's id as the "category"
 * extra, and reads results back from both the database and the visible rows. Dialogs are fetched
 * with ShadowDialog.getLatestDialog, so each step acts on whatever dialog the click before it
 * opened. Rows are looked up by position through DeviceScreenSteps.row each time they are read.
 */
package ir.quaranor.zsl.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.Lighting
import ir.quaranor.zsl.utils.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LightingActivityTest {


    /**
     * Light types in picker order: picker value n with the auto switch off stores plainKinds[n -
     * 1], so value 6 stores "HALOGEN".
     */
    private val plainKinds = listOf("BUBBLE_LAMP", "LOW_LAMP", "WALL_LAMP", "LUSTER", "ROOF_LAMP", "HALOGEN", "DANCER_LAMP", "HIDDEN")
    /**
     * The same order with the auto switch on. Position 7 is "DANCER_LAMP" in both lists, so the
     * switch leaves that kind alone; value 2 with auto on stores "LOW_LAMP_AUTO".
     */
    private val autoKinds = listOf("BUBBLE_LAMP_AUTO", "LOW_LAMP_AUTO", "WALL_LAMP_AUTO", "LUSTER_AUTO", "ROOF_LAMP_AUTO", "HALOGEN_AUTO", "DANCER_LAMP", "HIDDEN_AUTO")

    /** A configured app with category 1 "Hall" (timer 30), plus the lights given as (title, kind, index). */
    private fun withLights(vararg lights: Triple<String, String, String>): ZSLDBHelper {
        val db = Zsl.configured()
        db.addLightingCategory("Hall", "LIVING_ROOM", "30")
        // Every light goes into category "1" with status "2", and the tests rely on the first
        // category added getting id 1.
        for ((title, kind, index) in lights) db.addLighting(title, kind, "1", index, "2")
        return db
    }

    /**
     * Runs the activity through its full setup with the category id as a string extra; the default
     * "1" is the category withLights creates.
     */
    private fun open(category: String = "1"): LightingActivity = Robolectric.buildActivity(
        LightingActivity::class.java, Intent(Zsl.app, LightingActivity::class.java).putExtra("category", category)
    ).setup().get()

    private fun recycler(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler_lighting)

    private fun row(activity: Activity, position: Int) = DeviceScreenSteps.row(activity, R.id.recycler_lighting, position)

    /**
     * Looks the id up inside the given view, so either a row or the activity's decor view can be
     * passed.
     */
    private fun click(view: View, id: Int) = view.findViewById<View>(id).performClick()

    /** Opens the row's menu (its menu icon is [menuId]) and picks [item]; returns the dialog it opens. */
    private fun menu(row: View, menuId: Int, item: Int): Dialog {
        DeviceScreenSteps.menu(row.findViewById(menuId), item)
        return ShadowDialog.getLatestDialog()
    }

    /**
     * kind is the 1-based picker value, read against plainKinds or autoKinds depending on auto.
     */
    private fun fill(dialog: Dialog, title: String, index: String, kind: Int, auto: Boolean) {
        dialog.findViewById<EditText>(R.id.etxt_device).setText(title)
        dialog.findViewById<EditText>(R.id.etxt_device_index).setText(index)
        dialog.findViewById<NumberPicker>(R.id.picker_lighting).value = kind
        dialog.findViewById<SwitchCompat>(R.id.switch_auto).isChecked = auto
    }

    /**
     * Taps the add icon and returns the newest dialog; if the screen opened none, this is whatever
     * dialog was shown last.
     */
    private fun addDialog(activity: Activity): Dialog {
        click(activity.window.decorView, R.id.img_add)
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun headerShowsTheCategoryAndTimerButtonStoresTheTimer() {
        val db = Zsl.configured()
        db.addLightingCategory("Hall", "LIVING_ROOM", "0")
        db.addLightingCategory("Stairs", "STAIRS", "0")
        // Two categories make id 2 the "Stairs" one, so the header must follow the extra and not
        // show the first category.
        val activity = open("2")
        assertEquals("Stairs", activity.findViewById<TextView>(R.id.txt_header).text.toString())
        assertEquals(R.drawable.ic_stair, shadowOf(activity.findViewById<ImageView>(R.id.img_header).drawable).createdFromResId)
        val timer = activity.findViewById<EditText>(R.id.etxt_timer)
        assertEquals("0", timer.text.toString())
        timer.setText("45")
        click(activity.window.decorView, R.id.btn_timer)
        // Saving the timer writes only to the open category; category 1 keeps "0".
        assertEquals("45", db.getLightingCategoryById("2")[0].timer)
        assertEquals("0", db.getLightingCategoryById("1")[0].timer)
    }

    @Test
    fun addStoresEachKindWithStatusTwoAndRowsUseTheLayoutOfTheKind() {
        val db = withLights()
        val activity = open()
        // Sixteen adds: picker values 1 to 8 with auto off, then again with auto on, each titled
        // with its value and auto flag and indexed by its value.
        for (auto in listOf(false, true)) for (kind in 1..8) {
            val dialog = addDialog(activity)
            fill(dialog, "L$kind$auto", "$kind", kind, auto)
            click(dialog.window!!.decorView, R.id.btn_accept)
            assertFalse(dialog.isShowing)
        }
        // Rebuilds the sixteen rows in insertion order; for example i = 9 gives id 10, title
        // "L2true", type autoKinds[1] "LOW_LAMP_AUTO", index "2" and status "2".
        val expected = (plainKinds.map { false to it } + autoKinds.map { true to it }).mapIndexed { i, (auto, kind) ->
            Lighting(i + 1, "L${i % 8 + 1}$auto", kind, "1", "${i % 8 + 1}", "2")
        }
        assertEquals(expected, db.getLightingByCategory("1"))
        for ((i, light) in expected.withIndex()) {
            // Picks an on-button that only one row layout has: dancer lamps get the dancer layout
            // even from the auto list, other "_AUTO" types the auto layout, and the rest the plain
            // one.
            val layout = when {
                light.type == "DANCER_LAMP" -> R.id.btn_on_off_dancer_on
                light.type.endsWith("_AUTO") -> R.id.btn_on_off_auto_on
                else -> R.id.btn_on_off_on
            }
            assertTrue(light.type, row(activity, i).findViewById<View>(layout) != null)
        }
    }

    @Test
    fun addNeedsCompleteSettingsANameAndAnIndexAndCancelCloses() {
        val db = withLights()
        // A SIM number other than Zsl.SIM; with it the add tap must open no dialog and only show
        // the toast.
        db.setSimcard("0912")
        val activity = open()
        click(activity.window.decorView, R.id.img_add)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("ابتدا تنظیمات را کامل کنید", Zsl.toast())

        db.setSimcard(Zsl.SIM)
        val dialog = addDialog(activity)
        // First an empty index, then an empty title: each keeps the dialog open with the same
        // toast and stores nothing.
        for ((title, index) in listOf("Lamp" to "", "" to "3")) {
            fill(dialog, title, index, 1, false)
            click(dialog.window!!.decorView, R.id.btn_accept)
            assertTrue(dialog.isShowing)
            assertEquals("اطلاعات به صورت ناقص وارد شده است", Zsl.toast())
        }
        assertTrue(db.getLightingByCategory("1").isEmpty())
        click(dialog.window!!.decorView, R.id.btn_cancel)
        assertFalse(dialog.isShowing)
        assertTrue(db.getLightingByCategory("1").isEmpty())
    }

    @Test
    fun rowMenusEditAndDeleteEachKindAndEditKeepsTheTypedIndex() {
        val db = withLights(Triple("Lamp", "BUBBLE_LAMP", "3"), Triple("Auto", "LUSTER_AUTO", "4"), Triple("Disco", "DANCER_LAMP", "5"))
        val activity = open()
        // Menu icons of the plain, auto and dancer row layouts, in row order.
        val menus = listOf(R.id.img_on_off_menu, R.id.img_on_off_auto_menu, R.id.img_on_off_dancer_menu)
        // What each edit dialog must show: "BUBBLE_LAMP" maps back to picker 1 with the switch
        // off, "LUSTER_AUTO" to 4 with it on, and "DANCER_LAMP" to 7 with it off.
        val prefilled = listOf(Triple("Lamp", "3", 1 to false), Triple("Auto", "4", 4 to true), Triple("Disco", "5", 7 to false))
        // The new values: 6 with auto off becomes "HALOGEN", 2 with auto on becomes
        // "LOW_LAMP_AUTO", and 7 stays "DANCER_LAMP"; each typed index is stored as given.
        val edits = listOf(Triple("Lamp2", "9", 6 to false), Triple("Auto2", "8", 2 to true), Triple("Disco2", "7", 7 to false))
        for (i in 0..2) {
            val dialog = menu(row(activity, i), menus[i], R.id.menu_edit)
            assertEquals(prefilled[i].first, dialog.findViewById<EditText>(R.id.etxt_device).text.toString())
            assertEquals(prefilled[i].second, dialog.findViewById<EditText>(R.id.etxt_device_index).text.toString())
            assertEquals(prefilled[i].third.first, dialog.findViewById<NumberPicker>(R.id.picker_lighting).value)
            assertEquals(prefilled[i].third.second, dialog.findViewById<SwitchCompat>(R.id.switch_auto).isChecked)
            fill(dialog, edits[i].first, edits[i].second, edits[i].third.first, edits[i].third.second)
            click(dialog.window!!.decorView, R.id.btn_accept)
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf(
            Lighting(1, "Lamp2", "HALOGEN", "1", "9", "2"),
            Lighting(2, "Auto2", "LOW_LAMP_AUTO", "1", "8", "2"),
            Lighting(3, "Disco2", "DANCER_LAMP", "1", "7", "2")
        ), db.getLightingByCategory("1"))
        assertEquals("Disco2", row(activity, 2).findViewById<TextView>(R.id.txt_on_off_dancer_title).text.toString())

        // Deletes from the last row backwards, so the rows still to be deleted keep their
        // positions. After each delete both the table and the adapter hold i rows.
        for (i in 2 downTo 0) {
            val dialog = menu(row(activity, i), menus[i], R.id.menu_delete)
            assertEquals("آیا از حذف ${edits[i].first} اطمینان دارید؟",
                dialog.findViewById<TextView>(R.id.txt_description).text.toString())
            click(dialog.window!!.decorView, R.id.btn_accept)
            assertFalse(dialog.isShowing)
            assertEquals(i, db.getLightingByCategory("1").size)
            assertEquals(i, recycler(activity).adapter!!.itemCount)
        }
    }

    @Test
    fun editWithoutIndexOnlyToastsAndCancelOfEditAndOfTheThreeDeleteDialogsChangesNothing() {
        val db = withLights(Triple("Lamp", "BUBBLE_LAMP", "3"), Triple("Auto", "LUSTER_AUTO", "4"), Triple("Disco", "DANCER_LAMP", "5"))
        val before = db.getLightingByCategory("1")
        val activity = open()
        val edit = menu(row(activity, 0), R.id.img_on_off_menu, R.id.menu_edit)
        // Clearing only the index of an otherwise prefilled edit is enough to keep the dialog open
        // and show the toast.
        edit.findViewById<EditText>(R.id.etxt_device_index).setText("")
        click(edit.window!!.decorView, R.id.btn_accept)
        assertTrue(edit.isShowing)
        assertEquals("اطلاعات به صورت ناقص وارد شده است", Zsl.toast())
        click(edit.window!!.decorView, R.id.btn_cancel)
        assertFalse(edit.isShowing)

        val menus = listOf(R.id.img_on_off_menu, R.id.img_on_off_auto_menu, R.id.img_on_off_dancer_menu)
        for (i in 0..2) {
            val dialog = menu(row(activity, i), menus[i], R.id.menu_delete)
            click(dialog.window!!.decorView, R.id.btn_cancel)
            assertFalse(dialog.isShowing)
        }
        // Neither the cancelled edit nor the three cancelled deletes changed the stored rows or
        // the list.
        assertEquals(before, db.getLightingByCategory("1"))
        assertEquals(3, recycler(activity).adapter!!.itemCount)
    }

    @Test
    fun rowButtonsSendTheirCommandsAndColourOpensTheColourScreen() {
        withLights(Triple("Lamp", "BUBBLE_LAMP", "3"), Triple("Auto", "LUSTER_AUTO", "4"), Triple("Disco", "DANCER_LAMP", "5"))
        val activity = open()
        val sent = mutableListOf<String?>()
        // Taps a row button and records the SMS body it produced; every message must go to
        // Zsl.SIM.
        fun press(position: Int, id: Int) {
            click(row(activity, position), id)
            sent.add(Zsl.sent())
            assertEquals(Zsl.SIM, Zsl.sentTo())
        }
        press(0, R.id.btn_on_off_on)
        press(0, R.id.btn_on_off_off)
        press(1, R.id.btn_on_off_auto_on)
        // Unchecking the auto row's switch makes the following commands carry auto=0, while the
        // command sent before it carries auto=1. num is the light index 4 and timer is the
        // category's 30.
        row(activity, 1).findViewById<SwitchCompat>(R.id.switch_auto).isChecked = false
        press(1, R.id.btn_on_off_auto_off)
        press(1, R.id.btn_on_off_auto_on)
        press(2, R.id.btn_on_off_dancer_on)
        press(2, R.id.btn_on_off_dancer_off)
        // Plain lamps send on or off with "l@" and their index, auto lamps send a Light_set line,
        // and dancer lamps send dancer=index with power 1 or 0.
        assertEquals(listOf(
            "1234,on,l@3#",
            "1234,off,l@3#",
            "1234,Light_set,num=4,auto=1,power=on,timer=30,#",
            "1234,Light_set,num=4,auto=0,power=off,timer=30,#",
            "1234,Light_set,num=4,auto=0,power=on,timer=30,#",
            "1234,dancer=5,power=1,#",
            "1234,dancer=5,power=0,#"
        ), sent)

        // The colour icon stores the dancer's index "5" in SharedPrefs and then opens
        // ColorActivity.
        click(row(activity, 2), R.id.img_on_off_color)
        assertEquals("5", SharedPrefs(Zsl.app).dancerIndex)
        assertEquals(ColorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun replyFromTheStoredSimUpdatesEveryLightWithThatIndexAndTheOpenList() {
        val db = withLights(Triple("Lamp", "BUBBLE_LAMP", "3"), Triple("Spot", "HALOGEN", "4"))
        db.addLightingCategory("Yard", "YARD", "0")
        // A second category holds "Garden" with the same index 3 as "Lamp", to show that a reply
        // updates by index across categories.
        db.addLighting("Garden", "DANCER_LAMP", "2", "3", "2")
        val activity = open()
        // Sets index 3 to "1": both lights with that index change, "Spot" at index 4 keeps "2",
        // and the open row shows the on check.
        Zsl.reply(Zsl.SIM, "ZSL\nl@3=1\n")
        assertEquals(listOf("1", "2"), db.getLightingByCategory("1").map { it.status })
        assertEquals("1", db.getLightingByCategory("2")[0].status)
        val lamp = row(activity, 0)
        assertEquals(View.VISIBLE, lamp.findViewById<View>(R.id.img_on_check).visibility)
        assertEquals(View.INVISIBLE, lamp.findViewById<View>(R.id.img_off_check).visibility)

        // This sender is accepted as well: the reply sets index 4 to "0" and the second row shows
        // the off check.
        Zsl.reply("+989121234567", "ZSL\nl@4=0\n")
        assertEquals(listOf("1", "0"), db.getLightingByCategory("1").map { it.status })
        assertEquals(View.VISIBLE, row(activity, 1).findViewById<View>(R.id.img_off_check).visibility)
    }

    @Test
    fun aReplyAfterAConfigReplyIsReadOnItsOwn() {
        val db = withLights(Triple("Lamp", "BUBBLE_LAMP", "3"))
        val activity = open()
        // A fire configuration reply comes first; the lighting reply after it must still be
        // applied on its own.
        Zsl.reply(Zsl.SIM, "ZSL\nFire Confige\nactive=1\n")
        Zsl.reply(Zsl.SIM, "ZSL\nl@3=1\n")
        assertEquals("1", db.getLightingByCategory("1")[0].status)
        assertEquals(View.VISIBLE, row(activity, 0).findViewById<View>(R.id.img_on_check).visibility)
    }

    @Test
    fun replyFromAnotherNumberChangesNothing() {
        val db = withLights(Triple("Lamp", "BUBBLE_LAMP", "3"))
        val activity = open()
        // A sender other than the stored SIM leaves the status at "2" and the on check hidden.
        Zsl.reply("09350000000", "ZSL\nl@3=1\n")
        assertEquals("2", db.getLightingByCategory("1")[0].status)
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById<View>(R.id.img_on_check).visibility)
    }

    @Test
    fun pullToRefreshReloadsTheListAfterASecond() {
        val db = withLights(Triple("Lamp", "BUBBLE_LAMP", "3"))
        val activity = open()
        // Added after the screen opened, so only a reload can show it.
        db.addLighting("Spot", "HALOGEN", "1", "4", "2")
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh_lighting)
        // Setting isRefreshing does not call the refresh listener, so the test reads
        // SwipeRefreshLayout's private mListener field by reflection and calls it directly. This
        // depends on that field's name.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        refresh.isRefreshing = true
        (field.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Right after onRefresh the list still has one row. Only after the main looper is advanced
        // by one second does it reload to two rows and stop refreshing.
        assertEquals(1, recycler(activity).adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, recycler(activity).adapter!!.itemCount)
        assertEquals("Spot", row(activity, 1).findViewById<TextView>(R.id.txt_on_off_title).text.toString())
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun theScreenReadsTheLastLineSkipsShortLinesAndIgnoresAOneLineReply() {
        val db = withLights(Triple("Lamp", "BUBBLE_LAMP", "3"), Triple("Spot", "HALOGEN", "4"))
        open()
        DeviceScreenSteps.onlyTheScreenHearsReplies()
        // A one-line reply carries no status and must change nothing.
        Zsl.reply(Zsl.SIM, "ZSL")
        // Blank and one-character lines are skipped, and the last line "l@4=0" is applied even
        // though no newline ends it, giving "1" and "0".
        Zsl.reply(Zsl.SIM, "ZSL\nl@3=1\n\ns\nl@4=0")
        assertEquals(listOf("1", "0"), db.getLightingByCategory("1").map { it.status })
    }

    @Test
    fun asksForThePermissionAgainAfterADenialAndACancelledRequestChangesNothing() {
        val db = Zsl.configured(grant = false)
        db.addLightingCategory("Hall", "LIVING_ROOM", "30")
        db.addLighting("Lamp", "BUBBLE_LAMP", "1", "3", "2")
        val activity = open()
        // Zsl.asksAgainAfterADenial runs the tap that needs the permission. Afterwards, a result
        // with no permissions and no grants, as for a cancelled request, must show no toast.
        Zsl.asksAgainAfterADenial(activity) { click(row(activity, 0), R.id.btn_on_off_on) }
        ShadowToast.reset()
        activity.onRequestPermissionsResult(100, emptyArray(), IntArray(0))
        assertNull(Zsl.toast())
    }
}
