/*
 * Lets the user view and change the fire and gas settings of a remote device that is controlled by
 * SMS, and keeps a local database copy of those settings in step with the device's replies.
 * onCreate fills the switches and the timer field from the first fire row of ZSLDBHelper. It also
 * wires buttons that build comma-separated commands, prefixed with the stored password, and hand
 * them to sendSms, which texts the stored simcard number once SEND_SMS is granted. While the
 * activity is resumed, mReceiver parses texts from that number, writes the reported values to the
 * database and calls updateUi to refresh the screen.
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
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ir.quaranor.zsl.R
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.utils.SharedPrefs
import kotlinx.android.synthetic.main.activity_fire.*

class FireActivity : AppCompatActivity() {

    // Created in onCreate and replaced by a new helper on each received broadcast. Every read uses
    // setting[0] or fire[0], so both tables need at least one row.
    private var dbHelper: ZSLDBHelper? = null
    private var sharedPrefs: SharedPrefs? = null

    // Action string used both in the IntentFilter registered in onResume and in the check inside
    // onReceive.
    private val SMS_RECEIVED: String = "android.provider.Telephony.SMS_RECEIVED"
    // Body of the latest broadcast, rebuilt from all its PDUs. It is reset to empty at the start
    // of each SMS_RECEIVED broadcast.
    private var msg: String = ""
    // Sender of the latest broadcast. After the PDU loop it holds the originating address of the
    // last PDU.
    private var phoneNo: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fire)
        dbHelper = ZSLDBHelper(this)
        sharedPrefs = SharedPrefs(this)



        // Only the exact string "1" turns a switch on here; any other stored value leaves the
        // layout default, whereas updateUi also turns switches off.
        if (dbHelper!!.fire[0].sms == "1") {
            switch_sms.isChecked = true

        }
        if (dbHelper!!.fire[0].light == "1") {
            switch_lamp.isChecked = true

        }
        if (dbHelper!!.fire[0].alarm == "1") {
            switch_alarm.isChecked = true

        }
        if (dbHelper!!.fire[0].fire == "1") {
            switch_active.isChecked = true

        }
        if (dbHelper!!.fire[0].gas == "1") {
            switch_active_gas.isChecked = true

        }
        // The timer is shown exactly as stored, with no conversion.
        etxt_timer.setText(dbHelper!!.fire[0].timer)



        linear_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Starts MainActivity rather than finishing this one.
                startActivity(Intent(this@FireActivity, MainActivity::class.java))
            }

        })

        btn_accept.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Each switch is encoded as "1" or "0", the same encoding the database values are
                // compared against.
                var sms = if (switch_sms.isChecked) {
                    "1"
                } else {
                    "0"
                }
                var lamp = if (switch_lamp.isChecked) {
                    "1"
                } else {
                    "0"
                }
                var alarm = if (switch_alarm.isChecked) {
                    "1"
                } else {
                    "0"
                }
                var fire = if (switch_active.isChecked) {
                    "1"
                } else {
                    "0"
                }
                var gas = if (switch_active_gas.isChecked) {
                    "1"
                } else {
                    "0"
                }
                // An empty field counts as "0", so a cleared field and an entered 0 produce the
                // same command.
                var timer = if (etxt_timer.text.toString().length == 0) {
                    "0"
                } else {
                    etxt_timer.text.toString()
                }

                // A zero timer leaves the timer field out. Example: password 1234, all switches on
                // and timer 30 give
                // "1234,fire_set,active=1,sms=1,alarm=1,light=1,valve=1,timer=30,#"; with timer 0
                // the same string ends at "valve=1,#". Nothing is written to the database here; it
                // changes only when the device's reply arrives.
                if (timer == "0") {
                    sendSms(this@FireActivity,dbHelper!!.setting[0].password +",fire_set,active=$fire,sms=$sms,alarm=$alarm,light=$lamp,valve=$gas,#"  )
                } else {
                    sendSms(this@FireActivity,dbHelper!!.setting[0].password +",fire_set,active=$fire,sms=$sms,alarm=$alarm,light=$lamp,valve=$gas,timer=$timer,#"  )
                }

            }

        })



        btn_on_gas.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Direct valve command carrying only the password and valve=1, with no other fire
                // settings.
                sendSms(this@FireActivity,dbHelper!!.setting[0].password +",valve=1,#"  )
            }

        })


        btn_off_gas.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendSms(this@FireActivity,dbHelper!!.setting[0].password +",valve=0,#"  )
            }

        })

        btn_status.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Asks the device for a fire status report; mReceiver handles the reply.
                sendSms(this@FireActivity,dbHelper!!.setting[0].password +",status,fire,#"  )
            }

        })


    }

    // Sends the message as one text to the simcard number in setting[0], with no sent or delivery
    // intents, so the toast afterwards only means the call returned. On API 23 and later, if
    // SEND_SMS is not granted, nothing is sent and the permission dialog is shown instead; the
    // user has to press the button again after granting.
    private fun sendSms(context: Context, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Marshmallow

            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                // Once rationale applies, this branch shows a toast before asking again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    Toast.makeText(context, "You need to grant SEND SMS permission to send sms", Toast.LENGTH_SHORT).show()

                }
                // RECEIVE_SMS is requested together with SEND_SMS so that mReceiver can get
                // replies. Request code 100 is the one onRequestPermissionsResult checks.
                requestPermissions(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), 100)

            } else {
                //You already have permission
                val smsManager = SmsManager.getDefault()
                smsManager.sendTextMessage(dbHelper!!.setting[0].simcard, null, message, null, null)
                Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()

            }

        } else {//permission is automatically granted on sdk < 23 upon installation

            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(dbHelper!!.setting[0].simcard, null, message, null, null)
            Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()

        }

    }

    // Only reports whether the first requested permission was granted; it does not resend the
    // message that triggered the request.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_LONG).show()

            }
        }

    }

    // Refreshes every control from the first fire row, setting switches both on and off, so values
    // written by mReceiver appear on screen.
    private fun updateUi(){

        switch_sms.isChecked = dbHelper!!.fire[0].sms == "1"
        switch_lamp.isChecked = dbHelper!!.fire[0].light == "1"
        switch_alarm.isChecked =dbHelper!!.fire[0].alarm == "1"
        switch_active.isChecked = dbHelper!!.fire[0].fire == "1"
        switch_active_gas.isChecked = dbHelper!!.fire[0].gas == "1"
        etxt_timer.setText(dbHelper!!.fire[0].timer)
    }

    // Parses device replies. The second line of the text is the command, and the lines from index
    // 1 onward carry key=value pairs.
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dbHelper = ZSLDBHelper(context)
            if (intent.action == SMS_RECEIVED) {
                val bundle = intent.extras!!
                // A multipart text arrives as several PDUs, and their bodies are concatenated into
                // msg in order.
                val pdus = bundle["pdus"] as Array<Any>
                val msgs = arrayOfNulls<SmsMessage>(pdus.size)
                msg = ""
                for (i in msgs.indices) {
                    // From API 23 the PDU format supplied with the broadcast is passed to
                    // createFromPdu.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val format = bundle.getString("format")
                        msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                    } else {
                        msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                    }
                    msg += msgs[i]!!.messageBody
                    phoneNo = msgs[i]!!.originatingAddress
                }
                // The sender must match the stored simcard either as stored or with its leading
                // character replaced by "+98", so "0XXXXXXXXXX" also matches "+98XXXXXXXXXX".
                if (phoneNo == dbHelper!!.setting[0].simcard || phoneNo == "+98"+dbHelper!!.setting[0].simcard.drop(1)) {
                    if (msg != "") {
                        // lineCount is the number of lines. The loops below visit indexes 1 to
                        // lineCount - 1, which covers the command line itself and the last line
                        // but not index 0.
                        val lineCount = countMatches(msg,"\n") + 1
                        // Example: "x\nFire Confige\nsms=1\ntimer=30" gives lineCount 4 and lines
                        // with indexes 0 to 3.
                        val lines = msg.split("\n")

                        // getOrElse gives an empty command for a one-line text, which skips all
                        // parsing.
                        var command = lines.getOrElse(1) { "" }
                        if (command.length > 0){

                            if (command.contains("Power Signal=",ignoreCase = true)) {

                                // Example: "Power Signal=75%" stores "75". This check runs before
                                // the command match, so it applies to any command line that
                                // contains the key.
                                var antenna = command.substringAfter("Power Signal=").substringBefore("%")

                                dbHelper!!.setAntenna(antenna)
                            }
                            when (command) {
                                "Secure Confige" -> {

                                    // Keys are tested in order with contains, so the first
                                    // matching key wins. The value is everything after the first
                                    // "=" in the line.
                                    for (item in 1 until lineCount) {
                                        val line = lines[item]


                                        if (line.contains("active=", ignoreCase = true)) {
                                            dbHelper!!.setTheftTheft(line.substringAfter("="))
                                        } else if (line.contains("active2=", ignoreCase = true)) {
                                            dbHelper!!.setTheftTheft2(line.substringAfter("="))
                                        } else if (line.contains("sms=", ignoreCase = true)) {
                                            dbHelper!!.setTheftSms(line.substringAfter("="))
                                        } else if (line.contains("alarm=", ignoreCase = true)) {
                                            dbHelper!!.setTheftAlarm(line.substringAfter("="))
                                        } else if (line.contains("light=", ignoreCase = true)) {
                                            dbHelper!!.setTheftLight(line.substringAfter("="))
                                        } else if (line.contains("rem_status=", ignoreCase = true)) {
                                            dbHelper!!.setRemote(line.substringAfter("="))
                                        } else if (line.contains("timer=", ignoreCase = true)) {
                                            dbHelper!!.setTheftTimer(line.substringAfter("="))

                                        }
                                    }
                                    updateUi()
                                    // Returns after refreshing, so the updateUi call at the end of
                                    // onReceive is skipped for this command.
                                    return

                                }
                                "Fire Confige" -> {

                                    // Same matching rules as the secure branch, but writing to the
                                    // fire setters; the key valve= maps to setFireGas.
                                    for (item in 1 until lineCount) {
                                        val line = lines[item]
                                        if (line.contains("active=", ignoreCase = true)) {
                                            dbHelper!!.setFireActive(line.substringAfter("="))
                                        } else if (line.contains("sms=", ignoreCase = true)) {
                                            dbHelper!!.setFireSms(line.substringAfter("="))
                                        } else if (line.contains("alarm=", ignoreCase = true)) {
                                            dbHelper!!.setFireAlarm(line.substringAfter("="))
                                        } else if (line.contains("light=", ignoreCase = true)) {
                                            dbHelper!!.setFireLight(line.substringAfter("="))
                                        } else if (line.contains("valve=", ignoreCase = true)) {
                                            dbHelper!!.setFireGas(line.substringAfter("="))
                                        }
                                        else if (line.contains("timer=", ignoreCase = true)) {
                                            dbHelper!!.setFireTimer(line.substringAfter("="))

                                        }
                                    }
                                    updateUi()
                                    return
                                }
                                else -> {
                                    // Status lines: the first character names the device type, the id sits between '@' and '='
                                    for (item in 1 until lineCount) {

                                        // Example: "p@3=1" has type "p", id "3" (between '@' and
                                        // the first '=') and value "1".
                                        val type = lines[item].take(1)
                                        when (type) {
                                            "p" -> dbHelper?.let {
                                                it.updateStatusPlug(lines[item].substringBefore("=").substringAfter("@"), lines[item].substringAfter("="))
                                            }
                                            "l" ->    dbHelper?.let {
                                                it.updateStatusLighting(lines[item].substringBefore("=").substringAfter("@"), lines[item].substringAfter("="))
                                            }
                                            "d" ->    dbHelper?.let {
                                                it.updateStatusDoor(lines[item].substringBefore("=").substringAfter("@"), lines[item].substringAfter("="))
                                            }
                                            "f" -> if (lines[item].getOrNull(5)?.toString() == "A") {
                                                dbHelper!!.setFireActive("1")
                                            } else {
                                                dbHelper!!.setFireActive("0")
                                            }
                                            "c" -> dbHelper?.let {
                                                it.updateStatusCooler(lines[item].substringBefore("=").substringAfter("@"), lines[item].substringAfter("="))
                                            }
                                            "s" -> if (lines[item].getOrNull(4)?.toString() == "A") {
                                                dbHelper!!.setTheftTheft("1")
                                            } else {
                                                dbHelper!!.setTheftTheft("0")
                                            }

                                        }

                                    }

                                }

                            }

                        }
                    }
                }
            }

            // Runs for every broadcast that does not return early, including texts from other
            // senders and other actions.
            updateUi()

        }
    }


    override fun onResume() {
        super.onResume()
        // The receiver is registered only while the activity is resumed, so replies that arrive
        // while it is paused are not parsed here. onPause unregisters it so that each registration
        // is paired with one unregistration.
        registerReceiver(mReceiver, IntentFilter(SMS_RECEIVED))

    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }



    // Counts the occurrences of template in text, overlapping ones included, by moving one
    // character past the start of each match. Example: text "a\nb\nc" with template "\n" returns
    // 2.
    fun countMatches(text: String, template: String): Int {
        var count = 0
        var idx = 0
        while (text.indexOf(template, idx).also { idx = it } != -1) {
            // Because indexOf has just found the template at idx, the substring from idx to start
            // begins with it, so the inner indexOf is 0 and idx advances by one.
            val start = if (idx + template.length <= text.length) idx + template.length else idx + template.length - 1
            text.substring(idx, start).indexOf(template).let {
                if (it == 0) count++
                idx += it + 1
            }
        }
        return count
    }

}
