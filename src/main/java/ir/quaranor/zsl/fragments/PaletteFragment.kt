/*
 * Lets the user pick a color and a 0–100 intensity, previews both in a swatch view, and sends them
 * as a comma-separated text message to the phone number stored in the settings database. The
 * picker observer fills the red, green and blue fields and the hex string, and the seek bar
 * updates the alpha field. The button reads those fields, builds the message with the stored
 * password and the saved dancer index, and hands it to sendSms. On Android M and later, sending
 * needs the SEND_SMS runtime permission, which is requested first when missing.
 */
package ir.quaranor.zsl.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import ir.quaranor.zsl.R
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.utils.SharedPrefs

import top.defaults.colorpicker.ColorObserver
import top.defaults.colorpicker.ColorPickerView

class PaletteFragment : Fragment() {

    private lateinit var sharedPrefs: SharedPrefs;
    private lateinit var dbHelper: ZSLDBHelper
    private lateinit var v:View
    /**
     * The three components stay null until the picker reports a color, and the button checks all
     * three before sending.
     */
    private var red:Int?=null
    private var green:Int?=null
    private var blue:Int?=null
    private var hexColor:String = ""
    /**
     * Seek bar progress read as a percentage; the default of 100 means a fully opaque preview and
     * density 10.
     */
    private var alpha = 100

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        v= inflater.inflate(R.layout.fragment_palette, container,false)
        // The helpers are built from the host activity, so this throws if the fragment is not
        // attached.
        sharedPrefs = SharedPrefs(activity!!)
        dbHelper = ZSLDBHelper(activity!!)

        v.findViewById<ColorPickerView>(R.id.color_picker).setInitialColor(Color.RED)
        v.findViewById<ColorPickerView>(R.id.color_picker).subscribe(object: ColorObserver {
            override fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean) {
                red = Color.red(color);
                green = Color.green(color);
                blue = Color.blue(color);


                // Drops the alpha byte from the ARGB hex, e.g. 0xFFFF8000 gives "ffff8000" and
                // then "#FF8000".
                hexColor = "#"+Integer.toHexString(color).substring(2).uppercase()
                v.findViewById<View>(R.id.view_color).setBackgroundColor(Color.parseColor(hexColor))
            }
        })

        v.findViewById<SeekBar>(R.id.seekbar).setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                (v.findViewById<TextView>(R.id.txt_alpha)).text = progress.toString()
                alpha = progress
                // Maps progress to the 0.0–1.0 range of View.alpha, e.g. 47 gives 0.47.
                val fraction = alpha.toDouble() / 100

                v.findViewById<View>(R.id.view_color).alpha = fraction.toFloat()

            }

            override fun onStartTrackingTouch(seek: SeekBar) {

            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })

        v.findViewById<AppCompatButton>(R.id.btn_color).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (red!=null && green!=null && blue!=null){
                    // Density is alpha divided by ten and truncated, e.g. 47 gives 4, so red 255,
                    // green 128 and blue 0 yield
                    // password,dancer=N,mode=client,255,128,0,density=4,#. The password comes from
                    // the first settings row.
                    sendSms(activity!!,dbHelper.getSetting()[0].password+",dancer="+sharedPrefs.dancerIndex+",mode=client,"+red.toString()+","+ green.toString() +","+blue.toString()+",density="+(alpha.toDouble() / 10).toInt()+",#")

                }else{
                    Toast.makeText(activity,"ابتدا یک رنگ را انتخاب کنید",Toast.LENGTH_LONG).show()
                }
            }

        })
        return v
    }

    private fun sendSms(context: Context, message:String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // When the permission is missing, it is requested and this call returns without
            // sending; the message is not kept for a later retry.
            if ( activity!!.checkSelfPermission( Manifest.permission.SEND_SMS ) != PackageManager.PERMISSION_GRANTED ) {
                // Permission is not granted
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    Toast.makeText(context, "You need to grant SEND SMS permission to send sms", Toast.LENGTH_SHORT).show();
                }
                // Request code 100 is the value matched in onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS),
                    100
                )
            } else{
                val smsManager: SmsManager = SmsManager.getDefault()
                // The recipient is the simcard field of the first settings row, and no sent or
                // delivery intents are passed.
                smsManager.sendTextMessage(dbHelper.getSetting()[0].simcard, null, message, null, null)
                Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
            }
        }else{

            // Below M, the permission is granted at install, so the message is sent directly.
            val smsManager: SmsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(dbHelper.getSetting()[0].simcard, null, message, null, null)
            Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and a grant only shows a toast.
        if (requestCode==100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Toast.makeText(this.activity,"Permission Granted",Toast.LENGTH_LONG).show()
        }
    }



}
