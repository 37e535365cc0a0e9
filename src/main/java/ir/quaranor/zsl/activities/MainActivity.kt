/*
 * Home screen. On first launch it seeds one default row each of setting, theft and fire data into
 * the database, using flags in SharedPrefs, and it wires each tile to open its own activity. The
 * update icon sends a status SMS built from the first setting row. sendSms checks the SEND_SMS
 * runtime permission and requests it when it is missing. onRequestPermissionsResult then handles
 * the reply for request code 100. Both helpers are set in onCreate before any listener can fire.
 */
package ir.quaranor.zsl.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import ir.quaranor.zsl.R
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.Fire
import ir.quaranor.zsl.models.Setting
import ir.quaranor.zsl.models.Theft
import ir.quaranor.zsl.utils.SharedPrefs

class MainActivity : AppCompatActivity() {

    private var sharedPrefs: SharedPrefs? = null
    private var dbHelper: ZSLDBHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sharedPrefs = SharedPrefs(this)
        dbHelper = ZSLDBHelper(this)

        // This runs only on a click, after onCreate has finished, so the seeding below has already
        // added the setting row by then.
        this.findViewById<ImageView>(R.id.img_update).setOnClickListener {

            // The check needs a simcard of exactly 11 characters and a password of exactly 4. For
            // example, password "1234" produces the message "1234,status#". Failing either length
            // shows a long toast and sends nothing.
            if (dbHelper!!.setting[0].simcard.length != 11 || dbHelper!!.setting[0].password.length != 4)
                Toast.makeText(this, "تنظیمات سیستم کامل نشده است", Toast.LENGTH_LONG).show()
            else
                sendSms(this, "${dbHelper!!.setting[0].password},status#")
        }

        // The flags are stored as strings. Only the exact value "0" triggers seeding, so each
        // default row is inserted once per install.
        if (sharedPrefs?.settingAdded == "0") {
            dbHelper!!.addSetting(
                Setting(
                    1,
                    "1000",
                    "1000",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0"
                )
            )

            // The flag is set only after the insert returns. If addSetting throws, the flag stays
            // "0" and seeding is tried again on the next launch.
            sharedPrefs?.settingAdded = "1"
        }

        // Seeds the theft row with id 1 in the same once-only way.
        if (sharedPrefs?.theftAdded == "0") {
            dbHelper!!.addTheft(
                Theft(
                    1,
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "2",
                    "0"
                )
            )

            sharedPrefs?.theftAdded = "1"
        }

        // Seeds the fire row with id 1 in the same once-only way.
        if (sharedPrefs?.fireAdded == "0") {
            dbHelper!!.addFire(
                Fire(
                    1,
                    "0",
                    "0",
                    "0",
                    "0",
                    "0",
                    "0"
                )
            )

            sharedPrefs?.fireAdded = "1"
        }

        // Each tile below opens its own screen with a plain explicit intent and passes no extras.
        this.findViewById<ImageView>(R.id.img_setting).setOnClickListener {
            val intent = Intent(this, SettingActivity::class.java)
            startActivity(intent)
        }

        this.findViewById<ConstraintLayout>(R.id.cons_lighting).setOnClickListener {
            val intent = Intent(this, LightingCategoryActivity::class.java)
            startActivity(intent)
        }

        this.findViewById<ConstraintLayout>(R.id.cons_cooler).setOnClickListener {
            val intent = Intent(this, CoolerActivity::class.java)
            startActivity(intent)
        }

        this.findViewById<ConstraintLayout>(R.id.cons_plug).setOnClickListener {
            val intent = Intent(this, PlugActivity::class.java)
            startActivity(intent)
        }

        this.findViewById<ConstraintLayout>(R.id.cons_door).setOnClickListener {
            val intent = Intent(this, DoorActivity::class.java)
            startActivity(intent)
        }

        this.findViewById<ConstraintLayout>(R.id.cons_theft).setOnClickListener {
            val intent = Intent(this, TheftActivity::class.java)
            startActivity(intent)
        }

        this.findViewById<ConstraintLayout>(R.id.cons_fire).setOnClickListener {
            val intent = Intent(this, FireActivity::class.java)
            startActivity(intent)
        }

        this.findViewById<ConstraintLayout>(R.id.cons_sound).setOnClickListener {
            val intent = Intent(this, SoundActivity::class.java)
            startActivity(intent)
        }

        this.findViewById<ConstraintLayout>(R.id.cons_scenario).setOnClickListener {
            val intent = Intent(this, ScenarioActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Sends the message to the simcard number stored in the first setting row. When permission is
     * missing, it asks for permission instead of sending, and the message is dropped.
     */
    private fun sendSms(context: Context, message: String) {
        // Runtime permission checks apply only from API 23. Below that level, the permission is
        // granted at install, so the SMS is sent directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                // Here a toast is shown before the permission is requested again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {

                    Toast.makeText(
                        context, "You need to grant SEND SMS permission to send sms",
                        Toast.LENGTH_SHORT
                    )
                        .show()

                }
                // Asks for both SEND_SMS and RECEIVE_SMS under code 100. Nothing is sent after the
                // grant, so the user has to tap the update icon again.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS
                    ),
                    100
                )
            } else {

                // No sent or delivery intents are passed, so the success toast only means the call
                // returned without throwing.
                SmsManager.getDefault()
                    .sendTextMessage(dbHelper!!.setting[0].simcard, null, message, null, null)
                Toast.makeText(
                    context,
                    "درخواست شما با موفقیت ارسال شد",
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        } else {
            SmsManager.getDefault()
                .sendTextMessage(dbHelper!!.setting[0].simcard, null, message, null, null)
            Toast.makeText(
                context,
                "درخواست شما با موفقیت ارسال شد",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions:
        Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        )
        // Only the first result is checked, which is SEND_SMS because it comes first in the
        // requested array. A granted request just shows a toast.
        if (requestCode == 100) {
            // grantResults is empty when the permission request was cancelled
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_LONG).show()
        }
    }
}
