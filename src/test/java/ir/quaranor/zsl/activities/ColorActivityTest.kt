/*
 * Robolectric tests of the colour screen: each test builds a configured app, opens ColorActivity,
 * picks the palette, colour-list or effects tab in the bottom navigation, drives that tab's
 * widgets and reads the SMS that the shadow SmsManager last recorded. Views are laid out at fixed
 * sizes first, because touch mapping and RecyclerView rows need a measured view. The tests cover
 * which fragment each tab shows, also after a recreation, the exact command text with dancer 6 and
 * its density, the toast when nothing is picked, and the repeated permission request after a
 * denial.
 */
package ir.quaranor.zsl.activities

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.fragments.ColorPickerFragment
import ir.quaranor.zsl.fragments.DancerPickerFragment
import ir.quaranor.zsl.fragments.PaletteFragment
import ir.quaranor.zsl.utils.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.defaults.colorpicker.ColorPickerView

@RunWith(RobolectricTestRunner::class)
class ColorActivityTest {


    /** A configured app with dancer 6 stored, on the colour screen; [tab] is picked in the bottom navigation. */
    private fun screen(tab: Int? = null, grant: Boolean = true): View {
        // configured() also clears the last sent SMS, so a later null from Zsl.sent() means this
        // screen sent nothing.
        Zsl.configured(grant)
        // Stored before the activity starts, so every command below carries dancer=6.
        SharedPrefs(Zsl.app).dancerIndex = "6"
        val activity = Robolectric.buildActivity(ColorActivity::class.java).setup().get()
        if (tab != null) activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
        // Drains the main looper so that the fragment transaction queued by the tab switch is
        // committed before the container is read.
        shadowOf(Looper.getMainLooper()).idle()
        // requireView throws if the fragment has no view yet; the idle above rules that out.
        return shown(activity).requireView()
    }

