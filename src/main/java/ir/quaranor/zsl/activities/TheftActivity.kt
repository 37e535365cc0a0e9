/*
 * Lets the user configure and query a remote security device by SMS, and mirrors the device's
 * replies into the local database. Button handlers build comma-separated commands that start with
 * the stored password and hand them to sendSms, which sends them to the stored SIM number. Replies
 * come back through mReceiver, which is registered only between onResume and onPause. The receiver
 * accepts only messages from that number, parses their lines into ZSLDBHelper setters, and then
 * calls updateUi to reload the switches, timer field and remote icons from the first theft row.
 * The database is the state both sides share: the receiver writes it and the screen reads it.
 */
package ir.quaranor.zsl.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat

import ir.quaranor.zsl.R
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.utils.SharedPrefs

/**
 * Screen state is never held in fields of its own. Each refresh reads the theft row again, so
 * whatever the receiver has stored is what the user sees.
 */
class TheftActivity : AppCompatActivity() {
    /**
     * This is the platform broadcast action for incoming text messages. It is used both to filter
     * the receiver registration and to check the action inside onReceive.
     */
    private val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"

    /**
     * Assigned in onCreate, and replaced again on every received broadcast with a helper built on
     * the receiver's context.
     */
    private lateinit var dbHelper: ZSLDBHelper
    private lateinit var sharedPrefs: SharedPrefs

    /**
     * Holds the joined body of the broadcast being parsed. It is cleared at the start of each
     * broadcast, so text never carries over from one reply to the next.
     */
    private var msg: String = ""
    /**
     * Holds the sender of the last PDU read in the current broadcast. The sender check compares
     * against this value.
     */
    private var phoneNo: String? = ""

