/*
 * Checks MainActivity under Robolectric: the rows seeded at first start, that each tile starts its
 * own screen, that the lighting and colour screens start with a stored category, and that the
 * update icon sends a status SMS only once settings are complete.
 */
package ir.quaranor.zsl.activities

import android.app.Activity
import android.content.Intent
import android.view.View
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.database.ZSLDBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartSeedsOneRowEachAndASecondStartAddsNone() {
        // After Zsl.start there is one settings row with password "1000", one theft row and one
        // fire row; setting MainActivity up again must add none.
        val db = Zsl.start()
        assertEquals(1, db.setting.size)
        assertEquals("1000", db.setting[0].password)
        assertEquals(1, db.getTheft().size)
        assertEquals(1, db.fire.size)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, db.setting.size)
        assertEquals(1, db.getTheft().size)
        assertEquals(1, db.fire.size)
    }

    @Test
    fun eachTileStartsItsScreen() {
        Zsl.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tiles = mapOf(
            R.id.img_setting to SettingActivity::class.java,
            R.id.cons_lighting to LightingCategoryActivity::class.java,
            R.id.cons_cooler to CoolerActivity::class.java,
            R.id.cons_plug to PlugActivity::class.java,
            R.id.cons_door to DoorActivity::class.java,
            R.id.cons_theft to TheftActivity::class.java,
            R.id.cons_fire to FireActivity::class.java,
            R.id.cons_sound to SoundActivity::class.java,
            R.id.cons_scenario to ScenarioActivity::class.java
        )
        // nextStartedActivity takes each started intent off the queue, so every tap is checked on
        // its own, and the final null shows that no tap started a second screen. Each screen is
        // also set up from its intent.
        for ((id, screen) in tiles) {
            main.findViewById<View>(id).performClick()
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            Robolectric.buildActivity(screen, started).setup()
        }
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun lightingAndColourScreensStartWithStoredRows() {
        val db: ZSLDBHelper = Zsl.start()
        db.addLightingCategory("Hall", "LIVING_ROOM", "0")
        val category = db.lightingCategory[0].id.toString()
        // Both screens read the "category" extra; the id comes from the stored row instead of
        // being assumed.
        val screens = listOf<Class<out Activity>>(LightingActivity::class.java, ColorActivity::class.java)
        for (screen in screens) {
            val intent = Intent(Zsl.app, screen).putExtra("category", category)
            Robolectric.buildActivity(screen, intent).setup()
        }
    }

    @Test
    fun updateSendsStatusRequestOnceSettingsAreComplete() {
        Zsl.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With only Zsl.start, the tap sends nothing and shows a toast.
        main.findViewById<View>(R.id.img_update).performClick()
        assertNull(Zsl.sent())
        assertEquals("تنظیمات سیستم کامل نشده است", Zsl.toast())

        val db = Zsl.configured()
        main.findViewById<View>(R.id.img_update).performClick()
        // Once configured, the body is the password followed by ",status#" and goes to Zsl.SIM,
        // and the setting table still holds one row.
        assertEquals("${Zsl.PASSWORD},status#", Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())
        assertEquals(1, db.setting.size)
    }

    @Test
    fun updateAsksForThePermissionAgainAfterADenial() {
        Zsl.configured(grant = false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Zsl.asksAgainAfterADenial(main) { main.findViewById<View>(R.id.img_update).performClick() }
    }
}
