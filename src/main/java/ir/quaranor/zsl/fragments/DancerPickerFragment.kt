/*
 * Offers a number picker of 24 numbered modes and sends the chosen one as a text message when the
 * button is tapped. The command holds the stored password, the saved dancer index, mode=effect and
 * sel set to the picker's value. sendSms then either sends it to the SIM number stored in the
 * first settings row or asks for permission. The message layout and permission flow match the
 * color picker; only the mode and the fields differ.
 */
package ir.quaranor.zsl.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import ir.quaranor.zsl.R
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.utils.SharedPrefs

import kotlinx.android.synthetic.main.fragment_dancer_picker.*
import kotlinx.android.synthetic.main.fragment_dancer_picker.view.*

class DancerPickerFragment : Fragment() {
    private var sharedPrefs: SharedPrefs? = null
    private var dbHelper: ZSLDBHelper? = null
    private var v: View? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.fragment_dancer_picker, container, false)

        sharedPrefs = SharedPrefs(activity!!)
        dbHelper = ZSLDBHelper(activity!!)

        // NumberPicker needs at least maxValue - minValue + 1 = 24 displayed labels for this range
        // or it throws, so changing the range means resizing the array below as well.
        v!!.picker.minValue = 1
        v!!.picker.maxValue = 24
        v!!.picker.value = 1
        v!!.picker.displayedValues = arrayOf(
            "حالت 1" ,
            "حالت 2" ,
            "حالت 3" ,
            "حالت 4" ,
            "حالت 5" ,
            "حالت 6" ,
            "حالت 7" ,
            "حالت 8" ,
            "حالت 9" ,
            "حالت 10" ,
            "حالت 11" ,
            "حالت 12" ,
            "حالت 13" ,
            "حالت 14" ,
            "حالت 15" ,
            "حالت 16" ,
            "حالت 17" ,
            "حالت 18" ,
            "حالت 19" ,
            "حالت 20" ,
            "حالت 21" ,
            "حالت 22" ,
            "حالت 23" ,
            "حالت 24"
        )

        v!!.btn_dancer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // picker.value is the raw number 1..24, not its label, so the third choice sends
                // sel=3. picker resolves through the fragment's own view, which is v once
                // onCreateView has returned it.
                sendSms(
                    activity!!,
                    dbHelper!!.getSetting()[0].password + ",dancer=" + sharedPrefs!!.dancerIndex + ",mode=effect,sel=" + picker.value + ",#"
                )
            }
        })
        return v
    }

    // Without SEND_SMS this only asks for permission, after a denial with a toast. The command is
    // not sent, so the user must tap again after granting.
    private fun sendSms(context: Context, body: String) {
        // Below Marshmallow permissions are granted at install time, so the message is sent
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity!!.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    Toast.makeText(
                        context,
                        "You need to grant SEND SMS permission to send sms", Toast.LENGTH_SHORT
                    ).show()
                }
                // Request code 100 is the one matched in onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS
                    ),
                    100
                )
            } else {
                val smsManager = SmsManager.getDefault()
                // The number and password both come from the first settings row. With null intents
                // there is no delivery callback, so the toast only confirms the message was handed
                // to the system.
                smsManager.sendTextMessage(
                    dbHelper!!.getSetting()[0].simcard, null, body, null,
                    null
                )
                Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
            }
        } else {
            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(
                dbHelper!!.getSetting()[0].simcard, null, body, null,
                null
            )
            Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
        }
    }

    // Shows a toast only when SEND_SMS, the first requested permission, was granted; a denial
    // produces no feedback.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, "Permission Granted", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
