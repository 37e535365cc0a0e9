/*
 * Robolectric tests for SettingActivity, which stores the SIM number, system name, password and
 * eight phone slots and sends matching SMS commands. Each test seeds the database through the Zsl
 * helper, opens the screen and types or clicks. It then checks the first settings row, the shown
 * texts, the last toast and the last SMS with its recipient. Reply tests feed incoming SMS through
 * Zsl.reply and check that only the stored SIM updates the antenna, fire and alarm rows.
 */
package ir.quaranor.zsl.activities

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import ir.quaranor.zsl.R
import ir.quaranor.zsl.Zsl
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.Fire
import ir.quaranor.zsl.models.Theft
import ir.quaranor.zsl.utils.SmsReceiver
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * These toasts are asserted in several tests: sentOk follows an accepted send, and incomplete
     * follows a send refused for a missing SIM or a password that is not four characters long.
     */
    private val sentOk = "درخواست شما با موفقیت ارسال شد"
    private val incomplete = "تنظیمات سیستم کامل نشده است"


    /**
     * setup() drives the activity through create, start and resume, so the fields are already
     * filled from the database when a test reads them.
     */
    private fun open(): SettingActivity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private fun SettingActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun SettingActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun SettingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Every command goes to the stored SIM, so each expected body is checked together with Zsl.SIM
     * as its recipient.
     */
    private fun sent(text: String) {
        assertEquals(text, Zsl.sent())
        assertEquals(Zsl.SIM, Zsl.sentTo())
    }

    /**
     * Index i is slot i+1: it pairs with the telN command, the phoneN column read by stored() and
     * the toast order in the wrong-number test.
     */
    private val phoneFields = listOf(
        R.id.etxt_set_phone1, R.id.etxt_set_phone2, R.id.etxt_set_phone3, R.id.etxt_set_phone4,
        R.id.etxt_set_phone5, R.id.etxt_set_phone6, R.id.etxt_set_phone7, R.id.etxt_set_phone8
    )

    /**
     * Lists the phones in the same order as phoneFields, so the two lists compare slot by slot.
     */
    private fun stored(db: ZSLDBHelper) = db.setting[0].let {
        listOf(it.phone1, it.phone2, it.phone3, it.phone4, it.phone5, it.phone6, it.phone7, it.phone8)
    }

    /** Leaves the screen's own receiver as the only one hearing replies (SmsReceiver is in the manifest too). */
    private fun onlyScreenHears() = shadowOf(Zsl.app).registeredReceivers.map { it.broadcastReceiver }
        .filterIsInstance<SmsReceiver>().forEach { Zsl.app.unregisterReceiver(it) }

    @Test
    fun simNumberIsStoredShownAndConfirmed() {
        val db = Zsl.start()
        val screen = open()
        screen.type(R.id.etxt_phone, "09351112233")
        screen.click(R.id.btn_phone)
        assertEquals("09351112233", db.setting[0].simcard)
        assertEquals("09351112233", screen.text(R.id.txt_phone))
        assertEquals("سیم کارت با موفقیت تغییر یافت", Zsl.toast())
    }

    /**
     * The refused cases are ten and twelve characters, a first digit other than 0, a second digit
     * other than 9, a lone 0 and an empty field; bad is the assertion message, so a failure names
     * its case.
     */
    @Test
    fun simNumberOtherThanElevenCharactersFrom09IsRefused() {
        val db = Zsl.start()
        val screen = open()
        for (bad in listOf("0935111223", "093511122334", "08351112233", "19351112233", "0", "")) {
            // The reset means Zsl.toast() can only return the toast of this click.
            ShadowToast.reset()
            screen.type(R.id.etxt_phone, bad)
            screen.click(R.id.btn_phone)
            assertEquals(bad, "شماره سیم کارت صحیح وارد نشده است", Zsl.toast())
            assertEquals(bad, "", db.setting[0].simcard)
            assertEquals(bad, "", screen.text(R.id.txt_phone))
        }
    }

    @Test
    fun systemNameIsStoredShownAndSent() {
        val db = Zsl.configured()
        val screen = open()
        screen.type(R.id.etxt_name, "Villa")
        screen.click(R.id.btn_name)
        assertEquals("Villa", db.setting[0].name)
        assertEquals("Villa", screen.text(R.id.txt_name))
        assertEquals("نام سیستم شما با موفقیت تغییر یافت", Zsl.toast())
        // The body is the stored password 1234 from Zsl.configured(), then newn, then the name and
        // #.
        screen.click(R.id.btn_send_name)
        sent("1234,newn,Villa#")
        assertEquals(sentOk, Zsl.toast())
    }

    @Test
    fun nameIsNotSentBeforeOneIsStored() {
        Zsl.configured()
        open().click(R.id.btn_send_name)
        assertNull(Zsl.sent())
        assertEquals("ابتدا نام سیستم را ذخیره نمایید", Zsl.toast())
    }

    @Test
    fun newPasswordKeepsTheOldOneAndIsSentWithIt() {
        val db = Zsl.configured()
        val screen = open()
        // Saving 5678 moves 1234 into lastPassword, yet the send still uses the old 1234 as its
        // prefix and carries the new password as the argument.
        screen.type(R.id.etxt_password, "5678")
        screen.click(R.id.btn_password)
        assertEquals("1234", db.setting[0].lastPassword)
        assertEquals("5678", db.setting[0].password)
        assertEquals("5678", screen.text(R.id.txt_password))
        assertEquals("رمز سیستم شما با موفقیت تغییر یافت", Zsl.toast())
        screen.click(R.id.btn_send_password)
        sent("1234,newp,5678#")
    }

    @Test
    fun passwordOfAnotherLengthOnlyShowsItsToast() {
        val db = Zsl.configured()
        val screen = open()
        for (bad in listOf("123", "12345", "")) {
            ShadowToast.reset()
            screen.type(R.id.etxt_password, bad)
            screen.click(R.id.btn_password)
            assertEquals(bad, "رمز سیستم باید 4 رقمی باشد", Zsl.toast())
            // A refused length leaves both columns as Zsl.configured() set them, lastPassword 1000
            // and password 1234, so nothing shifts.
            assertEquals("1000", db.setting[0].lastPassword)
            assertEquals("1234", db.setting[0].password)
        }
        assertNull(Zsl.sent())
    }

    @Test
    fun eachPhoneNumberIsSentInItsSlotAndStored() {
        val db = Zsl.configured()
        val screen = open()
        // Only the last send of a click can be read back: filling one more slot per click makes it the last one.
        for ((i, field) in phoneFields.withIndex()) {
            // For i = 0 this is 09120000001, eleven characters starting with 09, sent as
            // 1234,tel1,09120000001#.
            val number = "0912000000${i + 1}"
            screen.type(field, number)
            screen.click(R.id.btn_set_phone)
            sent("1234,tel${i + 1},$number#")
            assertEquals(sentOk, Zsl.toast())
        }
        assertEquals((1..8).map { "0912000000$it" }, stored(db))
        assertEquals(stored(db), phoneFields.map { screen.text(it) })

        // btn_device_phone sends tels with an empty argument, prefixed by the password like the
        // other commands.
        screen.click(R.id.btn_device_phone)
        sent("1234,tels,#")
    }

    @Test
    fun wrongPhoneNumbersGetTheirOwnToastAndAreNotStoredAnd125IsTaken() {
        val db = Zsl.configured()
        db.setPhone1("09120000001")
        val screen = open()
        // One wrong value per slot, index i into slot i+1: ten or twelve digits, a wrong first or
        // second digit, three or four digits other than 125, an empty field and a lone 0.
        val wrong = listOf("0912000000", "08120000002", "126", "091200000044", "", "1250", "19120000007", "0")
        for ((i, number) in wrong.withIndex()) screen.type(phoneFields[i], number)
        screen.click(R.id.btn_set_phone)
        // Wrong slots block the whole click: nothing is sent, each slot's own toast has been
        // shown, and phone1 keeps the value set before opening.
        assertNull(Zsl.sent())
        for (name in listOf("اول", "دوم", "سوم", "چهارم", "پنجم", "ششم", "هفتم", "هشتم"))
            assertTrue(name, ShadowToast.showedToast("شماره تلفن $name صحیح وارد نشده است"))
        assertEquals(listOf("09120000001", "", "", "", "", "", "", ""), stored(db))
        // After the refusal the fields show the stored values again, not the typed text.
        assertEquals(stored(db), phoneFields.map { screen.text(it) })

        // 125 passes even though it is neither eleven characters long nor starts with 09, and only
        // slot 8 is sent and stored.
        screen.type(R.id.etxt_set_phone8, "125")
        screen.click(R.id.btn_set_phone)
        sent("1234,tel8,125#")
        assertEquals("125", db.setting[0].phone8)
    }

    @Test
    fun doorAndPowerDialogsStartFromStoredFlagsAndSendBoth() {
        val db = Zsl.configured()
        // Door status and power SMS are 1 while the other two flags keep 0, so each dialog must
        // open with one switch on and one off.
        db.setDoorStatus("1")
        db.setPowerSms("1")
        val screen = open()

        screen.click(R.id.card_door)
        var dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<SwitchCompat>(R.id.switch_door).isChecked)
        assertFalse(dialog.findViewById<SwitchCompat>(R.id.switch_sms).isChecked)
        dialog.findViewById<View>(R.id.btn_accept).performClick()
        // Switch states become 1 or 0 in order: door on and SMS off give remote=1,sms=0, and both
        // values are written back to the row.
        sent("1234,door_set,remote=1,sms=0,#")
        assertEquals("1" to "0", db.setting[0].doorStatus to db.setting[0].doorSms)
        assertFalse(dialog.isShowing)

        screen.click(R.id.card_power)
        dialog = ShadowDialog.getLatestDialog()
        assertFalse(dialog.findViewById<SwitchCompat>(R.id.switch_power).isChecked)
        assertTrue(dialog.findViewById<SwitchCompat>(R.id.switch_sms).isChecked)
        dialog.findViewById<View>(R.id.btn_accept).performClick()
        sent("1234,power_set,active=0,sms=1,#")
        assertEquals("0" to "1", db.setting[0].powerStatus to db.setting[0].powerSms)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancelClosesTheDialogsAndSendsNothing() {
        val db = Zsl.configured()
        // The row is read before opening; after both cancels it must still equal the row read
        // again, so neither dialog wrote anything.
        val before = db.setting[0]
        val screen = open()
        for (card in listOf(R.id.card_door, R.id.card_power)) {
            screen.click(card)
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(R.id.btn_cancel).performClick()
            assertFalse(dialog.isShowing)
        }
        assertNull(Zsl.sent())
        assertEquals(before, db.setting[0])
    }

    @Test
    fun updateAndAntennaSendTheirRequests() {
        Zsl.configured()
        val screen = open()
        screen.click(R.id.btn_update)
        sent("1234,status#")
        screen.click(R.id.btn_antenna)
        sent("1234,ant,#")
    }

    @Test
    fun incompleteSettingsSendNothing() {
        val db = Zsl.start()
        // Zsl.start() leaves no SIM stored; with a four-digit password, the missing SIM is the
        // only gap in the first pass.
        db.setPassword("1234")
        var screen = open()
        // No SIM stored, then a SIM but a password of another length.
        for (step in 0..1) {
            for (button in listOf(R.id.btn_update, R.id.btn_antenna, R.id.card_door, R.id.card_power)) {
                ShadowToast.reset()
                screen.click(button)
                assertEquals(incomplete, Zsl.toast())
            }
            // Saving a phone slot also needs complete settings but shows its own toast, and the
            // slot stays empty.
            screen.type(R.id.etxt_set_phone1, "09120000001")
            screen.click(R.id.btn_set_phone)
            assertEquals("ابتدا تنظیمات را کامل کنید", Zsl.toast())
            assertEquals("", db.setting[0].phone1)
            db.setSimcard(Zsl.SIM)
            db.setPassword("123")
        }
        assertNull(Zsl.sent())
        // The door and power cards open no dialog while the settings are incomplete.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun openingFillsFieldsAndASignalReplyFromTheSimIsShown() {
        val db = Zsl.configured()
        db.setName("Villa")
        db.setPhone3("09120000003")
        db.setAntenna("40")
        val screen = open()
        assertEquals(Zsl.SIM, screen.text(R.id.txt_phone))
        assertEquals("1234", screen.text(R.id.txt_password))
        assertEquals("Villa", screen.text(R.id.txt_name))
        assertEquals("09120000003", screen.text(R.id.etxt_set_phone3))
        // The stored antenna value is shown in parentheses and makes the status text visible; the
        // default 0 leaves it gone, as repliesFromAnotherNumberChangeNothing expects.
        assertEquals("(40)", screen.text(R.id.txt_antenna_status))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.txt_antenna_status).visibility)

        // The manifest SmsReceiver is removed first, so any change below comes from the screen's
        // own receiver.
        onlyScreenHears()
        // The Power Signal value is kept without its %, so 72% stores 72 and shows (72).
        Zsl.reply(Zsl.SIM, "ZSL\nPower Signal=72%")
        assertEquals("72", db.setting[0].antenna)
        assertEquals("(72)", screen.text(R.id.txt_antenna_status))
        // +989121234567 is accepted like Zsl.SIM, while +989129999999 is refused in
        // repliesFromAnotherNumberChangeNothing.
        Zsl.reply("+989121234567", "ZSL\nPower Signal=55%")
        assertEquals("55", db.setting[0].antenna)
        assertEquals("(55)", screen.text(R.id.txt_antenna_status))
    }

    @Test
    fun fireAndSecureRepliesUpdateTheirRowsKeyByKey() {
        val db = Zsl.configured()
        open()
        onlyScreenHears()
        // The first line is a title; each key=value line after the Confige line fills one column,
        // giving a Fire row with id 1 and timer 30.
        Zsl.reply(Zsl.SIM, "ZSL\nFire Confige\nactive=1\nsms=1\nalarm=1\nlight=1\nvalve=1\ntimer=30\n")
        assertEquals(Fire(1, "1", "1", "1", "1", "1", "30"), db.fire[0])
        // rem_status fills the sixth value of Theft, which defaults to 2, as
        // repliesFromAnotherNumberChangeNothing shows.
        Zsl.reply("+989121234567", "ZSL\nSecure Confige\nactive=1\nactive2=1\nsms=1\nalarm=1\nlight=1\nrem_status=1\ntimer=45\n")
        assertEquals(Theft(1, "1", "1", "1", "1", "1", "1", "45"), db.getTheft()[0])
    }

    @Test
    fun repliesFromAnotherNumberChangeNothing() {
        val db = Zsl.configured()
        val screen = open()
        // The same unknown number in local and +98 form; neither may change the rows or the
        // screen.
        for (from in listOf("09129999999", "+989129999999")) {
            Zsl.reply(from, "ZSL\nPower Signal=72%")
            Zsl.reply(from, "ZSL\nFire Confige\nactive=1\nsms=1\n")
            Zsl.reply(from, "ZSL\nSecure Confige\nactive=1\nsms=1\n")
        }
        assertEquals("0", db.setting[0].antenna)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.txt_antenna_status).visibility)
        assertEquals(Fire(1, "0", "0", "0", "0", "0", "0"), db.fire[0])
        // Defaults after Zsl.configured(): antenna 0, all fire columns 0, and every alarm column 0
        // except the remote state, which is 2.
        assertEquals(Theft(1, "0", "0", "0", "0", "0", "2", "0"), db.getTheft()[0])
    }

    @Test
    fun sendingWithoutPermissionAsksForItAndSendsNothing() {
        Zsl.configured(grant = false)
        val screen = open()
        screen.click(R.id.btn_update)
        assertNull(Zsl.sent())
        // The click sends nothing and instead requests SEND_SMS and RECEIVE_SMS together under
        // request code 100.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(100, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), request.requestedPermissions)

        ShadowToast.reset()
        // A denial shows no toast; a grant shows Permission Granted but does not replay the
        // blocked click, so nothing is sent.
        screen.onRequestPermissionsResult(100, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertNull(Zsl.toast())
        screen.onRequestPermissionsResult(100, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("Permission Granted", Zsl.toast())
        assertNull(Zsl.sent())
        Zsl.asksAgainAfterADenial(screen) { screen.click(R.id.btn_update) }
    }
}
