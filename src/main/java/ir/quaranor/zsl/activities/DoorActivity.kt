/*
 * Shows the stored doors in a list and controls them by SMS. Row taps and the status icon send
 * text commands to the configured SIM number. The add, edit and delete dialogs change door rows
 * through ZSLDBHelper. Replies arrive through an SMS broadcast receiver that is registered only
 * between onResume and onPause; it accepts texts only from the configured number, parses them line
 * by line and writes signal, fire, security and device status into the database. Every path that
 * changes data ends by querying getDoor() again and setting a fresh DoorAdapter, so the list shows
 * database rows rather than in-memory edits.
 */
package ir.quaranor.zsl.activities

import android.Manifest.permission.BROADCAST_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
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
import android.view.View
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
import ir.quaranor.zsl.adapters.DoorAdapter
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.Door
import ir.quaranor.zsl.utils.SadeghDialog

/**
 * Acts as the adapter's click listener, so row positions arrive here and are used as indexes into
 * a fresh getDoor() result.
 */
class DoorActivity : AppCompatActivity(), DoorAdapter.OnDoorClickListener {

    /**
     * Last door built in the add dialog; it is appended to list just before list is reloaded.
     */
    private var door: Door? = null
    /**
     * Rows bound to the RecyclerView; the list is replaced by a new query whenever the database
     * changes.
     */
    var list: ArrayList<Door>? = null
    /**
     * Created in onCreate, and replaced on each broadcast by a helper built from the receiver's
     * context.
     */
    var dbHelper: ZSLDBHelper? = null
    private lateinit var linearLayoutManagerDevice: LinearLayoutManager

    /**
     * Action of the system broadcast that carries incoming SMS PDUs; it is used both when
     * registering the receiver and to check each intent.
     */
    private val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"
    /**
     * Hold the joined body and sender of the current broadcast; both are overwritten on every
     * broadcast.
     */
    private var msg = ""
    private var phoneNo = ""

