/*
 * Shows the stored plug-type devices in a RecyclerView. Dialogs let the user add, rename, retype
 * and delete them through ZSLDBHelper, and after each change the list is reloaded from getPlug()
 * and a new adapter is built. Adapter callbacks turn row actions into SMS commands made of the
 * password, a verb, "p@" and the 1-based row number, sent to the SIM number in the first settings
 * row. A broadcast receiver is registered only between onResume and onPause. It parses replies
 * from that number, writes signal strength, alarm settings and per-device statuses back to the
 * database, then refreshes the list. The dbHelper and list fields are shared by all of these
 * paths, so each path reads and replaces the same state.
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
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ir.quaranor.zsl.R
import ir.quaranor.zsl.adapters.PlugAdapter
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.Plug
import ir.quaranor.zsl.utils.SadeghDialog

/**
 * Acts as the PlugAdapter click listener, so every row action arrives here only as a position in
 * the list currently shown.
 */
class PlugActivity : AppCompatActivity(), PlugAdapter.OnPlugClickListener {
    private lateinit var linearLayoutManagerDevice : LinearLayoutManager
    /**
     * Created in onCreate and replaced by the receiver with one built on the receiver's context;
     * the many `!!` uses assume onCreate has already run.
     */
    var dbHelper: ZSLDBHelper? = null
    /**
     * Latest result of getPlug(); when it is null the RecyclerView is given no adapter at all.
     */
    var list: ArrayList<Plug>? = null
    /**
     * Holds the Plug built by the add dialog so it can be appended to list before the reload.
     */
    private var plug: Plug? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plug)

        // Must exist before the click handlers and the first list load below, since all of them
        // dereference it.
        dbHelper = ZSLDBHelper(this)

        // Starts a new MainActivity on top of this one; this activity is not finished here.
        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }

        // Asks the device for a status report. The guard needs an 11-character SIM number and a
        // 4-character password in the first settings row, and assumes that row exists; with
        // password "1234" the SMS is "1234,status#".
        findViewById<ImageView>(R.id.img_update).setOnClickListener {
            if (
                dbHelper!!.getSetting()[0].simcard.length == 11
                && dbHelper!!.getSetting()[0].password.length == 4
            ) {
                sendSms(this, dbHelper!!.getSetting()[0].password + ",status#")
            } else {
                Toast.makeText(this, "تنظیمات سیستم کامل نشده است", Toast.LENGTH_LONG).show()
            }
        }

        // Pull-to-refresh reads the list at once, but swaps the adapter and stops the spinner only
        // after a 1000 ms delay posted to the calling thread's looper.
        findViewById<SwipeRefreshLayout>(R.id.refresh_plug).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                list = dbHelper?.getPlug()
                val handler = Handler()
                val runnable = Runnable {
                    findViewById<RecyclerView>(R.id.recycler_plug).adapter =
                        if (list != null) PlugAdapter(this@PlugActivity, list!!, this@PlugActivity) else null
                    findViewById<SwipeRefreshLayout>(R.id.refresh_plug).isRefreshing = false
                }
                handler.postDelayed(runnable, 1000)
            }
        })

        // Initial load; setHasFixedSize tells the RecyclerView that its own size does not change
        // with the adapter contents.
        list = dbHelper?.getPlug()
        linearLayoutManagerDevice = LinearLayoutManager(this)
        linearLayoutManagerDevice.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_plug).layoutManager = linearLayoutManagerDevice
        findViewById<RecyclerView>(R.id.recycler_plug).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_plug).adapter =
            if (list != null) PlugAdapter(this, list!!, this) else null

        // Same settings guard as the update button, so no device can be added before the SIM
        // number and password are set.
        findViewById<ImageView>(R.id.img_add).setOnClickListener {
            if (
                dbHelper!!.getSetting()[0].simcard.length == 11
                && dbHelper!!.getSetting()[0].password.length == 4
            ) {
                showAddDeviceDialog()
            } else {
                Toast.makeText(this, "ابتدا تنظیمات را کامل کنید", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Confirmation dialog for deletion. Both the title shown and the row deleted are read from a
     * fresh getPlug() at this position, so this relies on getPlug() returning rows in the same
     * order as the adapter's list.
     */
    override fun onOnOffDeleteLightingClick(position: Int) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_delete)
        val dialog = sadeghDialog.startDialog()
        sadeghDialog.stopCancelDialog()

        val txt_title: TextView = dialog.findViewById(R.id.txt_title)
        val txt_description: TextView = dialog.findViewById(R.id.txt_description)
        val btn_cancel: Button = dialog.findViewById(R.id.btn_cancel)
        val btn_accept: Button = dialog.findViewById(R.id.btn_accept)

        txt_title.text = "حذف دستگاه"
        txt_description.text = "آیا از حذف " + dbHelper!!.getPlug()[position].title + " اطمینان دارید؟"

        btn_cancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }

        // The id is looked up again at click time. The list is then reloaded and a new adapter is
        // built, so the remaining rows renumber from 0.
        btn_accept.setOnClickListener {
            if (dbHelper != null)
                dbHelper!!.deletePlug(dbHelper!!.getPlug()[position].id.toInt())
            list = dbHelper?.getPlug()
            findViewById<RecyclerView>(R.id.recycler_plug).adapter =
                if (list != null) PlugAdapter(this, list!!, this) else null
            sadeghDialog.closeDialog()
        }
    }

    /**
     * Opens the edit dialog prefilled with the title, database id and type of the row at this
     * position, read from the database rather than from list.
     */
    override fun onOnOffEditLightingClick(position: Int) {
        showEditDeviceDialog(dbHelper!!.getPlug()[position].title,
            dbHelper!!.getPlug()[position].id.toInt(), dbHelper!!.getPlug()[position].type)
    }

    /**
     * The device is addressed by its 1-based row number, not its database id; password "1234" and
     * position 2 give "1234,on,p@3#".
     */
    override fun onOnOffOnLightingClick(position: Int) {
        sendSms(this, dbHelper!!.getSetting()[0].password + ",on," + "p@" + (position + 1).toString() + "#")
    }

    /**
     * Same format as the on command with the verb "off"; position 0 gives "<password>,off,p@1#".
     */
    override fun onOnOffOffLightingClick(position: Int) {
        sendSms(this, dbHelper!!.getSetting()[0].password + ",off," + "p@" + (position + 1).toString() + "#")
    }

    /**
     * Same confirm-then-delete flow as onOnOffDeleteLightingClick, keyed on the same position
     * lookup.
     */
    override fun onOpenCloseDeleteLightingClick(position: Int) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_delete)
        val dialog = sadeghDialog.startDialog()
        sadeghDialog.stopCancelDialog()

        val txt_title: TextView = dialog.findViewById(R.id.txt_title)
        val txt_description: TextView = dialog.findViewById(R.id.txt_description)
        val btn_cancel: Button = dialog.findViewById(R.id.btn_cancel)
        val btn_accept: Button = dialog.findViewById(R.id.btn_accept)

        txt_title.text = "حذف دستگاه"
        txt_description.text = "آیا از حذف " + dbHelper!!.getPlug()[position].title + " اطمینان دارید؟"

        btn_cancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }

        btn_accept.setOnClickListener {
            if (dbHelper != null)
                dbHelper!!.deletePlug(dbHelper!!.getPlug()[position].id.toInt())
            list = dbHelper?.getPlug()
            findViewById<RecyclerView>(R.id.recycler_plug).adapter =
                if (list != null) PlugAdapter(this, list!!, this) else null
            sadeghDialog.closeDialog()
        }
    }

    /**
     * Same edit path as onOnOffEditLightingClick.
     */
    override fun onOpenCloseEditLightingClick(position: Int) {
        showEditDeviceDialog(dbHelper!!.getPlug()[position].title,
            dbHelper!!.getPlug()[position].id.toInt(), dbHelper!!.getPlug()[position].type)
    }

    /**
     * Same SMS as onOnOffOnLightingClick; the row number is position + 1.
     */
    override fun onOpenCloseOnLightingClick(position: Int) {
        sendSms(this, dbHelper!!.getSetting()[0].password + ",on," + "p@" + (position + 1).toString() + "#")
    }

    /**
     * Same SMS as onOnOffOffLightingClick; the row number is position + 1.
     */
    override fun onOpenCloseOffLightingClick(position: Int) {
        sendSms(this, dbHelper!!.getSetting()[0].password + ",off," + "p@" + (position + 1).toString() + "#")
    }

    /**
     * Same confirm-then-delete flow as the other delete handlers.
     */
    override fun onOpenDeleteDoorClick(position: Int) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_delete)
        val dialog = sadeghDialog.startDialog()
        sadeghDialog.stopCancelDialog()

        val txt_title: TextView = dialog.findViewById(R.id.txt_title)
        val txt_description: TextView = dialog.findViewById(R.id.txt_description)
        val btn_cancel: Button = dialog.findViewById(R.id.btn_cancel)
        val btn_accept: Button = dialog.findViewById(R.id.btn_accept)

        txt_title.text = "حذف دستگاه"
        txt_description.text = "آیا از حذف " + dbHelper!!.getPlug()[position].title + " اطمینان دارید؟"

        btn_cancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }

        btn_accept.setOnClickListener {
            if (dbHelper != null)
                dbHelper!!.deletePlug(dbHelper!!.getPlug()[position].id.toInt())
            list = dbHelper?.getPlug()
            findViewById<RecyclerView>(R.id.recycler_plug).adapter =
                if (list != null) PlugAdapter(this, list!!, this) else null
            sadeghDialog.closeDialog()
        }
    }

    /**
     * Same edit path as the other edit handlers.
     */
    override fun onOpenEditDoorClick(position: Int) {
        showEditDeviceDialog(dbHelper!!.getPlug()[position].title,
            dbHelper!!.getPlug()[position].id.toInt(), dbHelper!!.getPlug()[position].type)
    }

    /**
     * Sends the ",on," verb with the 1-based row number.
     */
    override fun onOpenDoorClick(position: Int) {
        sendSms(this, dbHelper!!.getSetting()[0].password + ",on," + "p@" + (position + 1).toString() + "#")
    }

    /**
     * Same confirm-then-delete flow as the other delete handlers.
     */
    override fun onCloseDeleteDoorClick(position: Int) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_delete)
        val dialog = sadeghDialog.startDialog()
        sadeghDialog.stopCancelDialog()

        val txt_title: TextView = dialog.findViewById(R.id.txt_title)
        val txt_description: TextView = dialog.findViewById(R.id.txt_description)
        val btn_cancel: Button = dialog.findViewById(R.id.btn_cancel)
        val btn_accept: Button = dialog.findViewById(R.id.btn_accept)

        txt_title.text = "حذف دستگاه"
        txt_description.text = "آیا از حذف " + dbHelper!!.getPlug()[position].title + " اطمینان دارید؟"

        btn_cancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }

        btn_accept.setOnClickListener {
            if (dbHelper != null)
                dbHelper!!.deletePlug(dbHelper!!.getPlug()[position].id.toInt())
            list = dbHelper?.getPlug()
            findViewById<RecyclerView>(R.id.recycler_plug).adapter =
                if (list != null) PlugAdapter(this, list!!, this) else null
            sadeghDialog.closeDialog()
        }
    }

    /**
     * Same edit path as the other edit handlers.
     */
    override fun onCloseEditDoorClick(position: Int) {
        showEditDeviceDialog(dbHelper!!.getPlug()[position].title,
            dbHelper!!.getPlug()[position].id.toInt(), dbHelper!!.getPlug()[position].type)
    }

    /**
     * Sends the same ",on," command text as onOpenDoorClick; only the position decides which row
     * is addressed.
     */
    override fun onCloseDoorClick(position: Int) {
        sendSms(this, dbHelper!!.getSetting()[0].password + ",on," + "p@" + (position + 1).toString() + "#")
    }

    /**
     * Builds the add dialog. Picker values 1 to 8 map in order to the displayed labels and to the
     * type codes written by the accept handler.
     */
    private fun showAddDeviceDialog() {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_device)
        val dialog = sadeghDialog.startDialog()

        val etxt_title: EditText = dialog.findViewById(R.id.etxt_device)
        val btn_cancel: Button = dialog.findViewById(R.id.btn_cancel)
        val btn_accept: Button = dialog.findViewById(R.id.btn_accept)
        btn_cancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }

        // Wrapping is off, so the wheel stops at 1 and 8 instead of cycling past them.
        val numberPicker: NumberPicker = dialog.findViewById(R.id.picker_device)
        numberPicker.maxValue = 8
        numberPicker.minValue = 1
        numberPicker.value = 1
        numberPicker.wrapSelectorWheel = false
        // NumberPicker needs at least maxValue − minValue + 1 displayed values, here 8, one per
        // type code below.
        numberPicker.displayedValues = arrayOf(
            "پریز",
            "شیرآب",
            "پرده برقی – باز",
            "پرده برقی – بسته",
            "پمپ آب",
            "چای ساز",
            "قهوه ساز",
            "شیر گاز"
        )

        // A non-empty title inserts the device. An empty title shows a toast instead, and the
        // dialog closes in both cases.
        btn_accept.setOnClickListener {
            if (etxt_title.text.isNotEmpty()) {
                // Each branch stores one type code; addPlug gets the same title, type and "2" as
                // the local Plug object.
                when (numberPicker.value) {
                    1 -> {
                        plug = Plug(0, etxt_title.text.toString(), "PLUG", "2")
                        dbHelper?.addPlug(etxt_title.text.toString(), "PLUG", "2")
                    }
                    2 -> {
                        plug = Plug(0, etxt_title.text.toString(), "FAUCET", "2")
                        dbHelper?.addPlug(etxt_title.text.toString(), "FAUCET","2")
                    }
                    3 -> {
                        plug = Plug(0, etxt_title.text.toString(), "SCREEN_OPEN", "2")
                        dbHelper?.addPlug(etxt_title.text.toString(), "SCREEN_OPEN","2")
                    }
                    4 -> {
                        plug = Plug(0, etxt_title.text.toString(), "SCREEN_CLOSE", "2")
                        dbHelper?.addPlug(etxt_title.text.toString(), "SCREEN_CLOSE","2")
                    }
                    5 -> {
                        plug = Plug(0, etxt_title.text.toString(), "WATER_PUMP", "2")
                        dbHelper?.addPlug(etxt_title.text.toString(), "WATER_PUMP","2")
                    }
                    6 -> {
                        plug = Plug(0, etxt_title.text.toString(), "TEA", "2")
                        dbHelper?.addPlug(etxt_title.text.toString(), "TEA","2")
                    }
                    7 -> {
                        plug = Plug(0, etxt_title.text.toString(), "COFFEE", "2")
                        dbHelper?.addPlug(etxt_title.text.toString(), "COFFEE","2")
                    }
                    8 -> {
                        plug = Plug(0, etxt_title.text.toString(), "GAS", "2")
                        dbHelper?.addPlug(etxt_title.text.toString(), "GAS","2")
                    }
                }
                if (list != null) {
                    list!!.add(plug!!)
                }
                // The adapter is rebuilt from a fresh database read after the insert, so the shown
                // rows come from getPlug().
                list = dbHelper?.getPlug()
                findViewById<RecyclerView>(R.id.recycler_plug).adapter =
                    if (list != null) PlugAdapter(this, list!!, this) else null
            } else
                Toast.makeText(this, "ابتدا نام دستگاه را وارد کنید", Toast.LENGTH_LONG).show()
            // Runs for both branches, so an empty title also dismisses the dialog.
            sadeghDialog.closeDialog()
        }
    }

    /**
     * Edit dialog for an existing row; id is the database id and is passed to updatePlug as a
     * string.
     */
    private fun showEditDeviceDialog(title: String, id: Int, type: String) {
        val sadeghDialog = SadeghDialog(this, R.layout.dialog_edit)
        val dialog = sadeghDialog.startDialog()

        val etxt_title: EditText = dialog.findViewById(R.id.etxt_device)
        etxt_title.setText(title)
        val btn_cancel: Button = dialog.findViewById(R.id.btn_cancel)
        val btn_accept: Button = dialog.findViewById(R.id.btn_accept)
        btn_cancel.setOnClickListener {
            sadeghDialog.closeDialog()
        }

        val numberPicker: NumberPicker = dialog.findViewById(R.id.picker_device)
        numberPicker.maxValue = 8
        numberPicker.minValue = 1
        numberPicker.value = 1
        numberPicker.wrapSelectorWheel = false
        numberPicker.displayedValues = arrayOf(
            "پریز",
            "شیرآب",
            "پرده برقی – باز",
            "پرده برقی – بسته",
            "پمپ آب",
            "چای ساز",
            "قهوه ساز",
            "شیر گاز"
        )
        // Preselects the picker from the stored type. An unrecognised type leaves it at 1, so
        // saving without touching the picker stores "PLUG".
        when (type) {
            "PLUG" -> numberPicker.value = 1
            "FAUCET" -> numberPicker.value = 2
            "SCREEN_OPEN" -> numberPicker.value = 3
            "SCREEN_CLOSE" -> numberPicker.value = 4
            "WATER_PUMP" -> numberPicker.value = 5
            "TEA" -> numberPicker.value = 6
            "COFFEE" -> numberPicker.value = 7
            "GAS" -> numberPicker.value = 8
        }

        // Writes the edited title with the type code for the chosen value. This mapping must stay
        // in step with the add dialog and with the preselection above.
        btn_accept.setOnClickListener {
            if (etxt_title.text.isNotEmpty()) {
                when (numberPicker.value) {
                    1 -> dbHelper?.updatePlug(id.toString(), etxt_title.text.toString(), "PLUG")
                    2 -> dbHelper?.updatePlug(id.toString(), etxt_title.text.toString(),"FAUCET")
                    3 -> dbHelper?.updatePlug(id.toString(), etxt_title.text.toString(), "SCREEN_OPEN")
                    4 -> dbHelper?.updatePlug(id.toString(), etxt_title.text.toString(), "SCREEN_CLOSE")
                    5 -> dbHelper?.updatePlug(id.toString(), etxt_title.text.toString(), "WATER_PUMP")
                    6 -> dbHelper?.updatePlug(id.toString(), etxt_title.text.toString(), "TEA")
                    7 -> dbHelper?.updatePlug(id.toString(), etxt_title.text.toString(), "COFFEE")
                    8 -> dbHelper?.updatePlug(id.toString(), etxt_title.text.toString(), "GAS")
                }
                list = dbHelper?.getPlug()
                findViewById<RecyclerView>(R.id.recycler_plug).adapter =
                    if (list != null) PlugAdapter(this, list!!, this) else null
            } else
                Toast.makeText(this, "ابتدا نام دستگاه را وارد کنید", Toast.LENGTH_LONG).show()
            sadeghDialog.closeDialog()
        }
    }

    /**
     * Sends message to the SIM number in the first settings row, handling the runtime permission
     * check on newer platforms.
     */
    private fun sendSms(context: Context, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 SEND_SMS is a runtime permission. Without it the message is not sent and
            // only a request is made, so the user has to repeat the action after granting.
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    Toast.makeText(context, "You need to grant SEND SMS permission to send sms", Toast.LENGTH_SHORT).show()
                }
                // Also asks for RECEIVE_SMS, which the SMS_RECEIVED receiver needs. Request code
                // 100 is the one matched in onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), 100)
            } else {
                // send SMS and then a toast stating the sms is sent
                val smsManager = SmsManager.getDefault()
                // No sent or delivery intents are passed, so the toast confirms only the hand-off
                // to SmsManager, not delivery.
                smsManager.sendTextMessage(dbHelper!!.getSetting()[0].simcard, null, message, null, null)
                Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
            }
        }
        else {
            // Below API 23 the install-time grant is enough, so the message is sent directly.
            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(dbHelper!!.getSetting()[0].simcard, null, message, null, null)
            Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which is SEND_SMS given the request order; a command
        // that was blocked is not resent.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_LONG).show()
        }
    }

    // on an incoming SMS from the device's SIM number, the reported settings and
    // statuses are stored in the database and the list is refreshed
    private val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"
    /**
     * Cleared on each broadcast and rebuilt by concatenating every PDU body, so a multipart reply
     * is parsed as one text.
     */
    private var msg = ""
    /**
     * Ends up holding the sender of the last PDU in the broadcast.
     */
    private var phoneNo: String? = ""
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Replaces the activity's helper with one built on the receiver's context before any
            // settings are read.
            dbHelper = ZSLDBHelper(context)
            if (intent.action.equals(SMS_RECEIVED)) {
                msg = ""
                val bundle = intent.extras
                // "pdus" holds one raw PDU per message part. From API 23 the "format" extra is
                // passed to createFromPdu so each part is decoded correctly.
                val pdus = bundle!!["pdus"] as Array<Any>?
                val messages = arrayOfNulls<SmsMessage>(pdus!!.size)
                for (i in messages.indices) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val format = bundle.getString("format")
                        messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                        msg += messages[i]!!.messageBody
                        phoneNo = messages[i]!!.originatingAddress
                    } else {
                        messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                        msg += messages[i]!!.messageBody
                        phoneNo = messages[i]!!.originatingAddress
                    }
                }
                // Accepts a reply from the stored number or its international form, where "+98"
                // replaces the first character; for example, "09121234567" becomes
                // "+989121234567".
                val simcard: String = dbHelper!!.getSetting()[0].simcard
                val internationalSimcard = "+98" + simcard.drop(1)
                if ((phoneNo==dbHelper!!.getSetting()[0].simcard ||
                            phoneNo==internationalSimcard)
                    && msg != "") {
                    // lineCount always equals lines.size because Kotlin's split keeps trailing
                    // empty strings, so indices 1 until lineCount stay in range; "a\nb\n" gives 3
                    // for both.
                    val lineCount = countMatches(msg, "\n") + 1
                    val lines = msg.split("\n".toRegex()).toTypedArray()
                    // Only the second line decides what kind of reply this is; a one-line reply
                    // yields "" and nothing is stored.
                    val text = lines.getOrElse(1) { "" }
                    if ( text.isNotEmpty() ) {
                        if ( text.contains("Power Signal=", true) ) {
                            // "Power Signal=73%" gives "73". If no "%" follows, substringBefore
                            // returns the rest of the line.
                            val antenna = text.substringAfter("Power Signal=").substringBefore("%")
                            dbHelper!!.setAntenna(antenna)
                        }
                        // Header names are matched as the whole line and case-sensitively, unlike
                        // the case-insensitive key checks inside each block.
                        when ( text ) {
                            "Secure Confige" -> {
                                // Starts at index 1, the header itself, which holds no key and so
                                // is skipped. Each line sets at most one value, chosen by the
                                // first key that matches in this order, and the value is
                                // everything after the first "="; "timer=30" gives "30".
                                for ( a in 1 until lineCount ) {
                                    val line = lines[a]
                                    if ( line.contains("active=", true) ) {
                                        val active = line.substringAfter("=")
                                        dbHelper!!.setTheftTheft(active)
                                    }
                                    else if ( line.contains("active2=", true) ) {
                                        val active2 = line.substringAfter("=")
                                        dbHelper!!.setTheftTheft2(active2)
                                    }
                                    else if ( line.contains("sms=", true) ) {
                                        val sms = line.substringAfter("=")
                                        dbHelper!!.setTheftSms(sms)
                                    }
                                    else if ( line.contains("alarm=", true) ) {
                                        val alarm = line.substringAfter("=")
                                        dbHelper!!.setTheftAlarm(alarm)
                                    }
                                    else if ( line.contains("light=", true) ) {
                                        val light = line.substringAfter("=")
                                        dbHelper!!.setTheftLight(light)
                                    }
                                    else if ( line.contains("rem_status=", true) ) {
                                        val rem_status = line.substringAfter("=")
                                        dbHelper!!.setRemote(rem_status)
                                    }
                                    else if ( line.contains("timer=", true) ) {
                                        val timer = line.substringAfter("=")
                                        dbHelper!!.setTheftTimer(timer)
                                    }
                                }
                                // Returns early, skipping the final updateRecycler, which would
                                // only repeat this refresh.
                                updateRecycler()
                                return
                            }
                            "Fire Confige" -> {
                                // Same parsing as the secure block; "valve=" is stored through
                                // setFireGas.
                                for ( a in 1 until lineCount ) {
                                    val line = lines[a]
                                    if ( line.contains("active=", true) ) {
                                        val active = line.substringAfter("=")
                                        dbHelper!!.setFireActive(active)
                                    }
                                    else if ( line.contains("sms=", true) ) {
                                        val sms = line.substringAfter("=")
                                        dbHelper!!.setFireSms(sms)
                                    }
                                    else if ( line.contains("alarm=", true) ) {
                                        val alarm = line.substringAfter("=")
                                        dbHelper!!.setFireAlarm(alarm)
                                    }
                                    else if ( line.contains("light=", true) ) {
                                        val light = line.substringAfter("=")
                                        dbHelper!!.setFireLight(light)
                                    }
                                    else if ( line.contains("valve=", true) ) {
                                        val valve = line.substringAfter("=")
                                        dbHelper!!.setFireGas(valve)
                                    }
                                    else if ( line.contains("timer=", true) ) {
                                        val timer = line.substringAfter("=")
                                        dbHelper!!.setFireTimer(timer)
                                    }
                                }
                                updateRecycler()
                                return
                            }
                            else -> {
                                // Any other second line is treated as a status report. Each line
                                // from index 1 on is dispatched by its first character, and empty
                                // lines are skipped so that status[0] cannot fail.
                                for ( a in 1 until lineCount ) {
                                    val status = lines[a]
                                    if ( status.isEmpty() ) continue
                                    Log.e("TAG", "onReceive: "+status )
                                    Log.e("TAG", "onReceive: "+status[0].toString() )
                                    when ( status[0].toString() ) {
                                        "s" -> if ( status.getOrNull(4)?.toString() == "A" )
                                            dbHelper!!.setTheftTheft("1")
                                        else
                                            dbHelper!!.setTheftTheft("0")
                                        "f" -> if ( status.getOrNull(5)?.toString() == "A" )
                                            dbHelper!!.setFireActive("1")
                                        else
                                            dbHelper!!.setFireActive("0")
                                        "d" -> {
                                            // The id lies between the first "@" and the first "=":
                                            // "p@3=1" gives id "3" and status "1". If a delimiter
                                            // is missing, substringBefore and substringAfter
                                            // return the whole string.
                                            val id = status.substringBefore("=").substringAfter("@")
                                            val statusDoor = status.substringAfter("=")
                                            dbHelper?.updateStatusDoor(id, statusDoor)
                                        }
                                        "c" -> {
                                            val id = status.substringBefore("=").substringAfter("@")
                                            val statusCooler = status.substringAfter("=")
                                            dbHelper?.updateStatusCooler(id, statusCooler)
                                        }
                                        "l" -> {
                                            val id = status.substringBefore("=").substringAfter("@")
                                            val statusLighting = status.substringAfter("=")
                                            dbHelper?.updateStatusLighting(id, statusLighting)
                                        }
                                        "p" -> {
                                            val id = status.substringBefore("=").substringAfter("@")
                                            val statusPlug = status.substringAfter("=")
                                            dbHelper?.updateStatusPlug(id, statusPlug)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs for every broadcast that reaches this point, including messages from other
            // senders and after the status branch.
            updateRecycler()
        }
    }

    /**
     * Reloads from the database and replaces the adapter; the dialogs perform the same refresh
     * inline.
     */
    private fun updateRecycler() {
        list = dbHelper?.getPlug()
        findViewById<RecyclerView>(R.id.recycler_plug).adapter =
            if (list != null) PlugAdapter(this, list!!, this) else null
    }

    /**
     * The receiver is live only while the activity is in the foreground. Registering here must
     * stay paired with unregistering in onPause, since unregistering a receiver that was never
     * registered throws.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(SMS_RECEIVED)
        registerReceiver(mReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mReceiver)
    }

    /**
     * Counts occurrences of template, advancing one character past each hit so that overlapping
     * matches are counted; "a\nb\n" with "\n" gives 2.
     */
    fun countMatches(text: String, template: String): Int {
        var count = 0
        var index = text.indexOf(template)

        while (index != -1) {
            count += 1
            index = text.indexOf(template, index + 1)
        }

        return count
    }
}
