/*
 * Turns taps on a screen of scenario cards into SMS commands sent to the number stored in the
 * first settings row. Each card and the update icon check that the stored number has 11 characters
 * and the password has 4. If both pass, the handler builds a comma-separated text that starts with
 * the password and hands it to sendSms; otherwise it shows a warning toast. On Android M and
 * later, sendSms asks for SMS permission at run time, and onRequestPermissionsResult only reports
 * a grant, so a command stopped by the permission prompt is sent only when the user taps again.
 */
package ir.quaranor.zsl.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.database.ZSLDBHelper

class ScenarioActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached, so every click handler and sendSms can
     * read the settings through it.
     */
    private lateinit var dbHelper: ZSLDBHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scenario)

        dbHelper = ZSLDBHelper(this)

        /*
        update
         */
        findViewById<ImageView>(R.id.img_update).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Every handler repeats this guard: the number must be exactly 11 characters and
                // the password exactly 4, so an empty or shorter value fails and no SMS is
                // attempted.
                if (dbHelper.setting[0].simcard.length == 11
                    && dbHelper.setting[0].password.length == 4
                ) {
                    // With password 1234 the update icon sends "1234,status#", with no comma
                    // before the hash.
                    sendSms(
                        this@ScenarioActivity,
                        "${dbHelper.setting[0].password},status#"
                    )
                } else {
                    Toast.makeText(
                        this@ScenarioActivity,
                        "تنظیمات سیستم کامل نشده است",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

        /*
        enter
         */
        findViewById<CardView>(R.id.card_enter).setOnClickListener {
            if (dbHelper.setting[0].simcard.length == 11
                && dbHelper.setting[0].password.length == 4
            ) {
                // The scenario cards differ only in the digit: enter sends 1, guest 2, exit 3 and
                // night 4, so password 1234 here gives "1234,scenario,1,#".
                sendSms(
                    this@ScenarioActivity,
                    "${dbHelper.setting[0].password},scenario,1,#"
                )
            } else {
                Toast.makeText(
                    this@ScenarioActivity,
                    "تنظیمات سیستم کامل نشده است",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /*
        guest
         */
        findViewById<CardView>(R.id.card_guest).setOnClickListener {
            if (dbHelper.setting[0].simcard.length == 11
                && dbHelper.setting[0].password.length == 4
            ) {
                sendSms(
                    this@ScenarioActivity,
                    "${dbHelper.setting[0].password},scenario,2,#"
                )
            } else {
                Toast.makeText(
                    this@ScenarioActivity,
                    "تنظیمات سیستم کامل نشده است",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /*
        night
         */
        findViewById<CardView>(R.id.card_night).setOnClickListener {
            if (dbHelper.setting[0].simcard.length == 11
                && dbHelper.setting[0].password.length == 4
            ) {
                // Night uses 4 and exit uses 3, so the digits do not follow the order in which the
                // cards are wired up here.
                sendSms(
                    this@ScenarioActivity,
                    "${dbHelper.setting[0].password},scenario,4,#"
                )
            } else {
                Toast.makeText(
                    this@ScenarioActivity,
                    "تنظیمات سیستم کامل نشده است",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /*
        exit
         */
        findViewById<CardView>(R.id.card_exit).setOnClickListener {
            if (dbHelper.setting[0].simcard.length == 11
                && dbHelper.setting[0].password.length == 4
            ) {
                sendSms(
                    this@ScenarioActivity,
                    "${dbHelper.setting[0].password},scenario,3,#"
                )
            } else {
                Toast.makeText(
                    this@ScenarioActivity,
                    "تنظیمات سیستم کامل نشده است",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        /*
        back
         */
        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens MainActivity with a plain intent; this activity is not finished here.
                startActivity(Intent(this@ScenarioActivity, MainActivity::class.java))
            }
        })
    }

    /**
     * Sends message to the stored number right away below M or when SEND_SMS is already granted;
     * otherwise it only raises the permission request, and nothing is sent on this call.
     */
    private fun sendSms(context: Context, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // runtime permission for newer devices
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                // If the user has denied before, a hint is shown before the permission dialog is
                // raised again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    Toast.makeText(
                        context,
                        "You need to grant SEND SMS permission to send sms",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Requests SEND_SMS and RECEIVE_SMS together under code 100, the code that
                // onRequestPermissionsResult matches.
                requestPermissions(
                    arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS),
                    100
                )
            } else {
                val smsManager = SmsManager.getDefault()
                // The sent and delivery intents are null, so the success toast below follows the
                // hand-off to SmsManager, not a confirmed send.
                smsManager.sendTextMessage(
                    dbHelper.setting[0].simcard,
                    null,
                    message,
                    null,
                    null
                )
                Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG)
                    .show()
            }
        } else {
            // Below M, permissions are granted at install time, so the message is sent without a
            // runtime check.
            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(
                dbHelper.setting[0].simcard,
                null,
                message,
                null,
                null
            )
            Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> {
                // Only the first result, for SEND_SMS, is checked; a denial or an empty result
                // from a cancelled request shows nothing, and the blocked command is not resent.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

}
