/*
 * Drives LightingCategoryActivity under Robolectric. It covers adding categories through a dialog
 * with a name field and a room picker, editing and deleting them from each row's menu, opening
 * LightingActivity for a tapped row, and the permission request behind the update icon. Results
 * are read both from ZSLDBHelper and from each row's title and icon.
 */
package ir.quaranor.zsl.activities

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.models.LightingCategory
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

@RunWith(RobolectricTestRunner::class)
class LightingCategoryActivityTest {

    /**
     * Room type codes in picker order, each with the icon its row shows; picker value n selects
     * rooms[n - 1], so "LIVING_ROOM" is 7 and "BALCONY" is 8.
     */
    private val rooms = listOf(
        "KITCHEN1" to R.drawable.ic_kitchen_one, "KITCHEN2" to R.drawable.ic_kitchen,
        "PARKING" to R.drawable.ic_parking, "YARD" to R.drawable.ic_yard,
        "BEDROOM1" to R.drawable.ic_bedroom1, "BEDROOM2" to R.drawable.ic_bedroom,
        "LIVING_ROOM" to R.drawable.ic_living_room, "BALCONY" to R.drawable.ic_balcony,
        "STAIRS" to R.drawable.ic_stair
    )

    private fun screen() = Robolectric.buildActivity(LightingCategoryActivity::class.java).setup().get()

    private fun recycler(activity: Activity) = activity.findViewById<RecyclerView>(R.id.recycler_lighting)

    private fun row(activity: Activity, position: Int) = DeviceScreenSteps.row(activity, R.id.recycler_lighting, position)

    /**
     * Every category row uses the same menu icon, so only the chosen menu item differs.
     */
    private fun pickFromMenu(row: View, item: Int) = DeviceScreenSteps.menu(row.findViewById(R.id.img_lighting_category_menu), item)

    /**
     * The resource id that the row's icon drawable was created from.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<ImageView>(R.id.img_lighting_category).drawable).createdFromResId

    private fun title(row: View) = row.findViewById<TextView>(R.id.txt_lighting_category_title).text.toString()

    @Test
    fun addStoresEachRoomsTypeCodeWithTimerZeroAndListsItWithTheRoomsIcon() {
        val db = Zsl.configured()
        val activity = screen()
        // Nine adds, one per picker value; each stored category gets id n + 1, the picked room
        // code and timer "0".
        for ((n, room) in rooms.withIndex()) {
            activity.findViewById<View>(R.id.img_add).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.etxt_category).setText("Room ${n + 1}")
            dialog.findViewById<NumberPicker>(R.id.picker).value = n + 1
            dialog.findViewById<View>(R.id.btn_accept).performClick()
            assertFalse(dialog.isShowing)
            assertEquals(LightingCategory(n + 1, "Room ${n + 1}", room.first, "0"), db.lightingCategory[n])
        }
        for ((n, room) in rooms.withIndex()) {
            assertEquals("Room ${n + 1}", title(row(activity, n)))
            assertEquals(room.second, icon(row(activity, n)))
        }
    }

    @Test
    fun addNeedsCompleteSettingsAndANameThenKeepsTheDialog() {
        // Started but not configured, so tapping add must open no dialog.
        val db = Zsl.start()
        val activity = screen()
        activity.findViewById<View>(R.id.img_add).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("ابتدا تنظیمات را کامل کنید", Zsl.toast())

        db.setSimcard(Zsl.SIM)
        // A SIM with a password other than Zsl.PASSWORD still opens no dialog; the matching
        // password does.
        db.setPassword("123")
        activity.findViewById<View>(R.id.img_add).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        db.setPassword(Zsl.PASSWORD)
        activity.findViewById<View>(R.id.img_add).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // An empty name keeps the dialog open and stores nothing.
        dialog.findViewById<View>(R.id.btn_accept).performClick()
        assertTrue(dialog.isShowing)
        assertEquals("ابتدا نام دسته بندی را وارد کنید", Zsl.toast())
        assertTrue(db.lightingCategory.isEmpty())
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(db.lightingCategory.isEmpty())
    }

    @Test
    fun rowMenuEditsNameAndRoomAndDeleteAsksThenRemovesTheCategoryAndItsLights() {
        val db = Zsl.configured()
        db.addLightingCategory("Hall", "LIVING_ROOM", "30")
        db.addLightingCategory("Yard", "YARD", "0")
        db.addLighting("Lamp", "BUBBLE_LAMP", "1", "3", "2")
        db.addLighting("Spot", "HALOGEN", "2", "4", "2")
        val activity = screen()

        pickFromMenu(row(activity, 0), R.id.menu_edit)
        var dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.etxt_category)
        val picker = dialog.findViewById<NumberPicker>(R.id.picker)
        assertEquals("Hall", name.text.toString())
        // "Hall" was stored as "LIVING_ROOM", so the picker opens on 7.
        assertEquals(7, picker.value)
        name.setText("Salon")
        picker.value = 8
        dialog.findViewById<View>(R.id.btn_accept).performClick()
        assertFalse(dialog.isShowing)
        // The edit changes the name and the room but keeps the timer "30".
        assertEquals(LightingCategory(1, "Salon", "BALCONY", "30"), db.getLightingCategoryById("1")[0])
        assertEquals("Salon", title(row(activity, 0)))
        assertEquals(R.drawable.ic_balcony, icon(row(activity, 0)))

        pickFromMenu(row(activity, 0), R.id.menu_delete)
        dialog = ShadowDialog.getLatestDialog()
        assertEquals("آیا از حذف Salon اطمینان دارید؟",
            dialog.findViewById<TextView>(R.id.txt_description).text.toString())
        // Cancelling the delete leaves both categories in place.
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        assertEquals(2, db.lightingCategory.size)

        pickFromMenu(row(activity, 0), R.id.menu_delete)
        // Accepting deletes "Hall" and its light "Lamp" in category 1, while "Spot" in category 2
        // stays and the list shrinks to "Yard".
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_accept).performClick()
        assertEquals(listOf("Yard"), db.lightingCategory.map { it.title })
        assertTrue(db.getLightingByCategory("1").isEmpty())
        assertEquals(listOf("Spot"), db.getLightingByCategory("2").map { it.title })
        assertEquals(1, recycler(activity).adapter!!.itemCount)
        assertEquals("Yard", title(row(activity, 0)))
    }

    @Test
    fun tappingARowOpensLightingActivityForThatCategory() {
        val db = Zsl.configured()
        db.addLightingCategory("Hall", "LIVING_ROOM", "0")
        db.addLightingCategory("Stairs", "STAIRS", "0")
        val activity = screen()
        // Row 1 is the second category, so the started intent carries its id "2" as the "category"
        // extra.
        row(activity, 1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LightingActivity::class.java.name, started.component!!.className)
        assertEquals("2", started.getStringExtra("category"))
    }

    @Test
    fun asksForThePermissionAgainAfterADenial() {
        Zsl.configured(grant = false)
        val activity = screen()
        // The update icon is the action that needs the permission on this screen.
        Zsl.asksAgainAfterADenial(activity) { activity.findViewById<View>(R.id.img_update).performClick() }
    }
}
