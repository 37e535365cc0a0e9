/*
 * Robolectric tests for ScenarioActivity: each test seeds the database through the Zsl helper,
 * opens the screen, clicks scenario cards, then reads back the last SMS and toast. A card sends
 * only with a stored SIM and a four-digit password. If either is missing, the click only shows a
 * toast.
 */
package ir.quaranor.zsl.activities

import android.view.View
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScenarioActivityTest {


    /**
     * Order matters: the card at index i sends scenario i+1, so card_exit expects
     * "1234,scenario,3,#".
     */
    private val cards = listOf(R.id.card_enter, R.id.card_guest, R.id.card_exit, R.id.card_night)

    private fun open() = Robolectric.buildActivity(ScenarioActivity::class.java).setup().get()

    @Test
    fun eachCardSendsItsScenario() {
        Zsl.configured()
        val screen = open()
        Zsl.assertSends(screen, cards.mapIndexed { i, id -> id to "1234,scenario,${i + 1},#" })
    }

    @Test
    fun incompleteSettingsOnlyShowTheToast() {
        val db = Zsl.start()
        val screen = open()
        // Two incomplete rows: no SIM with a four-digit password, then a SIM with the five-digit
        // "12345".
        for (settings in listOf("" to "1000", Zsl.SIM to "12345")) {
            db.setSimcard(settings.first)
            db.setPassword(settings.second)
            for (id in cards) {
                ShadowToast.reset()
                screen.findViewById<View>(id).performClick()
                assertEquals("تنظیمات سیستم کامل نشده است", Zsl.toast())
            }
        }
        assertNull(Zsl.sent())
    }

    @Test
    fun asksForThePermissionAgainAfterADenial() {
        Zsl.configured(grant = false)
        val screen = open()
        Zsl.asksAgainAfterADenial(screen) { screen.findViewById<View>(cards[0]).performClick() }
    }
}
