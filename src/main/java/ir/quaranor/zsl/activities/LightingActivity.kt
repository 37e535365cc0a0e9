/*
 * Shows and manages the lighting devices of one category, stored through ZSLDBHelper, and controls
 * the hardware by sending SMS commands to the configured SIM number. onCreate loads the category
 * row named by the intent's "category" extra, fills the header and timer field, and binds a
 * LightingAdapter over that category's rows. The adapter calls back into the
 * OnLightingClickListener methods here. Those either send a command built from the stored password
 * and the device index, or open add, edit and delete dialogs that write to the database and then
 * rebuild the adapter. While the activity is resumed, a broadcast receiver parses incoming SMS
 * from the same SIM number, writes the reported states (signal, fire, theft, lights, coolers,
 * plugs, doors) to the database, and reloads the list. Row 0 of dbHelper.setting supplies the
 * password and SIM number for every outgoing command and for filtering incoming senders.
 */
package ir.quaranor.zsl.activities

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
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.quaranor.zsl.R
import ir.quaranor.zsl.adapters.LightingAdapter
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.Lighting
import ir.quaranor.zsl.models.LightingCategory
import ir.quaranor.zsl.utils.SadeghDialog
import ir.quaranor.zsl.utils.SharedPrefs

import kotlinx.android.synthetic.main.activity_lighting.*

class LightingActivity : AppCompatActivity(), LightingAdapter.OnLightingClickListener {
    // Database access for categories, devices and settings. It is created in onCreate and replaced
    // inside mReceiver.onReceive with a helper built on the receiver's context.
    internal var dbHelper: ZSLDBHelper? = null
    private var sharedPrefs: SharedPrefs? = null

    // Id of the category shown here, taken from the launching intent. It is the key for every
    // category lookup, device query, insert and update in this class.
    internal var category = ""
    private lateinit var linearLayoutManagerLighting: LinearLayoutManager
    // Rows of the current category that back the adapter. Each add, edit, delete or SMS update
    // reloads it and builds a new adapter over it.
    internal var list: ArrayList<Lighting>? = null
    // Holds the auto switch state from the last press of Register in the add or edit dialog. The
    // edit dialog branches on this field, while the add dialog reads the switch directly.
    private var chkOptionStatus = false
    // Set to an in-memory copy of the device being added, with id 0. The database row is written
    // separately through addLighting.
    private var lighting: Lighting? = null
    // The category row loaded in onCreate. It supplies the header title, the header icon and the
    // initial timer text.
    private var lightingCategory: LightingCategory? = null