    /**
     * Parses replies from the controller and stores them, then refreshes the door list.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            dbHelper = ZSLDBHelper(context!!)

            if (intent?.action.equals(SMS_RECEIVED)) {
                val bundle = intent!!.extras
                // pdus holds one raw PDU per message part, so a long text can arrive as several
                // entries.
                val pdus = bundle!!["pdus"] as Array<Any>?
                val messages = arrayOfNulls<SmsMessage>(pdus!!.size)
                // each broadcast carries a complete message, so parse it on its own
                msg = ""
                for (i in messages.indices) {
                    // From API 23 the broadcast's format extra (3gpp or 3gpp2) is passed so that
                    // each PDU is decoded with the right encoding.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val format = bundle.getString("format")
                        messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                    } else {
                        messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                    }

                    // Bodies are appended in PDU order, which rebuilds a multi-part text into one
                    // string; the sender comes from the last part.
                    msg += messages[i]!!.messageBody
                    phoneNo = messages[i]!!.originatingAddress.toString()
                }

                // The sender is accepted if it equals the stored SIM number or its international
                // form: a stored 0XXXXXXXXXX also matches +98XXXXXXXXXX, because the first
                // character is dropped. Empty bodies are skipped.
                if ((phoneNo == dbHelper!!.setting[0].simcard || phoneNo == ("+98" + dbHelper!!.setting[0].simcard.drop(1))) && msg != "") {
                    // This is the number of lines. For "x\ny\nz" it is 3, so the loops below cover
                    // result[1] and result[2].
                    val lineCount = countMatches(msg, "\n") + 1
                    val result = msg.split("\n".toRegex()).toTypedArray()
                    if (result.size > 1 && result[1].isNotEmpty()) {
                        when {
                            // This check is separate from the when below, so a signal line is
                            // stored whatever else the message holds. For example, Power
                            // Signal=73% stores 73.
                            result[1].contains("Power Signal=", true) -> {
                                val power = result[1].substringAfter("Power Signal=").substringBefore("%")
                                dbHelper!!.setAntenna(power)
                            }
                        }

                        // An exact, case-sensitive match on the second line selects the fire
                        // configuration format or the security configuration format; any other
                        // text falls through to per-device status lines.
                        when (result[1]) {

                            "Fire Confige" -> {
                                // Keys are matched case-insensitively and the first matching
                                // branch wins. The stored value is everything after the first =
                                // sign, so timer=30 stores 30.
                                for (i in 1 until lineCount) {
                                    when {
                                        result[i].contains("active=", true) -> {
                                            val active = result[i].substringAfter("=")
                                            dbHelper!!.setFireActive(active)
                                        }
                                        result[i].contains("sms=", true) -> {
                                            val sms = result[i].substringAfter("=")
                                            dbHelper!!.setFireSms(sms)
                                        }
                                        result[i].contains("alarm=", true) -> {
                                            val alarm = result[i].substringAfter("=")
                                            dbHelper!!.setFireAlarm(alarm)
                                        }
                                        result[i].contains("light=", true) -> {
                                            val light = result[i].substringAfter("=")
                                            dbHelper!!.setFireLight(light)
                                        }
                                        result[i].contains("valve=", true) -> {
                                            val valve = result[i].substringAfter("=")
                                            dbHelper!!.setFireGas(valve)
                                        }
                                        result[i].contains("timer=", true) -> {
                                            val timer = result[i].substringAfter("=")
                                            dbHelper!!.setFireTimer(timer)
                                        }
                                    }
                                }
                                // Returns after this refresh, so the updateRecycler call at the
                                // end of onReceive does not run for configuration replies.
                                updateRecycler()
                                return
                            }

                            "Secure Confige" -> {
                                for (i in 1 until lineCount) {
                                    when {
                                        result[i].contains("active=", true) -> {
                                            val active = result[i].substringAfter("=")
                                            dbHelper!!.setTheftTheft(active)
                                        }
                                        // active2= does not contain active= as a substring, so
                                        // this line is not caught by the branch above.
                                        result[i].contains("active2=", true) -> {
                                            val active2 = result[i].substringAfter("=")
                                            dbHelper!!.setTheftTheft2(active2)
                                        }
                                        result[i].contains("sms=", true) -> {
                                            val sms = result[i].substringAfter("=")
                                            dbHelper!!.setTheftSms(sms)
                                        }
                                        result[i].contains("alarm=", true) -> {
                                            val alarm = result[i].substringAfter("=")
                                            dbHelper!!.setTheftAlarm(alarm)
                                        }
                                        result[i].contains("light=", true) -> {
                                            val light = result[i].substringAfter("=")
                                            dbHelper!!.setTheftLight(light)
                                        }
                                        // The rem_status key goes to setRemote rather than to one
                                        // of the setTheft methods.
                                        result[i].contains("rem_status=", true) -> {
                                            val remote = result[i].substringAfter("=")
                                            dbHelper!!.setRemote(remote)
                                        }
                                        result[i].contains("timer=", true) -> {
                                            val timer = result[i].substringAfter("=")
                                            dbHelper!!.setTheftTimer(timer)
                                        }
                                    }
                                }
                                updateRecycler()
                                return
                            }
                            else -> {
                                // The first character of each line names the device kind. For c,
                                // d, l and p, the id is the text between @ and = and the status is
                                // the text after =, so d@2=1 sets door 2 to status 1.
                                for (i in 1 until lineCount) {
                                    when (result[i].take(1)) {
                                        "c" -> {
                                            dbHelper?.updateStatusCooler(
                                                id = result[i].substringBefore("=").substringAfter("@"),
                                                status = result[i].substringAfter("=")
                                            )
                                        }
                                        "d" -> {
                                            dbHelper?.updateStatusDoor(
                                                id = result[i].substringBefore("=").substringAfter("@"),
                                                status = result[i].substringAfter("=")
                                            )
                                        }
                                        "f" -> {
                                            // Fire and security lines are judged by a single
                                            // character: index 5 for f and index 4 for s. An A
                                            // there stores 1. Any other character, or a line too
                                            // short to have that index, stores 0.
                                            if (result[i].getOrNull(5)?.toString() == "A")
                                                dbHelper!!.setFireActive("1")
                                            else
                                                dbHelper!!.setFireActive("0")
                                        }
                                        "l" -> {
                                            dbHelper?.updateStatusLighting(
                                                id = result[i].substringBefore("=").substringAfter("@"),
                                                status = result[i].substringAfter("=")
                                            )
                                        }
                                        "p" -> {
                                            dbHelper?.updateStatusPlug(
                                                id = result[i].substringBefore("=").substringAfter("@"),
                                                status = result[i].substringAfter("=")
                                            )
                                        }
                                        "s" -> {
                                            if (result[i].getOrNull(4)?.toString() == "A")
                                                dbHelper!!.setTheftTheft("1")
                                            else
                                                dbHelper!!.setTheftTheft("0")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached for status replies, for texts from other senders, for empty or one-line
            // bodies and for other actions, so the list is reloaded after each of these.
            updateRecycler()
        }
    }

    /**
     * Wires the back, refresh, status and add controls, then binds the current door rows to the
     * RecyclerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_door)

        dbHelper = ZSLDBHelper(this)

        findViewById<LinearLayout>(R.id.linear_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Starts MainActivity as a new activity; this one is not finished.
                startActivity(Intent(this@DoorActivity, MainActivity::class.java))
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.refresh_door).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The rows are read at once. The one-second delay only keeps the spinner visible
                // before the adapter is rebound and isRefreshing is cleared.
                list = dbHelper?.getDoor()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        findViewById<RecyclerView>(R.id.recycler_door).adapter = list?.let { DoorAdapter(this@DoorActivity, it,  this@DoorActivity) }
                        findViewById<SwipeRefreshLayout>(R.id.refresh_door).isRefreshing = false
                    }
                }, 1 * 1000.toLong())
            }
        })

        findViewById<ImageView>(R.id.img_update).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Sends <password>,status# only when the first settings row has an 11-character
                // SIM number and a 4-character password. The answer arrives later through
                // mReceiver.
                if (dbHelper!!.setting[0].simcard.length == 11 && dbHelper!!.setting[0].password.length == 4) {
                    sendSms(this@DoorActivity, "${dbHelper!!.setting[0].password},status#")
                } else {
                    Toast.makeText(this@DoorActivity, "تنظیمات سیستم کامل نشده است", Toast.LENGTH_LONG).show()
                }
            }
        })

        list = dbHelper?.getDoor()

        // A vertical linear layout; the adapter is set directly from the current query, and
        // nothing is bound if list is null.
        linearLayoutManagerDevice = LinearLayoutManager(this)
        linearLayoutManagerDevice.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recycler_door).layoutManager = linearLayoutManagerDevice
        findViewById<RecyclerView>(R.id.recycler_door).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_door).adapter = list?.let { DoorAdapter(this, it,  this) }

        findViewById<ImageView>(R.id.img_add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The add dialog uses the same settings check as the status icon.
                if (dbHelper!!.setting[0].simcard.length == 11 && dbHelper!!.setting[0].password.length == 4) {
                    showAddDeviceDialog()
                } else {
                    Toast.makeText(this@DoorActivity, "ابتدا تنظیمات را کامل کنید", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Sends <password>,on,d@<n># where n is the 1-based row position, so tapping the first row
     * sends d@1. No settings check is made here.
     */
    override fun onOnDoorClick(position: Int) {
        sendSms(this, "${dbHelper!!.setting[0].password},on,d@${position+1}#")
    }

