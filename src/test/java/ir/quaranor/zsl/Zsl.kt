package ir.quaranor.zsl

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import ir.quaranor.zsl.activities.MainActivity
import ir.quaranor.zsl.database.ZSLDBHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Shared steps of the tests: the app's own start, the SMS that went out, and replies coming in. */
object Zsl {
    const val SIM = "09121234567"
    const val PASSWORD = "1234"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts MainActivity, which seeds the setting, alarm and fire rows; returns the database. */
    fun start(grant: Boolean = true): ZSLDBHelper {
        // The shadow SmsManager keeps the last SMS from one test to the next.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        return ZSLDBHelper(app)
    }

    /** start(), then completes the settings with a SIM number and a password. */
    fun configured(grant: Boolean = true): ZSLDBHelper {
        val db = start(grant)
        db.setSimcard(SIM)
        db.setPassword(PASSWORD)
        return db
    }

    /** Text of the last SMS the app sent, or null. */
    fun sent(): String? = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.text

    fun sentTo(): String? = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.destinationAddress

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Taps each view of [taps] on [screen] in turn and checks that it sent its text to the SIM. */
    fun assertSends(screen: Activity, taps: List<Pair<Int, String>>) {
        for ((id, text) in taps) {
            screen.findViewById<View>(id).performClick()
            assertEquals(text, sent())
            assertEquals(SIM, sentTo())
        }
    }

    /** With SEND_SMS denied once, [tap] on [screen] shows the reason, asks again and sends nothing. */
    fun asksAgainAfterADenial(screen: Activity, tap: () -> Unit) {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS, true)
        val before = shadowOf(screen).lastRequestedPermission
        tap()
        assertEquals("You need to grant SEND SMS permission to send sms", toast())
        val request = shadowOf(screen).lastRequestedPermission
        assertNotSame(before, request)
        // A fragment's request carries its own code in the low 16 bits.
        assertEquals(100, request.requestCode and 0xffff)
        assertEquals(Manifest.permission.SEND_SMS, request.requestedPermissions[0])
        assertNull(sent())
    }

    /** Delivers an SMS_RECEIVED broadcast from [from] carrying [body], as the phone would. */
    fun reply(from: String, body: String) {
        val pdus = body.chunked(70).map { pdu(from, it) }.toTypedArray<Any>()
        app.sendBroadcast(
            Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp")
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A GSM SMS-DELIVER PDU with no SMSC and a UCS-2 body. */
    private fun pdu(from: String, body: String): ByteArray {
        val digits = from.removePrefix("+")
        val padded = if (digits.length % 2 == 1) digits + "F" else digits
        val address = padded.chunked(2).map { ("" + it[1] + it[0]).toInt(16).toByte() }
        val text = body.toByteArray(Charsets.UTF_16BE)
        return byteArrayOf(0, 0x04, digits.length.toByte(), (if (from.startsWith("+")) 0x91 else 0x81).toByte()) +
            address.toByteArray() + byteArrayOf(0, 0x08) + ByteArray(7) + byteArrayOf(text.size.toByte()) + text
    }
}