    // Intent action the receiver is registered for in onResume and checked against again in
    // onReceive.
    private val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"
    // Accumulates the bodies of all PDUs of one incoming broadcast. Because it is a field,
    // onReceive resets it to empty before each parse.
    private var msg = ""
    // Sender of the most recently parsed PDU. It is compared with the stored SIM number before any
    // reply is applied.
    private var phoneNo: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lighting)

        // The helper must exist before the category lookup below and before the settings checks in
        // the click listeners.
        dbHelper = ZSLDBHelper(this)
        sharedPrefs = SharedPrefs(this)

        // getStringExtra returns a nullable String. Calling toString on null gives the text
        // "null", so a missing extra becomes a lookup for that id rather than a crash here.
        category = intent.getStringExtra("category").toString()
        // Takes the first row of the lookup. The category id must match at least one row, or
        // indexing [0] throws.
        lightingCategory = dbHelper!!.getLightingCategoryById(category)[0]

        img_update.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Settings count as complete only when the stored SIM number is exactly 11
                // characters and the password exactly 4. The status request is then
                // "<password>,status#". Any reply arrives through mReceiver while this screen is
                // resumed.
                if (dbHelper!!.setting[0].simcard.length == 11 && dbHelper!!.setting[0].password.length == 4) {
                    sendSms(this@LightingActivity, dbHelper!!.setting[0].password + ",status#")
                } else {
                    Toast.makeText(
                        this@LightingActivity,
                        "تنظیمات سیستم کامل نشده است",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

        // The title comes straight from the category row. The icon is picked by its type string,
        // and a type not listed keeps the layout's default image.
        txt_header.text = lightingCategory!!.title
        when (lightingCategory!!.type) {
            "BEDROOM1" -> img_header.setImageResource(R.drawable.ic_bedroom1)
            "BEDROOM2" -> img_header.setImageResource(R.drawable.ic_bedroom)
            "STAIRS" -> img_header.setImageResource(R.drawable.ic_stair)
            "LIVING_ROOM" -> img_header.setImageResource(R.drawable.ic_living_room)
            "PARKING" -> img_header.setImageResource(R.drawable.ic_parking)
            "YARD" -> img_header.setImageResource(R.drawable.ic_yard)
            "BALCONY" -> img_header.setImageResource(R.drawable.ic_balcony)
            "KITCHEN1" -> img_header.setImageResource(R.drawable.ic_kitchen_one)
            "KITCHEN2" -> img_header.setImageResource(R.drawable.ic_kitchen)
            "HIDDEN" -> img_header.setImageResource(R.drawable.ic_hidden_lamp)
        }

        // The timer is stored as text and shown as is. The auto on and off commands read it back
        // from the database, not from this field.
        etxt_timer.setText(lightingCategory!!.timer)

        linear_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the category list through a new intent instead of finishing this activity.
                startActivity(Intent(this@LightingActivity, LightingCategoryActivity::class.java))
            }
        })

        btn_timer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Saves the field's text as typed for this category. Later Light_set commands pick
                // up the new value because they re-read the category row.
                dbHelper!!.updateLightingCategoryTimer(category, etxt_timer.text.toString())
                // Hides the soft keyboard using the root layout's window token, and clearing focus
                // stops the field from showing the keyboard again.
                hideKeyboard(cons_main)
                etxt_timer.clearFocus()
                Toast.makeText(
                    this@LightingActivity,
                    "تایمر با موفقیت ذخیره شد",
                    Toast.LENGTH_LONG
                ).show()
            }
        })

        refresh_lighting.setOnRefreshListener(LightingRefreshListener(this))

        // Loads the rows before the adapter is built. dbHelper was assigned above, so the safe
        // call yields the query result, and list!! below requires it to be non-null.
        list = dbHelper?.getLightingByCategory(category)
        linearLayoutManagerLighting = LinearLayoutManager(this)
        linearLayoutManagerLighting.orientation = RecyclerView.VERTICAL
        recycler_lighting.layoutManager = linearLayoutManagerLighting
        // Tells the RecyclerView that item changes do not alter its own size. Changes here replace
        // the adapter rather than resize the view.
        recycler_lighting.setHasFixedSize(true)
        recycler_lighting.adapter = LightingAdapter(this, list!!, this@LightingActivity)

        img_add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Adding a device uses the same settings rule as the status button: an
                // 11-character SIM number and a 4-character password.
                if (dbHelper!!.setting[0].simcard.length == 11 && dbHelper!!.setting[0].password.length == 4) {
                    showAddDeviceDialog()
                } else {
                    Toast.makeText(
                        this@LightingActivity,
                        "ابتدا تنظیمات را کامل کنید",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    // Opens the add-device dialog. The dialog turns a title, a device index, a type chosen on the
    // picker and the auto switch into a type string, inserts the row for this category, and
    // refreshes the list. Nothing is written if either text field is empty.
    private fun showAddDeviceDialog() {
        val dialog = SadeghDialog(this@LightingActivity, R.layout.dialog_lighting)
        // startDialog returns the inflated dialog view. Every control below is looked up in that
        // view, not in the activity layout.
        val view = dialog.startDialog()

        val etxtTitle = view.findViewById<EditText>(R.id.etxt_device)
        val etxtIndex = view.findViewById<EditText>(R.id.etxt_device_index)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        val btnRegister = view.findViewById<Button>(R.id.btn_accept)
        val switchAuto = view.findViewById<SwitchCompat>(R.id.switch_auto)
        val deviceTypes = view.findViewById<NumberPicker>(R.id.picker_lighting)

        btnCancel.setOnClickListener(AddDeviceClickListener(dialog))
        // The picker uses values 1 to 8, with the eight labels below in the same order, so value n
        // shows the n-th label. Turning off wrapping stops the wheel from jumping from 8 back to
        // 1.
        deviceTypes.minValue = 1
        deviceTypes.maxValue = 8
        deviceTypes.value = 1
        deviceTypes.wrapSelectorWheel = false
        deviceTypes.displayedValues = arrayOf(
            "لامپ حبابی",
            "لامپ کم مصرف",
            "لامپ مهتابی",
            "لوستر",
            "لامپ آویز",
            "هالوژن",
            "رقص نور",
            "نور مخفی"
        )

        btnRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chkOptionStatus = switchAuto.isChecked
                // Both the title and the index must be non-empty. Otherwise a toast is shown and
                // the dialog stays open, because closeDialog runs only on success.
                if (etxtTitle.text.isNotEmpty() && etxtIndex.text.isNotEmpty()) {
                    // With auto off, the picker value selects the plain type name. For example,
                    // value 4 stores "LUSTER" and value 8 stores "HIDDEN".
                    if (!switchAuto.isChecked) {
                        when (deviceTypes.value) {
                            1 -> {
                                // The in-memory copy and the inserted row receive the same title,
                                // type, category, index and trailing "2". Keep the two calls in
                                // step when a field changes.
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "BUBBLE_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "BUBBLE_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            2 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "LOW_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "LOW_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            3 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "WALL_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "WALL_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            4 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "LUSTER",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "LUSTER",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            5 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "ROOF_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "ROOF_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            6 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "HALOGEN",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "HALOGEN",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            7 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "DANCER_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "DANCER_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            8 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "HIDDEN",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "HIDDEN",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                        }
                    } else {
                        // With auto on, the picker value selects the type names used for automatic
                        // devices. For example, value 1 stores "BUBBLE_LAMP_AUTO".
                        when (deviceTypes.value) {
                            1 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "BUBBLE_LAMP_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "BUBBLE_LAMP_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            2 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "LOW_LAMP_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "LOW_LAMP_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            3 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "WALL_LAMP_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "WALL_LAMP_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            4 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "LUSTER_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "LUSTER_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            5 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "ROOF_LAMP_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "ROOF_LAMP_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            6 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "HALOGEN_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "HALOGEN_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            7 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "DANCER_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "DANCER_LAMP",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                            8 -> {
                                lighting = Lighting(
                                    0,
                                    etxtTitle.text.toString(),
                                    "HIDDEN_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                                dbHelper?.addLighting(
                                    etxtTitle.text.toString(),
                                    "HIDDEN_AUTO",
                                    category, etxtIndex.text.toString(), "2"
                                )
                            }
                        }
                    }

                    // A fresh query picks up the inserted row, and a new adapter is built over the
                    // new list. If the query yields null, let is skipped and the adapter is set to
                    // null.
                    list = dbHelper?.getLightingByCategory(category)
                    recycler_lighting.adapter = list?.let {
                        LightingAdapter(
                            this@LightingActivity,
                            it,
                            this@LightingActivity
                        )
                    }
                    // Closing happens only after the insert and the refresh, so the dialog stays
                    // open on the validation path.
                    dialog.closeDialog()
                } else {
                    Toast.makeText(
                        this@LightingActivity,
                        "اطلاعات به صورت ناقص وارد شده است",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    // Sends an on command for the device index. For example, index "3" gives "<password>,on,l@3#".
    // The local state is not changed here; it changes when a reply is parsed in mReceiver.
    override fun onOnLightingClick(index: String) {
        sendSms(this, dbHelper!!.setting[0].password + ",on,l@" + index + "#")
    }

    // Same format as the on command with "off". For example, index "3" gives
    // "<password>,off,l@3#".
    override fun onOffLightingClick(index: String) {
        sendSms(this, dbHelper!!.setting[0].password + ",off,l@" + index + "#")
    }

    // Asks for confirmation before deleting the device with this id. The prompt text includes the
    // device title, looked up in the database.
    override fun onDeleteLightingClick(id: Int) {
        val dialog = SadeghDialog(this@LightingActivity, R.layout.dialog_delete)
        val view = dialog.startDialog()
        dialog.stopCancelDialog()

        val txtTitle = view.findViewById<TextView>(R.id.txt_title)
        val txtDescription = view.findViewById<TextView>(R.id.txt_description)
        val btnRegister = view.findViewById<Button>(R.id.btn_accept)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)

        txtTitle.text = "حذف روشنایی"
        // The description embeds the stored title, so a row with this id must exist when the
        // dialog opens.
        txtDescription.text =
            "آیا از حذف " + dbHelper!!.getSpecificLighting(id.toString())[0].title + " اطمینان دارید؟"

        btnCancel.setOnClickListener(DeleteLightingClickListener(dialog))
        btnRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Looks the row up again and deletes it by its stored id, then reloads the
                // category and rebuilds the adapter so the row disappears.
                dbHelper?.deleteLighting(dbHelper?.getSpecificLighting(id.toString())!![0].id)
                list = dbHelper?.getLightingByCategory(category)
                recycler_lighting.adapter = list?.let {
                    LightingAdapter(
                        this@LightingActivity,
                        it,
                        this@LightingActivity
                    )
                }
                dialog.closeDialog()
            }
        })
    }

    // Opens the edit dialog pre-filled with a device's title, index and type. The type is split
    // back into the auto switch state and a picker value from 1 to 8. Register rewrites the row
    // with this id in the current category.
    private fun showEditDeviceDialog(title: String, id: Int, type: String, index: String) {
        val dialog = SadeghDialog(this@LightingActivity, R.layout.dialog_edit_lighting)
        val view = dialog.startDialog()

        val etxtTitle = view.findViewById<EditText>(R.id.etxt_device)
        val etxtIndex = view.findViewById<EditText>(R.id.etxt_device_index)
        // Pre-fills the fields so that an unchanged Register rewrites the same title and index.
        etxtTitle.setText(title)
        etxtIndex.setText(index)

        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        val btnRegister = view.findViewById<Button>(R.id.btn_accept)
        val switchAuto = view.findViewById<SwitchCompat>(R.id.switch_auto)
        val deviceTypes = view.findViewById<NumberPicker>(R.id.picker_lighting)

        deviceTypes.minValue = 1
        deviceTypes.maxValue = 8
        // Value 1 is a default that the when on type overwrites. A type matching none of the
        // branches leaves the picker on 1 and the switch off.
        deviceTypes.value = 1
        deviceTypes.wrapSelectorWheel = false
        deviceTypes.displayedValues = arrayOf(
            "لامپ حبابی",
            "لامپ کم مصرف",
            "لامپ مهتابی",
            "لوستر",
            "لامپ آویز",
            "هالوژن",
            "رقص نور",
            "نور مخفی"
        )

        // Only the listed automatic type names switch auto on. For example, "HALOGEN_AUTO" sets
        // the switch and, below, picker value 6.
        if (type == "BUBBLE_LAMP_AUTO" || type == "LOW_LAMP_AUTO" || type == "WALL_LAMP_AUTO" || type == "LUSTER_AUTO" || type == "ROOF_LAMP_AUTO" || type == "HALOGEN_AUTO" || type == "DANCER_LAMP_AUTO" || type == "HIDDEN_AUTO")
            switchAuto.isChecked = true

        when (type) {
            "BUBBLE_LAMP" -> deviceTypes.value = 1
            "LOW_LAMP" -> deviceTypes.value = 2
            "WALL_LAMP" -> deviceTypes.value = 3
            "LUSTER" -> deviceTypes.value = 4
            "ROOF_LAMP" -> deviceTypes.value = 5
            "HALOGEN" -> deviceTypes.value = 6
            "DANCER_LAMP" -> deviceTypes.value = 7
            "HIDDEN" -> deviceTypes.value = 8

            "BUBBLE_LAMP_AUTO" -> deviceTypes.value = 1
            "LOW_LAMP_AUTO" -> deviceTypes.value = 2
            "WALL_LAMP_AUTO" -> deviceTypes.value = 3
            "LUSTER_AUTO" -> deviceTypes.value = 4
            "ROOF_LAMP_AUTO" -> deviceTypes.value = 5
            "HALOGEN_AUTO" -> deviceTypes.value = 6
            "DANCER_LAMP_AUTO" -> deviceTypes.value = 7
            "HIDDEN_AUTO" -> deviceTypes.value = 8
        }

        btnCancel.setOnClickListener(EditDeviceClickListener(dialog))
        btnRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the edited index into a local that shadows the index parameter, so the
                // update uses the new text and not the pre-filled value.
                chkOptionStatus = switchAuto.isChecked
                val index = etxtIndex.text.toString()
                if (etxtTitle.text.isNotEmpty() && etxtIndex.text.isNotEmpty()) {
                    // Branches on the switch state just copied into chkOptionStatus, choosing
                    // between the plain and the automatic type names.
                    if (!chkOptionStatus)
                        when (deviceTypes.value) {
                            1 -> {
                                // Updates the row by its id. It writes the new title, the new type
                                // and the new index, and keeps the category the activity was
                                // opened with.
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "BUBBLE_LAMP",
                                    category,
                                    index
                                )
                            }
                            2 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "LOW_LAMP",
                                    category,
                                    index
                                )
                            }
                            3 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "WALL_LAMP",
                                    category,
                                    index
                                )
                            }
                            4 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "LUSTER",
                                    category,
                                    index
                                )
                            }
                            5 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "ROOF_LAMP",
                                    category,
                                    index
                                )
                            }
                            6 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "HALOGEN",
                                    category,
                                    index
                                )
                            }
                            7 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "DANCER_LAMP",
                                    category,
                                    index
                                )
                            }
                            8 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "HIDDEN",
                                    category,
                                    index
                                )
                            }
                        }
                    else
                        when (deviceTypes.value) {
                            1 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "BUBBLE_LAMP_AUTO",
                                    category,
                                    index
                                )
                            }
                            2 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "LOW_LAMP_AUTO",
                                    category,
                                    index
                                )
                            }
                            3 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "WALL_LAMP_AUTO",
                                    category,
                                    index
                                )
                            }
                            4 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "LUSTER_AUTO",
                                    category,
                                    index
                                )
                            }
                            5 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "ROOF_LAMP_AUTO",
                                    category,
                                    index
                                )
                            }
                            6 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "HALOGEN_AUTO",
                                    category,
                                    index
                                )
                            }
                            7 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "DANCER_LAMP",
                                    category,
                                    index
                                )
                            }
                            8 -> {
                                dbHelper?.updateLighting(
                                    id.toString(),
                                    etxtTitle.text.toString(),
                                    "HIDDEN_AUTO",
                                    category,
                                    index
                                )
                            }
                        }
                    // Reloads the list after the update and rebuilds the adapter so the edited row
                    // shows its new title and type.
                    list = dbHelper?.getLightingByCategory(category)
                    recycler_lighting.adapter = list?.let {
                        LightingAdapter(
                            this@LightingActivity,
                            it,
                            this@LightingActivity
                        )
                    }
                    // The dialog closes only on valid input. With an empty field the toast below
                    // shows and the dialog stays open.
                    dialog.closeDialog()
                } else {
                    Toast.makeText(
                        this@LightingActivity,
                        "اطلاعات به صورت ناقص وارد شده است",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    // Fetches the device row four times, once for each field, and passes title, id, type and index
    // to the edit dialog.
    override fun onEditLightingClick(id: Int) {
        showEditDeviceDialog(
            dbHelper!!.getSpecificLighting(id.toString())[0].title,
            dbHelper!!.getSpecificLighting(id.toString())[0].id,
            dbHelper!!.getSpecificLighting(id.toString())[0].type,
            dbHelper!!.getSpecificLighting(id.toString())[0].light_index
        )
    }

    // Sends a Light_set command with auto=1 or auto=0 and power on. The timer is read fresh from
    // the category row. For example, index "2", automatic true and timer "30" give
    // "<password>,Light_set,num=2,auto=1,power=on,timer=30,#".
    override fun onAutoOnLightingClick(index: String, automatic: Boolean) {
        if (automatic) {
            sendSms(
                this,
                dbHelper!!.setting[0].password + ",Light_set,num=" + index + ",auto=1,power=on,timer=" + dbHelper!!.getLightingCategoryById(
                    category
                )[0].timer + ",#"
            )
        } else {
            // Same command with auto=0. The timer still comes from the saved category row, not
            // from the field on screen.
            sendSms(
                this,
                dbHelper!!.setting[0].password + ",Light_set,num=" + index + ",auto=0,power=on,timer=" + dbHelper!!.getLightingCategoryById(
                    category
                )[0].timer + ",#"
            )
        }
    }

    // Same as the on variant but with power=off. For example, index "2" with automatic false gives
    // "...,num=2,auto=0,power=off,timer=<timer>,#".
    override fun onAutoOffLightingClick(index: String, automatic: Boolean) {
        if (automatic) {
            sendSms(
                this,
                dbHelper!!.setting[0].password + ",Light_set,num=" + index + ",auto=1,power=off,timer=" + dbHelper!!.getLightingCategoryById(
                    category
                )[0].timer + ",#"
            )
        } else {
            sendSms(
                this,
                dbHelper!!.setting[0].password + ",Light_set,num=" + index + ",auto=0,power=off,timer=" + dbHelper!!.getLightingCategoryById(
                    category
                )[0].timer + ",#"
            )
        }
    }

    // Delete confirmation for automatic devices. It follows the same lookup, delete and reload
    // steps as onDeleteLightingClick, with its own cancel listener class.
    override fun onAutoDeleteLightingClick(id: Int) {
        val dialog = SadeghDialog(this@LightingActivity, R.layout.dialog_delete)
        val view = dialog.startDialog()
        dialog.stopCancelDialog()

        val txtTitle = view.findViewById<TextView>(R.id.txt_title)
        val txtDescription = view.findViewById<TextView>(R.id.txt_description)
        val btnRegister = view.findViewById<Button>(R.id.btn_accept)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)

        txtTitle.text = "حذف روشنایی"
        txtDescription.text =
            "آیا از حذف " + dbHelper!!.getSpecificLighting(id.toString())[0].title + " اطمینان دارید؟"

        btnCancel.setOnClickListener(AutoDeleteLightingClickListener(dialog))
        btnRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dbHelper?.deleteLighting(dbHelper?.getSpecificLighting(id.toString())!![0].id)
                list = dbHelper?.getLightingByCategory(category)
                recycler_lighting.adapter = list?.let {
                    LightingAdapter(
                        this@LightingActivity,
                        it,
                        this@LightingActivity
                    )
                }
                dialog.closeDialog()
            }
        })
    }

    // Opens the same edit dialog as onEditLightingClick, pre-filled from four lookups of the row.
    override fun onAutoEditLightingClick(id: Int) {
        showEditDeviceDialog(
            dbHelper!!.getSpecificLighting(id.toString())[0].title,
            dbHelper!!.getSpecificLighting(id.toString())[0].id,
            dbHelper!!.getSpecificLighting(id.toString())[0].type,
            dbHelper!!.getSpecificLighting(id.toString())[0].light_index,
        )
    }

    // Turns the dancer light with this index on. For example, index "1" gives
    // "<password>,dancer=1,power=1,#".
    override fun onOnDancerLightingClick(index: String) {
        sendSms(this, dbHelper!!.setting[0].password + ",dancer=" + index + ",power=1,#")
    }

    // Same format with power=0 to turn it off.
    override fun onOffDancerLightingClick(index: String) {
        sendSms(this, dbHelper!!.setting[0].password + ",dancer=" + index + ",power=0,#")
    }

    // Stores the index in shared preferences before starting ColorActivity, since the intent
    // carries no extras.
    override fun onColorDancerLightingClick(index: String) {
        sharedPrefs?.dancerIndex = index
        startActivity(Intent(this, ColorActivity::class.java))
    }

    // Delete confirmation for dancer lights, with the same lookup, delete and reload steps as the
    // other delete dialogs.
    override fun onDeleteDancerLightingClick(id: Int) {
        val dialog = SadeghDialog(this@LightingActivity, R.layout.dialog_delete)
        val view = dialog.startDialog()
        dialog.stopCancelDialog()

        val txtTitle = view.findViewById<TextView>(R.id.txt_title)
        val txtDescription = view.findViewById<TextView>(R.id.txt_description)
        val btnRegister = view.findViewById<Button>(R.id.btn_accept)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)

        txtTitle.text = "حذف روشنایی"
        txtDescription.text =
            "آیا از حذف " + dbHelper!!.getSpecificLighting(id.toString())[0].title + " اطمینان دارید؟"

        btnCancel.setOnClickListener(DeleteDancerLightingClickListener(dialog))
        btnRegister.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dbHelper?.deleteLighting(dbHelper?.getSpecificLighting(id.toString())!![0].id)
                list = dbHelper?.getLightingByCategory(category)
                recycler_lighting.adapter = list?.let {
                    LightingAdapter(
                        this@LightingActivity,
                        it,
                        this@LightingActivity
                    )
                }
                dialog.closeDialog()
            }
        })
    }

    // Opens the shared edit dialog for a dancer light, pre-filled from the stored row.
    override fun onEditDancerLightingClick(id: Int) {
        showEditDeviceDialog(
            dbHelper!!.getSpecificLighting(id.toString())[0].title,
            dbHelper!!.getSpecificLighting(id.toString())[0].id,
            dbHelper!!.getSpecificLighting(id.toString())[0].type,
            dbHelper!!.getSpecificLighting(id.toString())[0].light_index,
        )
    }

    // Asks the input method manager to hide the keyboard for the given view's window. The flags
    // value 0 adds no extra behaviour.
    private fun hideKeyboard(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.applicationWindowToken, 0)
    }

    // Sends message as one text SMS to the stored SIM number, the first settings row's simcard.
    // The context argument is used only for toasts.
    private fun sendSms(context: Context, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val checkSelfPermission = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.SEND_SMS
            )

            // From API 23 on, SEND_SMS is a runtime permission. Without it the message is not
            // sent, and the user has to repeat the action after granting. The request also asks
            // for RECEIVE_SMS and uses code 100, which onRequestPermissionsResult checks.
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        android.Manifest.permission.SEND_SMS
                    )
                ) {
                    // Show an explanation to the user.
                    Toast.makeText(context, "You need to grant SEND SMS permission to send sms", Toast.LENGTH_SHORT).show()
                }
                // Request permission from the user
                requestPermissions(arrayOf(android.Manifest.permission.SEND_SMS, android.Manifest.permission.RECEIVE_SMS), 100)
            } else {
                // No sent or delivery intents are passed, so the success toast only means the
                // message was handed to SmsManager, not that it reached the device.
                val smsManager = SmsManager.getDefault()
                smsManager.sendTextMessage(dbHelper!!.setting[0].simcard, null, message, null, null)
                Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
            }
        } else {
            // Below API 23 permissions are granted at install time, so the message is sent without
            // a check.
            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(dbHelper!!.setting[0].simcard, null, message, null, null)
            Toast.makeText(context, "درخواست شما با موفقیت ارسال شد", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 100 from sendSms is handled. Of the results, only the first is checked, which
        // is SEND_SMS because it comes first in the requested array. Nothing is resent after the
        // grant.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Reloads the current category and builds a new adapter. list!! requires the query to return
    // non-null. The receiver calls this after writing SMS replies to the database.
    private fun updateRecycler() {
        list = dbHelper?.getLightingByCategory(category)
        recycler_lighting.adapter = LightingAdapter(
            this@LightingActivity,
            list!!,
            this@LightingActivity
        )
    }

    // Parses SMS replies from the controller. The receiver is registered in onResume and
    // unregistered in onPause, so it reacts only while this screen is in the foreground.
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Replaces the activity's helper with one built on the receiver's context before any
            // write below.
            dbHelper = ZSLDBHelper(context)
            if (intent.action == SMS_RECEIVED) {
                val bundle = intent.extras!!
                // The "pdus" extra is the standard array of raw PDUs. A long message can arrive as
                // several parts in one broadcast.
                val pdus = bundle["pdus"] as Array<Any>
                val msgs: Array<SmsMessage?> = arrayOfNulls(pdus.size)
                // Clears text left over from an earlier broadcast before concatenating this one's
                // parts.
                msg = ""

                for (i in msgs.indices) {
                    // From API 23 on, the "format" extra tells createFromPdu whether the PDU is
                    // 3GPP or 3GPP2. The older overload takes only the bytes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val format = bundle.getString("format")
                        msgs[i] = SmsMessage.createFromPdu((pdus[i] as ByteArray), format)
                    } else {
                        msgs[i] = SmsMessage.createFromPdu((pdus[i] as ByteArray))
                    }
                    // Parts are appended in array order to rebuild one message. phoneNo ends up as
                    // the sender of the last part.
                    msg += msgs[i]!!.messageBody
                    phoneNo = msgs[i]!!.originatingAddress
                }

                // Also accepts the sender in international form. The leading character of the
                // stored number is replaced by +98, so a stored "0" plus ten digits becomes "+98"
                // plus those ten digits.
                val internationalSimcard = "+98" + dbHelper!!.setting[0].simcard.drop(1)

                // Replies are applied only when the sender equals the stored SIM number in local
                // or international form and the body is not empty. Other SMS lead only to the list
                // reload at the end.
                if ((phoneNo == dbHelper!!.setting[0].simcard || phoneNo == internationalSimcard) && msg != "") {
                    // lineCount equals the number of parts split produces. For example, "A\nFire
                    // Confige\nactive=1" has two newlines, so lineCount is 3 and data has three
                    // entries.
                    val lineCount = countMatches(msg, "\n") + 1
                    val data = msg.split("\n")

                    // use line 1
                    val action = data.getOrElse(1) { "" }

                    // If there is no second line, or it is empty, nothing is parsed and only the
                    // final reload runs.
                    if (action.isNotEmpty()) {
                        // Stores the number between the marker and "%". For example, "Power
                        // Signal=75%" stores "75". This check runs before the when, so a signal
                        // line is also dispatched below.
                        if (action.contains("Power Signal=", true)) {
                            val antenna = action.substringAfter("Power Signal=")
                                .substringBefore("%")
                            dbHelper!!.setAntenna(antenna)
                        }

                        // The second line must equal a header exactly to select the fire or theft
                        // configuration parser. Any other line falls through to the per-device
                        // status parser.
                        when (action) {
                            "Fire Confige" -> {
                                // Starts at index 1, so the header line itself is also tested but
                                // matches none of the keys. Keys are matched case-insensitively,
                                // and the value is everything after the first "=". For example,
                                // "timer=30" stores "30" through setFireTimer.
                                for (i in 1 until lineCount) {
                                    val subAction = data[i]
                                    // The else-if chain is order-sensitive: a line containing
                                    // several keys sets only the first one listed.
                                    if (subAction.contains("active=", true)) {
                                        val status = subAction.substringAfter("=")
                                        dbHelper!!.setFireActive(status)
                                    } else if (subAction.contains("sms=", true)) {
                                        val smsStatus = subAction.substringAfter("=")
                                        dbHelper!!.setFireSms(smsStatus)
                                    } else if (subAction.contains("alarm=", true)) {
                                        val alarm = subAction.substringAfter("=")
                                        dbHelper!!.setFireAlarm(alarm)
                                    } else if (subAction.contains("light=", true)) {
                                        val light = subAction.substringAfter("=")
                                        dbHelper!!.setFireLight(light)
                                    } else if (subAction.contains("valve=", true)) {
                                        val valve = subAction.substringAfter("=")
                                        dbHelper!!.setFireGas(valve)
                                    } else if (subAction.contains("timer=", true)) {
                                        val timer = subAction.substringAfter("=")
                                        dbHelper!!.setFireTimer(timer)
                                    }
                                }
                                // Refreshes the list and returns, so the reload after the when
                                // does not run a second time.
                                updateRecycler()
                                return
                            }

                            "Secure Confige" -> {
                                // Same scheme for the theft settings. Lines not matching any key
                                // are ignored. For example, "rem_status=1" stores "1" through
                                // setRemote.
                                for (i in 1 until lineCount) {
                                    val subAction = data[i]
                                    if (subAction.contains("active=", true)) {
                                        val alarmStatus = subAction.substringAfter("=")
                                        dbHelper!!.setTheftTheft(alarmStatus)
                                    } else if (subAction.contains("active2=", true)) {
                                        val secure2Active = subAction.substringAfter("=")
                                        dbHelper!!.setTheftTheft2(secure2Active)
                                    } else if (subAction.contains("sms=", true)) {
                                        val antTheftSMS = subAction.substringAfter("=")
                                        dbHelper!!.setTheftSms(antTheftSMS)
                                    } else if (subAction.contains("alarm=", true)) {
                                        val antTheftAlarm = subAction.substringAfter("=")
                                        dbHelper!!.setTheftAlarm(antTheftAlarm)
                                    } else if (subAction.contains("light=", true)) {
                                        val antTheftLight = subAction.substringAfter("=")
                                        dbHelper!!.setTheftLight(antTheftLight)
                                    } else if (subAction.contains("rem_status=", true)) {
                                        val remoteActive = subAction.substringAfter("=")
                                        dbHelper!!.setRemote(remoteActive)
                                    } else if (subAction.contains("timer=", true)) {
                                        val timer = subAction.substringAfter("=")
                                        dbHelper!!.setTheftTimer(timer)
                                    }
                                }
                                // Returns after its own refresh, like the fire branch.
                                updateRecycler()
                                return
                            }

                            else -> {
                                // Status report: each line from index 1 on is dispatched by its
                                // first character. Lines starting with any other character,
                                // including empty lines, are skipped.
                                for (i in 1 until lineCount) {
                                    val subAction = data[i]
                                    // For "s" and "f" lines, "A" at index 4 or 5 stores "1", and
                                    // any other character or a shorter line stores "0". For
                                    // example, a line with "A" at index 4 marks theft as "1".
                                    when (subAction.take(1)) {
                                        "s" -> {
                                            // وضعیت دزدگیر
                                            if (subAction.getOrNull(4)?.toString() == "A") dbHelper!!.setTheftTheft(
                                                "1"
                                            )
                                            else dbHelper!!.setTheftTheft("0")
                                        }
                                        "f" -> {
                                            // هشدار آتش سوزی
                                            if (subAction.getOrNull(5)?.toString() == "A") dbHelper!!.setFireActive(
                                                "1"
                                            )
                                            else dbHelper!!.setFireActive("0")
                                        }
                                        "l" -> {
                                            // بیسیم روشنایی
                                            val idx = subAction.substringBefore("=").substringAfter("@")
                                            // The id sits between "@" and the first "=", and the
                                            // state follows that "=". For example, "l@3=1" updates
                                            // the lighting row with index "3" to state "1".
                                            val state = subAction.substringAfter("=")
                                            dbHelper?.updateStatusLighting(idx, state)
                                        }
                                        "c" -> {
                                            // بیسیم کولر
                                            val idx = subAction.substringBefore("=").substringAfter("@")
                                            // Same "x@index=state" parsing for coolers. For
                                            // example, "c@2=0" updates cooler "2" to "0".
                                            val state = subAction.substringAfter("=")
                                            dbHelper?.updateStatusCooler(idx, state)
                                        }
                                        "p" -> {
                                            // بیسیم پریز
                                            val idx = subAction.substringBefore("=").substringAfter("@")
                                            // Same parsing for plugs. For example, "p@1=1" updates
                                            // plug "1".
                                            val state = subAction.substringAfter("=")
                                            dbHelper?.updateStatusPlug(idx, state)
                                        }
                                        "d" -> {
                                            // بیسیم درب
                                            val idx = subAction.substringBefore("=").substringAfter("@")
                                            // Same parsing for doors. For example, "d@4=0" updates
                                            // door "4".
                                            val state = subAction.substringAfter("=")
                                            dbHelper?.updateStatusDoor(idx, state)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Runs for every broadcast that does not return early, including ignored senders, and
            // redraws the lighting list from the database.
            updateRecycler()
        }
    }

    // Counts occurrences of template in text, overlapping ones included
    fun countMatches(text: String, template: String): Int {
        // Searches again one character after each hit. For example, countMatches("a\nb\n", "\n")
        // finds positions 1 and 3 and returns 2, which gives a lineCount of 3.
        var count = 0
        var from = 0
        while (true) {
            // indexOf returns -1 once no further occurrence starts at or after from. That ends the
            // loop with the total.
            val found = text.indexOf(template, from)
            if (found == -1) return count
            count++
            from = found + 1
        }
    }

    // Registering in onResume pairs with unregistering in onPause. Keep the two balanced, because
    // unregistering a receiver that is not registered throws IllegalArgumentException.
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(SMS_RECEIVED)
        // Passing BROADCAST_SMS as the required permission means only senders holding it can
        // deliver to this receiver. The null handler runs onReceive on the main thread.
        registerReceiver(mReceiver, intentFilter, android.Manifest.permission.BROADCAST_SMS, null)
    }

    override fun onPause() {
        super.onPause()
        // Stops SMS parsing when the activity leaves the foreground. Replies arriving then are not
        // applied by this screen.
        unregisterReceiver(mReceiver)
    }
}