    /**
     * Parses device replies while the activity is in the foreground. It always finishes by
     * refreshing the UI, whether or not the message was accepted.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The helper is rebuilt here before the stored SIM number is read below. All later
            // database calls in this activity use this instance.
            dbHelper = ZSLDBHelper(context)
            if (intent.action == SMS_RECEIVED) {
                // Reading the extras with !! means a broadcast without extras throws here instead
                // of being skipped.
                val bundle = intent.extras!!
                // The standard SMS extra "pdus" carries one raw byte array per message segment.
                val pdus = bundle["pdus"] as Array<Any>

                val messages = arrayOfNulls<SmsMessage>(
                    pdus.size
                )
                // each broadcast carries one complete reply, possibly split over several PDUs
                msg = ""
                for (i in pdus.indices) {
                    // The two-argument createFromPdu, which takes the "format" extra, is available
                    // only from API 23. Older releases use the single-argument form in the else
                    // branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val format = bundle.getString("format")

                        messages[i] =
                            SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                    } else {
                        messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                    }
                    // Segments are appended in arrival order, so a long reply split over three
                    // PDUs becomes one string before any line splitting happens.
                    msg += messages[i]!!.messageBody
                    // This is overwritten for each segment, so the last segment's sender is the
                    // one that gets checked.
                    phoneNo = messages[i]!!.originatingAddress
                }

                // the device number may arrive with the +98 country code instead of the leading digit
                val internationalSimcard = "+98" + dbHelper.setting[0].simcard.drop(1)
                // Messages from any other sender skip all parsing and only reach the final
                // updateUi. For example, if the stored number is 0912…, then both that number and
                // +98912… are accepted.
                if (phoneNo == dbHelper.setting[0].simcard
                    || phoneNo == internationalSimcard
                ) {
                    // An empty body has no lines to parse. The UI is refreshed and the method
                    // returns early.
                    if (msg == "") {
                        updateUi()
                        return
                    }
                    // countMatches counts newline characters, and splitting on "\n" always gives
                    // one more piece than that count. So lineCount equals parts.size, and parts[j]
                    // stays in bounds for every j below lineCount. For example, "a\nb\nc" gives a
                    // count of 2, a lineCount of 3, and three parts.
                    val lineCount = this@TheftActivity.countMatches(msg, "\n") + 1
                    val parts = msg.split("\n".toRegex()).toTypedArray()

                    // The second line is treated as the reply's title. A reply of a single line
                    // has no title, so nothing is parsed and only the final refresh runs.
                    val title = parts.getOrNull(1) ?: ""
                    if (title.isNotEmpty()) {

                        // For example, a title of "Power Signal=75%" stores "75" as the antenna
                        // level. Such a title is not one of the two configuration titles, so its
                        // lines then go through the generic branch below.
                        if (title.contains("Power Signal=", ignoreCase = true)) {
                            val antenna =
                                title.substringAfter("Power Signal=")
                                    .substringBefore("%")
                            dbHelper.setAntenna(antenna)
                        }

                        // The dispatch needs an exact, case-sensitive title match. The key checks
                        // inside each branch, however, ignore case.
                        when (title) {
                            "Fire Confige" -> {

                                // The scan starts at index 1, which is the title line itself; it
                                // contains no key, so no setter runs for it. Each line goes to the
                                // first key it contains, and its value is everything after the
                                // first "=". For example, "alarm=1" calls setFireAlarm("1").
                                for (j in 1 until lineCount) {
                                    val line = parts[j]
                                    if (line.contains("active=", ignoreCase = true)) {
                                        val value =
                                            line.substringAfter("=")
                                        dbHelper.setFireActive(value)
                                    } else {
                                        if (line.contains("sms=", ignoreCase = true)) {
                                            val value =
                                                line.substringAfter("=")
                                            dbHelper.setFireSms(value)
                                        } else {
                                            if (line.contains("alarm=", ignoreCase = true)
                                            ) {
                                                val value =
                                                    line.substringAfter("=")
                                                dbHelper.setFireAlarm(value)
                                            } else {
                                                if (line.contains(
                                                        "light=",
                                                        ignoreCase = true
                                                    )
                                                ) {
                                                    val value =
                                                        line.substringAfter("=")
                                                    dbHelper.setFireLight(value)
                                                } else {
                                                    if (line.contains(
                                                            "valve=",
                                                            ignoreCase = true
                                                        )
                                                    ) {
                                                        val value =
                                                            line.substringAfter("=")
                                                        dbHelper.setFireGas(value)
                                                    } else {
                                                        if (line.contains(
                                                                "timer=",
                                                                ignoreCase = true
                                                            )
                                                        ) {
                                                            val value =
                                                                line.substringAfter("=")
                                                            dbHelper.setFireTimer(
                                                                value
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Both configuration branches refresh and return here, so the
                                // final updateUi at the end of onReceive is not run a second time.
                                updateUi()
                                return
                            }

                            "Secure Confige" -> {
                                // The keys are tested in this order, and the first one a line
                                // contains decides which setter runs. A line "active2=1" does not
                                // contain "active=", so it falls through to the second check. A
                                // line "rem_status=1" calls setRemote("1"), which updateUi shows
                                // as the active remote icon.
                                for (j in 1 until lineCount) {
                                    val line = parts[j]
                                    if (line.contains("active=", ignoreCase = true)) {
                                        val value =
                                            line.substringAfter("=")
                                        dbHelper.setTheftTheft(value)
                                    } else {
                                        if (line.contains("active2=", ignoreCase = true)) {
                                            val value =
                                                line.substringAfter("=")
                                            dbHelper.setTheftTheft2(value)
                                        } else {
                                            if (line.contains("sms=", ignoreCase = true)) {
                                                val value =
                                                    line.substringAfter("=")
                                                dbHelper.setTheftSms(value)
                                            } else {
                                                if (line.contains(
                                                        "alarm=",
                                                        ignoreCase = true
                                                    )
                                                ) {
                                                    val value =
                                                        line.substringAfter("=")
                                                    dbHelper.setTheftAlarm(value)
                                                } else {
                                                    if (line.contains(
                                                            "light=",
                                                            ignoreCase = true
                                                        )
                                                    ) {
                                                        val value =
                                                            line.substringAfter("=")
                                                        dbHelper.setTheftLight(value)
                                                    } else {
                                                        if (line.contains(
                                                                "rem_status=",
                                                                ignoreCase = true
                                                            )
                                                        ) {
                                                            val value =
                                                                line.substringAfter(
                                                                    "="
                                                                )
                                                            dbHelper.setRemote(
                                                                value
                                                            )
                                                        } else {
                                                            if (line.contains(
                                                                    "timer=",
                                                                    ignoreCase = true
                                                                )
                                                            ) {
                                                                val value =
                                                                    line.substringAfter(
                                                                        "="
                                                                    )
                                                                dbHelper.setTheftTimer(
                                                                    value
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                updateUi()
                                return
                            }
                            else -> {
                                // Any other title is treated as a list of status lines, each
                                // dispatched on its first character. For the letters p, l, c and
                                // d, the item id is the text between "@" and "=", and the value is
                                // the text after "=". For example, "p@4=1" calls
                                // updateStatusPlug("4", "1"). If a line has no "@", substringAfter
                                // returns the whole part before "=" as the id.
                                var j = 1
                                while (j < lineCount) {
                                    val line = parts[j]
                                    Log.e("TAG", "onReceive: $line" )
                                    Log.e("TAG", "onReceive: ${line.firstOrNull()}" )
                                    // A blank line has no first character, so firstOrNull gives
                                    // null and no branch runs. Lines starting with any other
                                    // character are also ignored.
                                    when (line.firstOrNull()?.toString()) {
                                        "p" -> {
                                            dbHelper.updateStatusPlug(
                                                line.substringBefore("=")
                                                    .substringAfter("@"),
                                                line.substringAfter("=")
                                            )
                                        }
                                        "l" -> {
                                            dbHelper.updateStatusLighting(
                                                line.substringBefore("=")
                                                    .substringAfter("@"),
                                                line.substringAfter("=")
                                            )
                                        }
                                        "c" -> {
                                            dbHelper.updateStatusCooler(
                                                line.substringBefore("=")
                                                    .substringAfter("@"),
                                                line.substringAfter("=")
                                            )
                                        }
                                        "f" -> {
                                            // Only the sixth character is checked. An "A" there
                                            // stores fire active as "1"; any other character, or a
                                            // line shorter than six characters, stores "0".
                                            if (line.getOrNull(5)?.toString() =="A") {
                                                dbHelper.setFireActive("1")
                                            } else{
                                                dbHelper.setFireActive("0")
                                            }
                                        }
                                        "d" -> {
                                            dbHelper.updateStatusDoor(
                                                line.substringBefore("=")
                                                    .substringAfter("@"),
                                                line.substringAfter("=")
                                            )
                                        }
                                        "s" -> {

                                            // This works the same way as the fire line, but tests
                                            // the fifth character and writes the first theft flag.
                                            if(line.getOrNull(4)?.toString()=="A"){
                                                dbHelper.setTheftTheft("1")
                                            }else{
                                                dbHelper.setTheftTheft("0")
                                            }
                                        }
                                    }
                                    j++
                                }
                            }
                        }
                    }
                }
            }
            // This refresh is reached by every path that did not return earlier: unknown senders,
            // replies without a title, generic status replies, and broadcasts with another action.
            updateUi()
        }
    }

    /**
     * The screen is filled from the first theft row, so getTheft() is expected to return at least
     * one row. The buttons are wired to send commands, and those commands only change the database
     * once the device replies.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theft)
        dbHelper = ZSLDBHelper(this)
        sharedPrefs = SharedPrefs(this)
        // Back starts MainActivity as a new activity. This activity is not finished by this code.
        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    startActivity(
                        Intent(
                            this@TheftActivity,
                            MainActivity::class.java
                        )
                    )
                }
            })
        // Switches are only ever turned on here, so a "0" value relies on the switch's default
        // unchecked state in the layout. updateUi, by contrast, sets both states explicitly.
        if (dbHelper.getTheft()[0].sms == "1") {
            val switch_sms = findViewById<SwitchCompat>(R.id.switch_sms)
            switch_sms.setChecked(true)
        }
        if (dbHelper.getTheft()[0].light == "1") {
            val switch_lamp = findViewById<SwitchCompat>(R.id.switch_lamp)
            switch_lamp.setChecked(true)
        }
        if (dbHelper.getTheft()[0].alarm == "1") {
            val switch_alarm = findViewById<SwitchCompat>(R.id.switch_alarm)
            switch_alarm.setChecked(true)
        }
        if (dbHelper.getTheft()[0].theft == "1") {
            val switch_active = findViewById<SwitchCompat>(R.id.switch_active)
            switch_active.setChecked(true)
        }
        if (dbHelper.getTheft()[0].theft2 == "1") {
            val switch_active2 = findViewById<SwitchCompat>(R.id.switch_active2)
            switch_active2.setChecked(true)
        }
        // A value of "1" shows the active icon, "2" hides both icons, and anything else, including
        // an empty value, shows the inactive icon.
        when (dbHelper.getTheft()[0].remote) {
            "1" -> {
                val active: ImageView = findViewById(R.id.img_remote_active)
                active.visibility = View.VISIBLE
                val inactive: ImageView = findViewById(R.id.img_remote_inactive)
                inactive.visibility = View.INVISIBLE
            }
            "2" -> {
                val active: ImageView = findViewById(R.id.img_remote_active)
                active.visibility = View.INVISIBLE
                val inactive: ImageView = findViewById(R.id.img_remote_inactive)
                inactive.visibility = View.INVISIBLE
            }
            else -> {
                val active: ImageView = findViewById(R.id.img_remote_active)
                active.visibility = View.INVISIBLE
                val inactive: ImageView = findViewById(R.id.img_remote_inactive)
                inactive.visibility = View.VISIBLE
            }
        }
        findViewById<EditText>(R.id.etxt_timer).setText(dbHelper.getTheft()[0].timer)
        // The current switch states are turned into "1" or "0" flags and sent as a secure_set
        // command. The local database is not written here; it changes only when the device's reply
        // is parsed.
        findViewById<AppCompatButton>(R.id.btn_accept).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {

                    val sms: String
                    if (findViewById<SwitchCompat>(R.id.switch_sms).isChecked) {
                        sms = "1"
                    } else {
                        sms = "0"
                    }

                    val light: String
                    if (findViewById<SwitchCompat>(R.id.switch_lamp).isChecked) {
                        light = "1"
                    } else {
                        light = "0"
                    }

                    val alarm: String
                    if (findViewById<SwitchCompat>(R.id.switch_alarm).isChecked) {
                        alarm = "1"
                    } else {
                        alarm = "0"
                    }

                    val theft: String
                    if (findViewById<SwitchCompat>(R.id.switch_active).isChecked) {
                        theft = "1"
                    } else {
                        theft = "0"
                    }

                    val theft2: String
                    if (findViewById<SwitchCompat>(R.id.switch_active2).isChecked) {
                        theft2 = "1"
                    } else {
                        theft2 = "0"
                    }

                    // An empty timer field is treated as "0".
                    val timer = if (findViewById<EditText>(R.id.etxt_timer).text.toString().isEmpty()) {
                        "0"
                    } else {
                        findViewById<EditText>(R.id.etxt_timer).text.toString()
                    }

                    // With a timer of "0", the timer segment is left out, giving
                    // "pw,secure_set,active=1,active2=0,sms=1,alarm=0,light=1,#". With a timer of
                    // 30, ",timer=30" is added before the closing "#".
                    if (timer == "0") {
                        sendSms(
                            this@TheftActivity,
                            dbHelper.setting[0].password + ",secure_set,active=" + theft + ",active2=" + theft2 + ",sms=" + sms + ",alarm=" + alarm + ",light=" + light + ",#"
                        )
                    } else {
                        sendSms(
                            this@TheftActivity,
                            dbHelper.setting[0].password + ",secure_set,active=" + theft + ",active2=" + theft2 + ",sms=" + sms + ",alarm=" + alarm + ",light=" + light + ",timer=" + timer + ",#"
                        )
                    }
                }
            })
        // This asks the device for its security status. The reply is expected to arrive through
        // mReceiver, and it updates the screen only while this activity is resumed.
        findViewById<AppCompatButton>(R.id.btn_status).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    sendSms(
                        this@TheftActivity,
                        dbHelper.setting[0].password + ",status,secure,#"
                    )
                }
            })
        // This sets the remote status to on. The icons change only after a "Secure Confige" reply
        // carrying rem_status is received.
        findViewById<AppCompatButton>(R.id.btn_remote_active).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    sendSms(
                        this@TheftActivity,
                        dbHelper.setting[0].password + ",secure_set,rem_status=1,#"
                    )
                }
            })
        // This is the same as the button above, but with rem_status=0.
        findViewById<AppCompatButton>(R.id.btn_remote_inactive).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    sendSms(
                        this@TheftActivity,
                        dbHelper.setting[0].password + ",secure_set,rem_status=0,#"
                    )
                }
            })
        // This sends the short "on,sec" command, prefixed with the password.
        findViewById<AppCompatButton>(R.id.btn_theft_on).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    sendSms(
                        this@TheftActivity,
                        dbHelper.setting[0].password + ",on,sec#"
                    )
                }
            })
        // This sends the short "off,sec" command, prefixed with the password.
        findViewById<AppCompatButton>(R.id.btn_theft_off).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    sendSms(
                        this@TheftActivity,
                        dbHelper.setting[0].password + ",off,sec#"
                    )
                }
            })
    }

    /**
     * Sends one text message to the stored SIM number. From API 23 on, if SEND_SMS is not yet
     * granted, the message is not sent: the permission is requested and the user has to tap the
     * button again after granting it.
     */
    private fun sendSms(context: Context, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The explanatory toast appears only when the system says a rationale should be
                // shown, which is typically after an earlier denial.
                if (shouldShowRequestPermissionRationale(
                        Manifest.permission.SEND_SMS
                    )
                ) {
                    Toast.makeText(
                        context,
                        "You need to grant SEND SMS permission to send sms",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // RECEIVE_SMS is requested along with SEND_SMS, so that replies can also reach
                // mReceiver. Request code 100 must match the case in onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS),
                    100
                )
            } else {
                // No sent or delivery intents are passed, so the toast that follows only confirms
                // that the message was handed to SmsManager, not that it was delivered.
                val smsManager = SmsManager.getDefault()
                smsManager.sendTextMessage(
                    dbHelper.getSetting()[0].simcard,
                    null,
                    message,
                    null,
                    null
                )
                Toast.makeText(
                    context,
                    "درخواست شما با موفقیت ارسال شد",
                    Toast.LENGTH_LONG
                )

                    .show()

            }
        } else {
            // Below API 23, permissions are granted at install time, so the message is sent
            // without a runtime check.
            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(
                dbHelper.getSetting()[0].simcard,
                null,
                message,
                null,
                null
            )
            Toast.makeText(
                context,
                "درخواست شما با موفقیت ارسال شد",
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    /**
     * Only grantResults[0] is checked. That entry is SEND_SMS, the first permission requested. A
     * denial shows nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        getApplicationContext(),
                        "Permission Granted",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }


    /**
     * Re-reads the first theft row and sets every switch explicitly, both on and off, unlike
     * onCreate. This keeps the screen in step with values the receiver has just written.
     */
    private fun updateUi() {
        if (dbHelper.getTheft()[0].sms == "1") {
            val switch_sms = findViewById<SwitchCompat>(R.id.switch_sms)
            switch_sms.setChecked(true)
        } else {
            val switch_sms = findViewById<SwitchCompat>(R.id.switch_sms)
            switch_sms.setChecked(false)
        }
        if (dbHelper.getTheft()[0].light == "1") {
            val switch_lamp = findViewById<SwitchCompat>(R.id.switch_lamp)
            switch_lamp.setChecked(true)
        } else {
            val switch_lamp = findViewById<SwitchCompat>(R.id.switch_lamp)
            switch_lamp.setChecked(false)
        }
        if (dbHelper.getTheft()[0].alarm == "1") {
            val switch_alarm = findViewById<SwitchCompat>(R.id.switch_alarm)
            switch_alarm.setChecked(true)
        } else {
            val switch_alarm = findViewById<SwitchCompat>(R.id.switch_alarm)
            switch_alarm.setChecked(false)
        }
        if (dbHelper.getTheft()[0].theft == "1") {
            val switch_active = findViewById<SwitchCompat>(R.id.switch_active)
            switch_active.setChecked(true)
        } else {
            val switch_active = findViewById<SwitchCompat>(R.id.switch_active)
            switch_active.setChecked(false)
        }
        if (dbHelper.getTheft()[0].theft2 == "1") {

            val switch_active2 = findViewById<SwitchCompat>(R.id.switch_active2)
            switch_active2.setChecked(true)
        } else {
            val switch_active2 = findViewById<SwitchCompat>(R.id.switch_active2)
            switch_active2.setChecked(false)

        }
        // The timer field is overwritten from the database, so any unsent edit in it is lost when
        // a reply arrives.
        findViewById<EditText>(R.id.etxt_timer).setText(dbHelper.getTheft()[0].timer)
        // The same three-way mapping as in onCreate: "1" shows active, "2" hides both, anything
        // else shows inactive.
        when (dbHelper.getTheft()[0].remote) {
            "1" -> {
                val active: ImageView = findViewById(R.id.img_remote_active)
                active.visibility = View.VISIBLE
                val inactive: ImageView = findViewById(R.id.img_remote_inactive)
                inactive.visibility = View.INVISIBLE
            }
            "2" -> {
                val active: ImageView = findViewById(R.id.img_remote_active)
                active.visibility = View.INVISIBLE
                val inactive: ImageView = findViewById(R.id.img_remote_inactive)
                inactive.visibility = View.INVISIBLE
            }
            else -> {
                val active: ImageView = findViewById(R.id.img_remote_active)
                active.visibility = View.INVISIBLE
                val inactive: ImageView = findViewById(R.id.img_remote_inactive)
                inactive.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The receiver is registered only while the screen is in the foreground. Replies that arrive
     * while it is paused are not parsed by this activity.
     */
    override fun onResume() {
        super.onResume()
        registerReceiver(mReceiver, IntentFilter(SMS_RECEIVED))
    }

    /**
     * This must pair with registration in onResume, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    /**
     * Counts occurrences of template in text. After each hit, the search restarts one character
     * past the match, so overlapping occurrences are counted too. For example, "a\nb\n" with "\n"
     * returns 2.
     */
    fun countMatches(text: String, template: String): Int {
        var count = 0
        var start = 0
        while (text.indexOf(template, start).also { start = it } != -1) {
            count++
            start++
        }
        return count
    }
}
