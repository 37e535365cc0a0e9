/*
 * Lists the coolers stored in the local database, lets the user add, edit and delete them, and
 * controls the devices by sending SMS commands to the SIM number saved in settings. Row clicks
 * from the adapter arrive with a position. That position indexes a fresh getCooler() read, and
 * position + 1 is the cooler number placed in the command text. Replies come back through a
 * broadcast receiver that is registered in onResume and unregistered in onPause. It accepts only
 * messages from the saved SIM number, writes the parsed values to the database, and rebuilds the
 * list. Each change is shown by building a new adapter from a new database read, not by updating
 * the current one.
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
import android.os.Handler
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.quaranor.zsl.R
import ir.quaranor.zsl.adapters.CoolerAdapter
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.Cooler
import ir.quaranor.zsl.utils.SadeghDialog
import kotlinx.android.synthetic.main.activity_cooler.*

class CoolerActivity : AppCompatActivity(), CoolerAdapter.OnCoolerClickListener {

    // Created in onCreate before the RecyclerView is configured; lateinit means any access before
    // that throws.
    private lateinit var linearLayoutManagerDevice: LinearLayoutManager
    // Created in onCreate and created again in the receiver from the broadcast context; every
    // click handler here dereferences it with !!.
    var dbHelper: ZSLDBHelper? = null
    // Latest snapshot from getCooler(); it is replaced after each add, edit, delete, refresh and
    // incoming reply, and the adapter is rebuilt from it.
    var list: ArrayList<Cooler>? = null
    // Holds the last Cooler built by the add dialog; it is appended to the list just before the
    // list is reloaded.
    private var cooler: Cooler? = null
    // Action string used both for the IntentFilter in onResume and for the check inside the
    // receiver.
    private val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"
    // Accumulates the bodies of all PDUs of one broadcast; the receiver resets it to empty at the
    // start of each SMS_RECEIVED.
    private var msg = ""
    // Sender address of the last PDU processed, compared against the saved SIM number to accept or
    // ignore a reply.
    private var phoneNo: String? = ""

    // Builds the list from the database and wires the back, refresh, status-request and add
    // buttons; dbHelper must be created first because every listener and the initial load use it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cooler)
        dbHelper = ZSLDBHelper(this)

        // Goes back by starting MainActivity through an explicit intent rather than by finishing
        // this activity.
        linear_back.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        // The database is read at once, but the new adapter is set and the spinner stopped only
        // after 1000 ms, so the refresh indicator shows for at least a second.
        refresh_cooler.setOnRefreshListener {
            list = dbHelper?.getCooler()
            Handler().postDelayed({
                recycler_cooler.adapter = list?.let { CoolerAdapter(this, it, this) }
                refresh_cooler.isRefreshing = false
            }, 1000)

        }
        // A status request is sent only when settings look complete: SIM number exactly 11
        // characters and password exactly 4, e.g. password 1234 gives the text "1234,status#". The
        // answer is handled later by mReceiver, not here.
        img_update.setOnClickListener {
            if (dbHelper!!.getSetting()[0].simcard.length == 11
                && dbHelper!!.getSetting()[0].password.length == 4
            )
                sendSms(this, "${dbHelper!!.getSetting()[0].password},status#")
            else
                Toast.makeText(
                    this,
                    "تنظیمات سیستم کامل نشده است",
                    Toast.LENGTH_LONG
                ).show()

        }

        // Initial snapshot; if dbHelper were null the adapter would stay unset because of the let
        // below.
        list = dbHelper?.getCooler()

        linearLayoutManagerDevice = LinearLayoutManager(this)
        linearLayoutManagerDevice.orientation = RecyclerView.VERTICAL
        recycler_cooler.layoutManager = linearLayoutManagerDevice
        // Tells the RecyclerView its own size does not change with adapter contents, so item
        // changes do not trigger a re-measure of the view itself.
        recycler_cooler.setHasFixedSize(true)
        recycler_cooler.adapter = list?.let { CoolerAdapter(this, it, this) }

        // Same completeness check as the status button: adding a cooler is blocked until the SIM
        // number has 11 characters and the password 4.
        img_add.setOnClickListener {
            if (dbHelper!!.getSetting()[0].simcard.length == 11
                && dbHelper!!.getSetting()[0].password.length == 4
            )
                showAddDeviceDialog()
            else
                Toast.makeText(
                    this,
                    "ابتدا تنظیمات را کامل کنید",
                    Toast.LENGTH_LONG
                ).show()
        }
    }

    // Asks for confirmation before deleting the row at position; title and id come from a new
    // getCooler() read, so the adapter's order must match the database's order for the right row
    // to be named and deleted.
    override fun onOnOffDeleteCoolerClick(position: Int) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_delete)
        var dialogView = sadeghDialog.startDialog()
        sadeghDialog.stopCancelDialog()
        //////////////////////////////////////////////////////////// views
        val txtTitle = dialogView.findViewById<TextView>(R.id.txt_title)
        val txtDescription = dialogView.findViewById<TextView>(R.id.txt_description)
        val btnAccept = dialogView.findViewById<Button>(R.id.btn_accept)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        txtTitle.text = "حذف کولر"
        txtDescription.text = "آیا از حذف ${dbHelper!!.getCooler()[position].title} اطمینان دارید؟"
        btnCancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }
        btnAccept.setOnClickListener {
            // Deletes by the database id of the row at position, then reloads and replaces the
            // adapter so positions line up with the database again.
            dbHelper?.deleteCooler(dbHelper!!.getCooler()[position].id.toInt())
            list = dbHelper?.getCooler()
            recycler_cooler.adapter = list?.let { CoolerAdapter(this, it, this) }
            sadeghDialog.closeDialog()
        }
    }

    // Opens the edit dialog with the current title, id and type of the row at position, each read
    // from the database rather than from the list field.
    override fun onOnOffEditCoolerClick(position: Int) {
        showEditDeviceDialog(
            dbHelper!!.getCooler()[position].title,
            dbHelper!!.getCooler()[position].id.toInt(),
            dbHelper!!.getCooler()[position].type
        )
    }

    // Sends the older on command with the cooler number as position + 1, e.g. password 1234 and
    // position 0 give "1234,on,c@1#".
    override fun onOnOffOnCoolerClick(position: Int) {
        sendSms(
            this,
            "${dbHelper!!.getSetting()[0].password},on,c@${position + 1}#"
        )
    }

    // Same as the on command with "off", e.g. position 2 gives "1234,off,c@3#".
    override fun onOnOffOffCoolerClick(position: Int) {
        sendSms(
            this,
            "${dbHelper!!.getSetting()[0].password},off,c@${position + 1}#"
        )
    }

    // Same confirmation and delete flow as onOnOffDeleteCoolerClick, reached from the other row
    // style of the adapter.
    override fun onOpenCloseDeleteCoolerClick(position: Int) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_delete)
        var dialogView = sadeghDialog.startDialog()
        sadeghDialog.stopCancelDialog()
        //////////////////////////////////////////////////////////// views
        val txtTitle = dialogView.findViewById<TextView>(R.id.txt_title)
        val txtDescription = dialogView.findViewById<TextView>(R.id.txt_description)
        val btnAccept = dialogView.findViewById<Button>(R.id.btn_accept)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        txtTitle.text = "حذف کولر"
        txtDescription.text = "آیا از حذف ${dbHelper!!.getCooler()[position].title} اطمینان دارید؟"
        btnCancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }
        btnAccept.setOnClickListener {
            dbHelper?.deleteCooler(dbHelper!!.getCooler()[position].id.toInt())
            list = dbHelper?.getCooler()
            recycler_cooler.adapter = list?.let { CoolerAdapter(this, it, this) }
            sadeghDialog.closeDialog()
        }
    }

    // Same as onOnOffEditCoolerClick for the other row style.
    override fun onOpenCloseEditCoolerClick(position: Int) {
        showEditDeviceDialog(
            dbHelper!!.getCooler()[position].title,
            dbHelper!!.getCooler()[position].id.toInt(),
            dbHelper!!.getCooler()[position].type
        )
    }

    // Newer key=value command format, e.g. position 1 and password 1234 give
    // "1234,cooler,c=2,power=1,#".
    override fun onOnOffNewOnCoolerClick(position: Int) {
        sendSms(
            this,
            "${dbHelper!!.getSetting()[0].password},cooler,c=${position + 1},power=1,#"
        )
    }

    // Same format with power=0, e.g. position 0 gives "1234,cooler,c=1,power=0,#".
    override fun onOnOffNewOffCoolerClick(position: Int) {
        sendSms(
            this,
            "${dbHelper!!.getSetting()[0].password},cooler,c=${position + 1},power=0,#"
        )
    }

    // Temperature is chosen in a dialog first; nothing is sent until that dialog is accepted.
    override fun onOnOffNewTempCoolerClick(position: Int) {
        showTempDialog(position)
    }

    // The seek bar updates the label as it moves, and the accept button reads the label text, not
    // the seek bar, so the label is the value that is sent.
    private fun showTempDialog(position: Int) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_temp)
        var dialogView = sadeghDialog.startDialog()
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        val btnAccept = dialogView.findViewById<Button>(R.id.btn_accept)
        val txtTemp = dialogView.findViewById<TextView>(R.id.txt_alpha)
        val seekBar = dialogView.findViewById<SeekBar>(R.id.seekbar)
        seekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is offset by 16 degrees, e.g. progress 0 shows 16 and progress 8 shows
                // 24; the top value depends on the seek bar max set in the layout.
                val temperature = (progress + 16)
                txtTemp.text = temperature.toString()

            }

            override fun onStartTrackingTouch(seek: SeekBar) {
            }

            override fun onStopTrackingTouch(seek: SeekBar) {
            }
        })
        btnCancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }
        // Sends power=1 together with the temperature, e.g. position 2 and label 24 give
        // "1234,cooler,power=1,c=3,temp=24,#", then closes the dialog.
        btnAccept.setOnClickListener {
            sendSms(
                this,
                "${dbHelper!!.getSetting()[0].password},cooler,power=1,c=${position + 1},temp=${txtTemp.text.toString()},#"
            )
            sadeghDialog.closeDialog()
        }
    }

    // The type string carries two choices: the cooler kind (picker values 1 to 3) and whether it
    // is a _NEW variant (the switch). The dialog splits the current type into these two controls,
    // and on accept it joins them back into one of six type strings.
    private fun showEditDeviceDialog(name: String, id: Int, type: String) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_edit_cooler)
        var dialogView = sadeghDialog.startDialog()
        val etxtDevice = dialogView.findViewById<EditText>(R.id.etxt_device)
        etxtDevice.setText(name)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        val btnAccept = dialogView.findViewById<Button>(R.id.btn_accept)
        val switchTemp = dialogView.findViewById<SwitchCompat>(R.id.switch_temp)
        val picker = dialogView.findViewById<NumberPicker>(R.id.picker_cooler)
        // The switch is turned on only for the three _NEW types; for the others it keeps whatever
        // state the layout gives it.
        if (type == "STANDING_COOLER_NEW" || type == "TWO_PIECES_COOLER_NEW" || type == "WINDOW_COOLER_NEW")
            switchTemp.isChecked = true
        btnCancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }
        // Picker values 1, 2 and 3 are shown through displayedValues as the three labels below;
        // turning wrapping off stops the wheel from cycling from 3 back to 1.
        picker.minValue = 1
        picker.maxValue = 3
        picker.value = 1
        picker.wrapSelectorWheel = false
        picker.displayedValues =
            arrayOf<String>(
                "کولر ایستاده",
                "کولر دو تیکه",
                "کولر پنجره ای"
            )
        // Preselects the kind from the type; a type not in this list leaves the picker at 1.
        when (type) {
            "STANDING_COOLER" -> {
                picker.value = 1
            }
            "TWO_PIECES_COOLER" -> {
                picker.value = 2
            }
            "WINDOW_COOLER" -> {
                picker.value = 3
            }
            "STANDING_COOLER_NEW" -> {
                picker.value = 1
            }
            "TWO_PIECES_COOLER_NEW" -> {
                picker.value = 2
            }
            "WINDOW_COOLER_NEW" -> {
                picker.value = 3
            }
        }
        // An empty name only shows a toast and changes nothing; in both cases the dialog is closed
        // at the end.
        btnAccept.setOnClickListener {
            if (etxtDevice.text.isNotEmpty()) {
                // e.g. switch on with picker 2 stores "TWO_PIECES_COOLER_NEW", and switch off with
                // picker 3 stores "WINDOW_COOLER"; the id is passed as a string.
                if (switchTemp.isChecked) {
                    when (picker.value) {
                        1 -> {
                            dbHelper?.updateCooler(
                                id.toString(),
                                etxtDevice.text.toString(),
                                "STANDING_COOLER_NEW"
                            )
                        }
                        2 -> {
                            dbHelper?.updateCooler(
                                id.toString(),
                                etxtDevice.text.toString(),
                                "TWO_PIECES_COOLER_NEW"
                            )
                        }
                        3 -> {
                            dbHelper?.updateCooler(
                                id.toString(),
                                etxtDevice.text.toString(),
                                "WINDOW_COOLER_NEW"
                            )
                        }
                    }

                } else {
                    when (picker.value) {
                        1 -> {
                            dbHelper?.updateCooler(
                                id.toString(),
                                etxtDevice.text.toString(),
                                "STANDING_COOLER"
                            )
                        }
                        2 -> {
                            dbHelper?.updateCooler(
                                id.toString(),
                                etxtDevice.text.toString(),
                                "TWO_PIECES_COOLER"
                            )
                        }
                        3 -> {
                            dbHelper?.updateCooler(
                                id.toString(),
                                etxtDevice.text.toString(),
                                "WINDOW_COOLER"
                            )
                        }
                    }
                }
                // Reloads after the update so the renamed or retyped cooler shows at once.
                list = dbHelper?.getCooler()
                recycler_cooler.adapter = list?.let { CoolerAdapter(this, it, this) }
            } else
                Toast.makeText(
                    this,
                    "ابتدا نام دستگاه را وارد کنید",
                    Toast.LENGTH_LONG
                ).show()
            // Runs whether or not the name was empty, so after the empty-name toast the user must
            // reopen the dialog.
            sadeghDialog.closeDialog()
        }
    }

    // Same kind-and-switch scheme as the edit dialog, but it inserts a new row: a Cooler with id 0
    // and fourth field "2" is built, and addCooler gets the same name, type and "2".
    private fun showAddDeviceDialog() {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_cooler)
        var dialogView = sadeghDialog.startDialog()
        val etxtDevice = dialogView.findViewById<EditText>(R.id.etxt_device)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)
        val btnAccept = dialogView.findViewById<Button>(R.id.btn_accept)
        val switchTemp = dialogView.findViewById<SwitchCompat>(R.id.switch_temp)
        val picker = dialogView.findViewById<NumberPicker>(R.id.picker_cooler)
        btnCancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }
        picker.minValue = 1
        picker.maxValue = 3
        picker.value = 1
        picker.wrapSelectorWheel = false
        picker.displayedValues =
            arrayOf<String>(
                "کولر ایستاده",
                "کولر دو تیکه",
                "کولر پنجره ای"
            )
        btnAccept.setOnClickListener {
            if (etxtDevice.text.isNotEmpty()) {
                // Switch off selects the plain type strings and switch on the _NEW ones, e.g.
                // switch off with picker 1 gives "STANDING_COOLER".
                if (!switchTemp.isChecked) {
                    when (picker.value) {
                        1 -> {
                            cooler = Cooler(
                                0,
                                etxtDevice.text.toString(),
                                "STANDING_COOLER",
                                "2"
                            )
                            dbHelper?.addCooler(
                                etxtDevice.text.toString(),
                                "STANDING_COOLER",
                                "2"
                            )
                        }
                        2 -> {
                            cooler = Cooler(
                                0,
                                etxtDevice.text.toString(),
                                "TWO_PIECES_COOLER",
                                "2"
                            )
                            dbHelper?.addCooler(
                                etxtDevice.text.toString(),
                                "TWO_PIECES_COOLER",
                                "2"
                            )
                        }
                        3 -> {
                            cooler = Cooler(
                                0,
                                etxtDevice.text.toString(),
                                "WINDOW_COOLER",
                                "2"
                            )
                            dbHelper?.addCooler(
                                etxtDevice.text.toString(),
                                "WINDOW_COOLER",
                                "2"
                            )
                        }
                    }
                } else {
                    when (picker.value) {
                        1 -> {
                            cooler = Cooler(
                                0,
                                etxtDevice.text.toString(),
                                "STANDING_COOLER_NEW",
                                "2"
                            )
                            dbHelper?.addCooler(
                                etxtDevice.text.toString(),
                                "STANDING_COOLER_NEW",
                                "2"
                            )
                        }
                        2 -> {
                            cooler = Cooler(
                                0,
                                etxtDevice.text.toString(),
                                "TWO_PIECES_COOLER_NEW",
                                "2"
                            )
                            dbHelper?.addCooler(
                                etxtDevice.text.toString(),
                                "TWO_PIECES_COOLER_NEW",
                                "2"
                            )
                        }
                        3 -> {
                            cooler = Cooler(
                                0,
                                etxtDevice.text.toString(),
                                "WINDOW_COOLER_NEW",
                                "2"
                            )
                            dbHelper?.addCooler(
                                etxtDevice.text.toString(),
                                "WINDOW_COOLER_NEW",
                                "2"
                            )
                        }
                    }
                }
                list?.add(cooler!!)
                // The list is then replaced by a fresh database read, so the shown rows carry the
                // ids the database assigned.
                list = dbHelper?.getCooler()
                recycler_cooler.adapter = list?.let { CoolerAdapter(this, it, this) }
            } else
                Toast.makeText(
                    this,
                    "ابتدا نام دستگاه را وارد کنید",
                    Toast.LENGTH_LONG
                ).show()
            // Closes the dialog after both a save and the empty-name toast.
            sadeghDialog.closeDialog()
        }

    }

    // From API 23 on, SEND_SMS is checked at run time. If it is missing, a request is made and
    // this message is not sent, so the user must repeat the action after granting. Below API 23 it
    // sends directly. The destination is always the saved SIM number.
    private fun sendSms(context: Context, sms: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                // Marshmallow+
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    // This is called if user has denied the permission before
                    Toast.makeText(
                        context,
                        "You need to grant SEND SMS permission to send sms", Toast.LENGTH_SHORT
                    ).show()
                }
                // Requests both SEND_SMS and RECEIVE_SMS in one prompt under code 100, which
                // onRequestPermissionsResult matches.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS
                    ),
                    100
                )
            } else {
                //Get the SmsManager instance and call the sendTextMessage method to send message
                val smsManager = SmsManager.getDefault()
                // The null service centre uses the default one, and the null sent and delivery
                // intents mean no send status comes back, so the toast that follows confirms only
                // that the call returned.
                smsManager.sendTextMessage(
                    dbHelper!!.getSetting()[0].simcard,
                    null,
                    sms,
                    null,
                    null
                )
                Toast.makeText(
                    context,
                    "درخواست شما با موفقیت ارسال شد",
                    Toast.LENGTH_LONG
                ).show()

            }
        } else {
            //Get the SmsManager instance and call the sendTextMessage method to send message
            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(
                dbHelper!!.getSetting()[0].simcard,
                null,
                sms,
                null,
                null
            )
            Toast.makeText(
                context,
                "درخواست شما با موفقیت ارسال شد",
                Toast.LENGTH_LONG
            ).show()

        }
    }

    // Handles only code 100 and checks only the first result, which is SEND_SMS by request order;
    // it shows a toast and does not resend the command that triggered the request.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> run {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Displaying a toast
                    Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    // Parses incoming SMS replies while the activity is resumed and turns them into database
    // updates for settings and for cooler, door, lighting and plug status.
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A new helper is built from the broadcast context on every broadcast and replaces the
            // activity's instance.
            dbHelper = ZSLDBHelper(context)
            if (intent.action == SMS_RECEIVED) {
                msg = ""
                // The pdus extra holds one raw PDU per part; a multi-part message is rebuilt by
                // appending each part's body in order.
                val bundle = intent.extras!!
                val pdus = bundle.get("pdus") as Array<Any>
                val msgs = Array<SmsMessage?>(pdus.size) { null }
                for (i in msgs.indices) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the PDU format extra is passed along, since the one-argument
                        // createFromPdu cannot tell the encoding.
                        val format = bundle.getString("format")
                        msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                    } else
                        msgs[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                    msg += msgs[i]!!.messageBody
                    // Overwritten on each part, so it ends as the sender of the last PDU.
                    phoneNo = msgs[i]!!.originatingAddress
                }
                // One more than the number of newlines, which equals lines.size below, e.g.
                // "x\ny\nz" gives 3; it bounds the loops over lines.
                val lineCount = countMatches(
                    msg,
                    "\n"
                ) + 1
                val lines = msg.split("\n")
                // Builds the international form by dropping the first character and prefixing +98,
                // e.g. "09120000000" becomes "+989120000000", because the sender address may come
                // in either form.
                val internationalSimcard =
                    "+98" + dbHelper?.getSetting()!![0].simcard.drop(1)
                // Only replies from the saved SIM number are parsed; anything else skips to the
                // updateRecycler call at the end.
                if (phoneNo == dbHelper?.getSetting()!![0].simcard || phoneNo == internationalSimcard) {
                    if (msg != "") {
                        // Parsing starts at the second line; the first line is never read, and a
                        // one-line message changes nothing.
                        if (lines.size > 1 && lines[1].isNotEmpty()) {
                            // Stores the percentage between "Power Signal=" and "%", e.g. "Power
                            // Signal=75%" stores "75"; this runs before the header check below.
                            if (lines[1].contains("Power Signal=", true)) {
                                val signal = lines[1].substringAfter("Power Signal=").substringBefore("%")
                                dbHelper!!.setAntenna(signal)
                            }
                            // An exact second line of "Fire Confige" or "Secure Confige" switches
                            // to configuration parsing; both branches refresh and return, so the
                            // per-line status parsing below is skipped.
                            when (lines[1]) {
                                "Fire Confige" -> {
                                    // Each line from index 1 is checked for the keys in this order
                                    // and the first match wins; the value is everything after the
                                    // first "=", e.g. "sms=1" calls setFireSms("1").
                                    for (i in 1 until lineCount) {
                                        if (lines[i].contains("active=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setFireActive(value)
                                        } else if (lines[i].contains("sms=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setFireSms(value)
                                        } else if (lines[i].contains("alarm=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setFireAlarm(value)
                                        } else if (lines[i].contains("light=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setFireLight(value)
                                        } else if (lines[i].contains("valve=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setFireGas(value)
                                        } else if (lines[i].contains("timer=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setFireTimer(value)
                                        }
                                    }
                                    updateRecycler()
                                    return
                                }
                                "Secure Confige" -> {
                                    for (i in 1 until lineCount) {
                                        // "active2=1" does not contain "active=", so it reaches
                                        // its own branch even though "active=" is tested first.
                                        if (lines[i].contains("active=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setTheftTheft(value)
                                        } else if (lines[i].contains("active2=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setTheftTheft2(value)
                                        } else if (lines[i].contains("sms=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setTheftSms(value)
                                        } else if (lines[i].contains("alarm=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setTheftAlarm(value)
                                        } else if (lines[i].contains("light=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setTheftLight(value)
                                        } else if (lines[i].contains("rem_status=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setRemote(value)
                                        } else if (lines[i].contains("timer=", true)) {
                                            val value = lines[i].substringAfter("=")
                                            dbHelper!!.setTheftTimer(value)
                                        }
                                    }
                                    updateRecycler()
                                    return
                                }
                            }
                            // The first character of each line picks the target: f and s set the
                            // fire and theft active flags, while c, d, l and p update cooler,
                            // door, lighting and plug status; other lines are ignored.
                            for (i in 1 until lineCount) {
                                val line = lines[i]
                                val type = line.take(1)
                                when (type) {
                                    "f" -> {
                                        // The character at index 5 must be "A" to store "1"; any
                                        // other character, or a line too short to have one, stores
                                        // "0".
                                        if (line.getOrNull(5)?.toString() == "A")
                                            dbHelper!!.setFireActive("1")
                                         else
                                            dbHelper!!.setFireActive("0")
                                    }
                                    "s" -> {
                                        // Same rule at index 4 for the theft flag.
                                        if (line.getOrNull(4)?.toString() == "A")
                                            dbHelper!!.setTheftTheft("1")
                                         else
                                            dbHelper!!.setTheftTheft("0")
                                    }
                                    "c" -> {
                                        // e.g. "c@2=1" gives key "c@2", so updateStatusCooler("2",
                                        // "1"). A line without "=" passes the whole line as both
                                        // key text and status, since both substring calls return
                                        // the input when the delimiter is missing.
                                        val key = line.substringBefore("=")
                                        val status = line.substringAfter("=")
                                        dbHelper?.updateStatusCooler(
                                            key.substringAfter("@"),
                                            status
                                        )
                                    }
                                    "d" -> {
                                        val key = line.substringBefore("=")
                                        val status = line.substringAfter("=")
                                        dbHelper?.updateStatusDoor(
                                            key.substringAfter("@"),
                                            status
                                        )
                                    }
                                    "l" -> {
                                        val key = line.substringBefore("=")
                                        val status = line.substringAfter("=")
                                        dbHelper?.updateStatusLighting(
                                            key.substringAfter("@"),
                                            status
                                        )
                                    }
                                    "p" -> {
                                        val key = line.substringBefore("=")
                                        val status = line.substringAfter("=")
                                        dbHelper?.updateStatusPlug(
                                            key.substringAfter("@"),
                                            status
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs for every broadcast this receiver gets, accepted or not, so the list always
            // reflects the database after an SMS arrives.
            updateRecycler()
        }
    }

    // Counts occurrences by restarting the search one character after each match start, so
    // overlapping matches count, e.g. "aaa" with "aa" gives 2; here it is only called with "\n".
    fun countMatches(text: String, template: String): Int {
        var count = 0
        var i = 0
        while (true) {
            var index = text.indexOf(template, i)
            if (index!=-1) {
                count++
                i = index+1
            } else {
                break
            }
        }
        return count
    }

    // Replaces the adapter with one built from a fresh read; if dbHelper is null the current
    // adapter stays.
    private fun updateRecycler() {
        list = dbHelper?.getCooler()
        recycler_cooler.adapter = list?.let { CoolerAdapter(this, it, this) }
    }

    // Registering here means replies that arrive while the activity is paused are not parsed by
    // this activity.
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(SMS_RECEIVED)
        registerReceiver(mReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        // Must stay paired with registration in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver)
    }
}
