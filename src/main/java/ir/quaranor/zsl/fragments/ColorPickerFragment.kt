/*
 * Builds a screen where the user picks one of thirteen fixed colors from a vertical list and an
 * opacity from a seek bar, then sends that choice as a text message. Tapping a row calls back into
 * onItemClick, which stores the hex code and a one-based position and paints the preview. The seek
 * bar updates the stored alpha and the preview's opacity. The send button builds a comma-separated
 * command from the stored password, the saved dancer index, the position and the opacity, and
 * passes it to sendSms, which either sends it to the stored SIM number or asks for permission.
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
import android.widget.SeekBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.quaranor.zsl.R
import ir.quaranor.zsl.adapters.ColorAdapter
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.Color
import ir.quaranor.zsl.utils.SharedPrefs

import kotlinx.android.synthetic.main.fragment_color_picker.view.*

class ColorPickerFragment : Fragment(), ColorAdapter.OnColorClickListener {

    private var sharedPrefs: SharedPrefs? = null
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var dbHelper: ZSLDBHelper? = null

    private var v: View? = null
    // Stays empty until a row is tapped; the send button checks for this to refuse sending before
    // any color has been chosen.
    private var colorCode: String = ""
    // Opacity percentage from the seek bar, starting at 100; it sets both the preview's view alpha
    // and the density field of the message.
    private var alpha: Int = 100
    // One-based index of the chosen row, sent as the sel field; it stays 0 until a row is tapped.
    private var colorPosition = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        v = inflater.inflate(R.layout.fragment_color_picker, container, false)

        // activity!! throws if the fragment is not attached; both helpers are created again each
        // time the view is created.
        sharedPrefs = SharedPrefs(activity!!)
        dbHelper = ZSLDBHelper(activity!!)

        // List order matters: a row's index plus one becomes the sel value in the message, so
        // reordering or inserting colors changes the number sent for a color, e.g. the entry with
        // code ff0000 is ninth, so tapping it sends sel=9.
        val colors = ArrayList<Color>()
        colors.add(
            Color(
                "مشکی",
                "000000"
            )
        )
        colors.add(
            Color(
                "آبی",
                "0000FF"
            )
        )
        colors.add(
            Color(
                "قهوه ای",
                "996633"
            )
        )
        colors.add(
            Color(
                "نیلی",
                "00FFFF"
            )
        )
        colors.add(
            Color(
                "سبز",
                "00FF00"
            )
        )
        colors.add(
            Color(
                "صورتی",
                "FF00FF"
            )
        )
        colors.add(
            Color(
                "نارنجی",
                "FFA500"
            )
        )
        colors.add(
            Color(
                "بنفش",
                "800080"
            )
        )
        colors.add(
            Color(
                "قرمز",
                "ff0000"
            )
        )
        colors.add(
            Color(
                "زرد",
                "FFFF00"
            )
        )
        colors.add(
            Color(
                "سفید",
                "FFFFFF"
            )
        )
        colors.add(
            Color(
                "خاکستری",
                "808080"
            )
        )
        colors.add(
            Color(
                "نقره ای",
                "C0C0C0"
            )
        )

        linearLayoutManager = LinearLayoutManager(activity!!)
        linearLayoutManager.orientation = RecyclerView.VERTICAL

        v!!.recycler_color.layoutManager = linearLayoutManager
        v!!.recycler_color.setHasFixedSize(true)
        // The fragment passes itself as the listener, so the adapter reports taps through
        // onItemClick.
        v!!.recycler_color.adapter = ColorAdapter(activity!!, colors, this)

        v!!.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The field keeps the raw progress, while the local alpha below, which shadows it,
                // is the 0.0–1.0 fraction the view needs, e.g. progress 40 gives view alpha 0.4.
                v!!.txt_alpha.text = progress.toString()
                alpha = progress
                val alpha = alpha.toDouble() / 100.toDouble()
                v!!.view_color.alpha = alpha.toFloat()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        v!!.btn_color.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sending waits until onItemClick has stored a code, so colorPosition is then at
                // least 1.
                if (colorCode != "") {
                    // Density is the opacity divided by ten and truncated, so 100 sends 10 and 57
                    // sends 5; the password comes from the first settings row returned by
                    // getSetting.
                    sendSms(
                        activity!!,
                        dbHelper!!.getSetting()[0].password + ",dancer=" + sharedPrefs!!.dancerIndex + ",mode=table,sel=" + colorPosition + ",density=" + (alpha.toDouble() / 10).toInt() + ",#"
                    )
                } else {
                    Toast.makeText(activity, "ابتدا یک رنگ را انتخاب کنید", Toast.LENGTH_LONG)
                        .show()
                }
            }
        })
        return v
    }

    // ColorAdapter calls this when a row is tapped. position is zero-based, so one is added before
    // storing it. parseColor needs the leading '#' and throws on a malformed code.
    override fun onItemClick(title: String, code: String, position: Int) {
        colorCode = code
        colorPosition = position + 1
        v!!.view_color.setBackgroundColor(
            android.graphics.Color.parseColor(
                "#$code"
            )
        )
    }


    // Without SEND_SMS this only asks for permission, after a denial with a toast. Nothing is
    // queued, so the user must tap again after granting.
    private fun sendSms(context: Context, body: String) {
        // Below Marshmallow permissions are granted at install time, so the message is sent
        // without a runtime check.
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
                // The destination is the simcard field of the first settings row; with both
                // intents null there is no sent or delivery callback, so the success toast only
                // means the message was handed to the system.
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

    // Shows a toast only when the first requested permission, SEND_SMS, was granted; a denial
    // passes silently.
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