    /**
     * Confirms before deleting. The title shown and the row deleted are each read from getDoor()
     * at this position when they are needed.
     */
    override fun onDeleteDoorClick(position: Int) {
        val dialog = SadeghDialog(this, R.layout.dialog_delete)
        val view = dialog.startDialog()
        dialog.stopCancelDialog()
        view.findViewById<TextView>(R.id.txt_title).text = "حذف درب"
        view.findViewById<TextView>(R.id.txt_description).text = "آیا از حذف ${dbHelper!!.getDoor()[position].title} اطمینان دارید؟"
        val btnAccept: Button = view.findViewById(R.id.btn_accept)
        val btnCancel: Button = view.findViewById(R.id.btn_cancel)

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.closeDialog()
            }
        })

        btnAccept.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(dbHelper != null)
                    // The id comes from a fresh query at this position, not from list.
                    dbHelper!!.deleteDoor(dbHelper!!.getDoor()[position].id)
                list = dbHelper?.getDoor()
                findViewById<RecyclerView>(R.id.recycler_door).adapter = list?.let { DoorAdapter(this@DoorActivity, it,  this@DoorActivity) }
                dialog.closeDialog()
            }
        })
    }

    override fun onEditDoorClick(position: Int) {
        // Calls getDoor() three times to pass the title, id and type of the row at this position.
        showEditDeviceDialog(dbHelper!!.getDoor()[position].title, dbHelper!!.getDoor()[position].id, dbHelper!!.getDoor()[position].type)
    }

    /**
     * Picker values 1 to 3 map to HOME_DOOR, GARAGE_DOOR and YARD_DOOR. Each new row is stored
     * with "2" as its last value.
     */
    private fun showAddDeviceDialog() {
        val dialog = SadeghDialog(this, R.layout.dialog_device)
        val view = dialog.startDialog()
        val editText: EditText = view.findViewById(R.id.etxt_device)
        val btnCancel: Button = view.findViewById(R.id.btn_cancel)
        val btnAccept: Button = view.findViewById(R.id.btn_accept)
        val pickerDevice: NumberPicker = view.findViewById(R.id.picker_device)

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.closeDialog()
            }
        })

        pickerDevice.minValue = 1
        pickerDevice.maxValue = 3
        pickerDevice.value = 1
        pickerDevice.wrapSelectorWheel = false
        // displayedValues has three labels to match the range 1 to 3; the array length must equal
        // maxValue - minValue + 1.
        pickerDevice.displayedValues = arrayOf("درب خانه", "درب گاراژ", "درب حیاط")

        btnAccept.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (editText.text.isNotEmpty()) {
                    when (pickerDevice.value) {
                        1 -> {
                            door = Door(0, editText.text.toString(), "HOME_DOOR", "2")
                            if (dbHelper != null)
                                dbHelper!!.addDoor(editText.text.toString(), "HOME_DOOR", "2")
                        }
                        2 -> {
                            door = Door(0, editText.text.toString(), "GARAGE_DOOR", "2")
                            if (dbHelper != null)
                                dbHelper!!.addDoor(editText.text.toString(), "GARAGE_DOOR", "2")
                        }
                        3 -> {
                            door = Door(0, editText.text.toString(), "YARD_DOOR", "2")
                            if (dbHelper != null)
                                dbHelper!!.addDoor(editText.text.toString(), "YARD_DOOR", "2")
                        }
                    }
                    list?.add(door!!)
                    list = dbHelper?.getDoor()
                    findViewById<RecyclerView>(R.id.recycler_door).adapter = list?.let { DoorAdapter(this@DoorActivity, it,  this@DoorActivity) }
                } else {
                    Toast.makeText(this@DoorActivity, "ابتدا نام دستگاه را وارد کنید", Toast.LENGTH_LONG).show()
                }
                // The dialog closes in both cases, so an empty name discards the input after the
                // toast is shown.
                dialog.closeDialog()
            }
        })
    }

    /**
     * Preselects the picker from the stored type. An unrecognised type leaves the picker at 1, so
     * saving would rewrite that type as HOME_DOOR.
     */
    private fun showEditDeviceDialog(name: String, id: Int, type: String) {
        val dialog = SadeghDialog(this, R.layout.dialog_edit)
        val view = dialog.startDialog()
        val editText: EditText = view.findViewById(R.id.etxt_device)
        editText.setText(name)
        val btnCancel: Button = view.findViewById(R.id.btn_cancel)
        val btnAccept: Button = view.findViewById(R.id.btn_accept)

        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.closeDialog()
            }
        })

        val pickerDevice: NumberPicker = view.findViewById(R.id.picker_device)
        pickerDevice.minValue = 1
        pickerDevice.maxValue = 3
        pickerDevice.value = 1
        pickerDevice.wrapSelectorWheel = false
        pickerDevice.displayedValues = arrayOf("درب خانه", "درب گاراژ", "درب حیاط")

        when (type) {
            "HOME_DOOR" -> pickerDevice.value = 1
            "GARAGE_DOOR" -> pickerDevice.value = 2
            "YARD_DOOR" -> pickerDevice.value = 3
        }

        btnAccept.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (editText.text.isNotEmpty()) {
                    when (pickerDevice.value) {
                        1 -> {
                            if (dbHelper != null)
                                dbHelper!!.updateDoor(id = id.toString(), title = editText.text.toString(), type = "HOME_DOOR")
                        }
                        2 -> {
                            if (dbHelper != null)
                                dbHelper!!.updateDoor(id = id.toString(), title = editText.text.toString(), type = "GARAGE_DOOR")
                        }
                        3 -> {
                            if (dbHelper != null)
                                dbHelper!!.updateDoor(id = id.toString(), title = editText.text.toString(), type = "YARD_DOOR")
                        }
                    }
                    // The list is reloaded from the database after the update, as in the add and
                    // delete paths.
                    list = dbHelper?.getDoor()
                    findViewById<RecyclerView>(R.id.recycler_door).adapter = list?.let { DoorAdapter(this@DoorActivity, it,  this@DoorActivity) }
                } else {
                    Toast.makeText(this@DoorActivity, "ابتدا نام دستگاه را وارد کنید", Toast.LENGTH_LONG).show()
                }
                dialog.closeDialog()
            }
        })
    }

    /**
     * Texts message to the SIM number in the first settings row. On API 23 and above without
     * SEND_SMS, it requests SEND_SMS and RECEIVE_SMS under code 100 and returns without sending,
     * so the user must repeat the action after granting. Below API 23 permissions are granted at
     * install, so it sends at once.
     */
    private fun sendSms(context: Context, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var permission: Int = checkSelfPermission(SEND_SMS)
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(SEND_SMS)) {
                    Toast.makeText(context, "You need to grant SEND SMS permission to send sms", Toast.LENGTH_SHORT).show()
                }
                requestPermissions(arrayOf(SEND_SMS, RECEIVE_SMS), 100)
            } else {
                // sendTextMessage sends a single-part text with no sent or delivery intents, so
                // the toast only confirms that the text was handed to SmsManager.
                SmsManager.getDefault().sendTextMessage(dbHelper!!.setting[0].simcard, null, message, null, null)
                Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
            }
        } else {
            SmsManager.getDefault().sendTextMessage(dbHelper!!.setting[0].simcard, null, message, null, null)
            Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which is SEND_SMS because it was requested first.
        // Nothing is resent here.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Rebinds a new adapter built from a fresh query instead of notifying the existing one.
     */
    private fun updateRecycler() {
        list = dbHelper?.getDoor()
        findViewById<RecyclerView>(R.id.recycler_door).adapter = list?.let { DoorAdapter(this,  it, this) }
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(SMS_RECEIVED)
        // Registered only while the activity is in the foreground. The BROADCAST_SMS argument
        // means only senders holding that permission can deliver here, and the null handler runs
        // onReceive on the main thread.
        registerReceiver(mReceiver, intentFilter, BROADCAST_SMS, null)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is resumed.
        unregisterReceiver(mReceiver)
    }

    /**
     * Counts occurrences by searching again from one past each hit, so overlapping matches count:
     * aaa holds two aa. For a body with two line breaks it returns 2.
     */
    fun countMatches(text: String, template: String): Int {
        var count = 0
        var current = 0
        while(text.indexOf(template, current).also{ current = it } != -1){
            count++
            current += 1
        }
        return count
    }
}