    /**
     * The non-null assertion fails the test when the container holds no fragment.
     */
    private fun shown(activity: androidx.fragment.app.FragmentActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    private fun sized(view: View, width: Int, height: Int) {
        // EXACTLY specs force the given size whatever the layout params say, and layout then
        // places the view at the origin, so touch coordinates and RecyclerView children are real.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    @Test
    fun bottomNavigationShowsPaletteColourListOrEffectsAlsoAfterARecreation() {
        Zsl.configured()
        val controller = Robolectric.buildActivity(ColorActivity::class.java).setup()
        val activity = controller.get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        shadowOf(Looper.getMainLooper()).idle()
        // The palette is the tab shown on a fresh start.
        assertTrue(shown(activity) is PaletteFragment)
        val tabs = listOf(R.id.nav_color_picker to ColorPickerFragment::class.java,
            R.id.nav_dancer to DancerPickerFragment::class.java, R.id.nav_palette to PaletteFragment::class.java)
        for ((tab, fragment) in tabs) {
            navigation.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(fragment, shown(activity).javaClass)
        }
        navigation.selectedItemId = R.id.nav_dancer
        shadowOf(Looper.getMainLooper()).idle()
        // recreate() destroys the activity and rebuilds it from saved state, and both the selected
        // item and the fragment shown must come back as the effects tab.
        val recreated = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.nav_dancer, recreated.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertEquals(DancerPickerFragment::class.java, shown(recreated).javaClass)
    }

    @Test
    fun paletteSendsThePickedColourWithTheDensityBar() {
        val view = screen()
        // Before any touch no colour is picked, so the tap only shows a toast and no SMS goes out.
        view.findViewById<View>(R.id.btn_color).performClick()
        assertNull(Zsl.sent())
        assertEquals("ابتدا یک رنگ را انتخاب کنید", Zsl.toast())

        val picker = view.findViewById<ColorPickerView>(R.id.color_picker)
        sized(picker, 200, 200)
        // Left edge on the middle line: hue 180 at full saturation, cyan.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 100f, 0))
        // Progress 57 is expected to go out as density=5.
        view.findViewById<SeekBar>(R.id.seekbar).progress = 57
        view.findViewById<View>(R.id.btn_color).performClick()
        // The picked cyan goes out as the three values 0,255,255.
        assertEquals("1234,dancer=6,mode=client,0,255,255,density=5,#", Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())
    }

    @Test
    fun colourListSendsTheTappedColoursNumberOnlyAfterATap() {
        val view = screen(R.id.nav_color_picker)
        view.findViewById<View>(R.id.btn_color).performClick()
        assertNull(Zsl.sent())
        assertEquals("ابتدا یک رنگ را انتخاب کنید", Zsl.toast())

        val recycler = view.findViewById<RecyclerView>(R.id.recycler_color)
        // A height of 5000 is tall enough for all 13 rows to be bound, so position 8 has a view
        // holder.
        sized(recycler, 1000, 5000)
        assertEquals(13, recycler.adapter!!.itemCount)
        // Position 8 is the ninth row, and the command carries it as sel=9.
        recycler.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        // Progress 30 gives density=3 in the command and a preview alpha of 0.3 below.
        view.findViewById<SeekBar>(R.id.seekbar).progress = 30
        view.findViewById<View>(R.id.btn_color).performClick()
        assertEquals("1234,dancer=6,mode=table,sel=9,density=3,#", Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())

        // The preview is the root's own view_color; each row's swatch keeps its colour.
        val root = view as ViewGroup
        // single() keeps only the root's direct child, because each row also holds a view with the
        // id view_color and findViewById could return one of those.
        val preview = (0 until root.childCount).map { root.getChildAt(it) }.single { it.id == R.id.view_color }
        assertEquals(listOf(0xFFFF0000.toInt(), 0.3f), listOf((preview.background as ColorDrawable).color, preview.alpha))
        // Laid out again so that the rows are bound after the tap and the send.
        sized(recycler, 1000, 5000)
        val swatch = { row: Int -> recycler.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.view_color) }
        // Row 0 keeps black at full alpha: the density changes only the preview.
        assertEquals(listOf(0xFF000000.toInt(), 1f), listOf((swatch(0).background as ColorDrawable).color, swatch(0).alpha))
        assertEquals(0xFFFF0000.toInt(), (swatch(8).background as ColorDrawable).color)
    }

    @Test
    fun effectsSendThePickersValue() {
        val view = screen(R.id.nav_dancer)
        // The effects tab needs no row tap, so picker value 17 is sent as sel=17 with no density
        // field.
        view.findViewById<NumberPicker>(R.id.picker).value = 17
        view.findViewById<View>(R.id.btn_dancer).performClick()
        assertEquals("1234,dancer=6,mode=effect,sel=17,#", Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())
    }

    @Test
    fun eachTabAsksForThePermissionAgainAfterADenial() {
        val palette = screen(grant = false)
        val picker = palette.findViewById<ColorPickerView>(R.id.color_picker)
        sized(picker, 200, 200)
        // A colour is picked first, so the button reaches the permission check instead of the
        // pick-a-colour toast.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 100f, 0))
        // The fragment's view context is the hosting activity, and its shadow records the
        // permission request.
        Zsl.asksAgainAfterADenial(palette.context as Activity) { palette.findViewById<View>(R.id.btn_color).performClick() }

        val list = screen(R.id.nav_color_picker, grant = false)
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_color)
        sized(recycler, 1000, 5000)
        // Same for the list tab: a row must be tapped before a send is attempted.
        recycler.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        Zsl.asksAgainAfterADenial(list.context as Activity) { list.findViewById<View>(R.id.btn_color).performClick() }

        val effects = screen(R.id.nav_dancer, grant = false)
        Zsl.asksAgainAfterADenial(effects.context as Activity) { effects.findViewById<View>(R.id.btn_dancer).performClick() }
    }
}
