/*
 * Sends music control commands as SMS text messages to the SIM number stored in the first settings
 * record of ZSLDBHelper, using the stored password as a prefix. Every sending path first checks
 * that the number has 11 characters and the password has 4; if either check fails it shows a toast
 * and sends nothing. Power, mute and play switch between two commands using local string flags.
 * The two volume buttons open the same dialog, whose seek bar writes into the shared volume field
 * that the accept button then sends through sendSms.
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
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ir.quaranor.zsl.R
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.utils.SadeghDialog

class SoundActivity : AppCompatActivity() {
    /**
     * Power here, and mute and play below, hold "0" or "1" and start at "0" each time the activity
     * is created. They are never read back from the device, so they only record which command this
     * screen sent last.
     */
    private var power="0"
    /**
     * Holds the last seek bar value as a string and is shared by both volume dialogs. It starts at
     * "0" and only onProgressChanged updates it, so accepting a dialog without moving the bar
     * sends whatever value is already stored, which is "0" on first use.
     */
    var volume="0"
    private var mute="0"
    private var play="0"
    /**
     * Created in onCreate before any listener can fire. Every handler reads setting[0] through it,
     * so the first settings record must exist by the time a control is tapped.
     */
    var dbHelper:ZSLDBHelper? = null
    override fun onCreate(savedInstanceState: Bundle?   ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound)
        dbHelper= ZSLDBHelper(this)
        findViewById<ImageView>(R.id.img_update).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Every sending handler uses this guard: the SIM number must be exactly 11
                // characters and the password exactly 4, and either failed check shows the same
                // toast. With password "1234" this handler sends "1234,status#".
                if (dbHelper!!.setting[0].simcard.length == 11){
                    if (dbHelper!!.setting[0].password.length == 4){
                        sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",status#")
                    }else{
                        Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                }
            }
        })
        findViewById<ImageView>(R.id.img_switch).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (dbHelper!!.setting[0].simcard.length == 11){
                    if (dbHelper!!.setting[0].password.length == 4){
                        // The flag flips whenever both guards pass, even if sendSms only requests
                        // permission and sends nothing, so the next tap sends the opposite
                        // command. Starting from "0", a tap sends "1234,music,power=1,#" (with
                        // password "1234") and stores "1".
                        power= if (power == "0") {
                            sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,power=1,#")
                            "1"
                        } else {
                            sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,power=0,#")
                            "0"
                        }
                    }else{
                        Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                }
            }
        })
        // Opens MainActivity with a new intent. This activity does not call finish here, so it
        // stays on the back stack.
        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@SoundActivity,MainActivity::class.java))
            }

        })
        findViewById<ImageView>(R.id.img_mute).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (dbHelper!!.setting[0].simcard.length == 11){
                    if (dbHelper!!.setting[0].password.length == 4){
                        // Muting sets the volume to 0, unmuting restores it to 15
                        mute= if (mute == "0") {
                            // The mute flag is separate from the volume field, so toggling mute
                            // does not change the value the volume dialogs later send.
                            sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,volume=0,#")
                            "1"
                        } else {
                            sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,volume=15,#")
                            "0"
                        }
                    }else{
                        Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                }
            }
        })
        findViewById<ImageView>(R.id.img_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (dbHelper!!.setting[0].simcard.length == 11){
                    if (dbHelper!!.setting[0].password.length == 4){
                        // Back and forward send one-shot commands and keep no local state:
                        // select=back here and select=next in the next handler.
                        sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,select=back,#")
                    }else{
                        Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                }
            }

        })
        findViewById<ImageView>(R.id.img_forward).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (dbHelper!!.setting[0].simcard.length == 11){
                    if (dbHelper!!.setting[0].password.length == 4){
                        sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,select=next,#")
                    }else{
                        Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                }
            }

        })
        findViewById<ImageView>(R.id.img_play).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (dbHelper!!.setting[0].simcard.length == 11){
                    if (dbHelper!!.setting[0].password.length == 4){
                        // Because play starts at "0", the first accepted tap sends select=play,
                        // and later taps alternate with select=stop.
                        play= if (play == "0") {
                            sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,select=play,#")
                            "1"
                        } else {
                            sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,select=stop,#")
                            "0"
                        }
                    }else{
                        Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                    }
                }else{
                    Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                }
            }

        })
        findViewById<ImageView>(R.id.img_add).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Each tap builds a new dialog from R.layout.dialog_volume. The lookups below for
                // the buttons, seek bar and label all search the view that startDialog returns.
                var sadeghDialog=SadeghDialog(this@SoundActivity,R.layout.dialog_volume)
                var view=sadeghDialog.startDialog()
                var btn_cancel=view.findViewById<Button>(R.id.btn_cancel)
                var btn_accept=view.findViewById<Button>(R.id.btn_accept)
                var seekBar=view.findViewById<SeekBar>(R.id.seekbar)
                var btn_volume=view.findViewById<TextView>(R.id.txt_volume)
                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                    // Copies every progress change, whether from the user or from code, into the
                    // label and the shared volume field. The seek bar's range comes from the
                    // layout.
                    override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                        btn_volume.text=progress.toString()
                        volume=progress.toString()
                    }

                    override fun onStartTrackingTouch(seek: SeekBar) {
                    }

                    override fun onStopTrackingTouch(seek: SeekBar) {
                    }
                })
                btn_cancel.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        sadeghDialog.closeDialog()
                    }

                })
                btn_accept.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (dbHelper!!.setting[0].simcard.length == 11){
                            if (dbHelper!!.setting[0].password.length == 4){
                                // Sends the stored value; for example, volume "7" with password
                                // "1234" gives "1234,music,volume=7,#". The dialog is closed
                                // afterwards whether or not the guards passed.
                                sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,volume="+volume+",#")
                            }else{
                                Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                            }
                        }else{
                            Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                        }
                        sadeghDialog.closeDialog()
                    }
                })
            }
        })
        findViewById<ImageView>(R.id.img_reduce).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Opens the same dialog layout and sends the same volume=value command as the add
                // button. Both dialogs write the shared volume field, so a value chosen in one is
                // what an untouched accept in the other sends.
                var sadeghDialog=SadeghDialog(this@SoundActivity,R.layout.dialog_volume)
                var view=sadeghDialog.startDialog()
                var btn_cancel=view.findViewById<Button>(R.id.btn_cancel)
                var btn_accept=view.findViewById<Button>(R.id.btn_accept)
                var seekBar=view.findViewById<SeekBar>(R.id.seekbar)
                var btn_volume=view.findViewById<TextView>(R.id.txt_volume)
                seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                    override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                        btn_volume.text=progress.toString()
                        volume=progress.toString()
                    }
                    override fun onStartTrackingTouch(seek: SeekBar) {
                    }
                    override fun onStopTrackingTouch(seek: SeekBar) {
                    }
                })
                btn_cancel.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        sadeghDialog.closeDialog()
                    }
                })
                btn_accept.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (dbHelper!!.setting[0].simcard.length == 11){
                            if (dbHelper!!.setting[0].password.length == 4){
                                sendSms(this@SoundActivity,dbHelper!!.setting[0].password+",music,volume="+volume+",#")
                            }else{
                                Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                            }
                        }else{
                            Toast.makeText(this@SoundActivity,"تنظیمات سیستم کامل نشده است",Toast.LENGTH_LONG).show()
                        }
                        sadeghDialog.closeDialog()
                    }
                })
            }
        })
        // setOnClickListener keeps a single listener per view, so this registration replaces the
        // earlier one on linear_back. Both listeners start MainActivity.
        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(this@SoundActivity,MainActivity::class.java))
            }

        })
    }
    /**
     * On API 23 and above, SEND_SMS must be granted at runtime. If it is missing, this call sends
     * nothing: it starts a request, after a denial with a rationale toast, and the user has to tap
     * the control again after granting. Below API 23 the permission is granted at install, so the
     * message is sent directly.
     */
    fun sendSms(context: Context,message:String){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    Toast.makeText(context, "You need to grant SEND SMS permission to send sms", Toast.LENGTH_SHORT).show()
                }
                // Requests RECEIVE_SMS along with SEND_SMS under request code 100, which
                // onRequestPermissionsResult matches.
                requestPermissions(arrayOf<String>(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), 100)
            } else {
                val smsManager = SmsManager.getDefault()
                // Passes no sent or delivery intents, so the success toast only means the message
                // was handed to SmsManager, not that it arrived.
                smsManager.sendTextMessage(dbHelper!!.setting.get(0).simcard, null, message, null, null)
                Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
            }
        } else {
            // Same send path as the granted branch above, using the SIM number from the first
            // settings record.
            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(dbHelper!!.setting.get(0).simcard, null, message, null, null)
            Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            100 -> {
                // Only grantResults[0] is checked, which is the SEND_SMS result because SEND_SMS
                // comes first in the requested array. The RECEIVE_SMS result is ignored, and the
                // pending command is not resent.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
