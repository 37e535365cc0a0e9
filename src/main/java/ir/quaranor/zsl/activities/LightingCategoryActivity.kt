/*
 * Shows stored lighting categories in a vertical list and lets the user add, rename, retype or
 * delete them through dialogs. After each change the code rereads the full category list from
 * ZSLDBHelper and installs a new LightingCategoryAdapter. The activity is also the adapter's click
 * listener: a row tap opens LightingActivity, and the edit and delete callbacks open dialogs keyed
 * by the row id. Adding a category and requesting status both need the first settings row to hold
 * an 11-character simcard and a 4-character password. The status request goes out as an SMS to
 * that simcard, behind a runtime permission check from API 23.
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
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import ir.quaranor.zsl.R
import ir.quaranor.zsl.adapters.LightingCategoryAdapter
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.models.LightingCategory
import ir.quaranor.zsl.utils.SadeghDialog
import ir.quaranor.zsl.utils.SharedPrefs
import kotlinx.android.synthetic.main.activity_lighting_category.*

class LightingCategoryActivity : AppCompatActivity(),LightingCategoryAdapter.OnItemClickListener {
    // Assigned in onCreate before the RecyclerView uses it; as a lateinit, reading it earlier
    // throws.
    private lateinit var linearLayoutManager: LinearLayoutManager
    // Created in onCreate; every handler below reaches it with !! or ?., so it must be set before
    // any click arrives.
    var dbHelper: ZSLDBHelper? = null
    private var sharedPrefs: SharedPrefs? = null
    // Holds the category built by the add or edit dialog between the picker switch and the
    // database call, and keeps the last value after the dialog closes.
    var lightingCategory: LightingCategory? = null
    // Holds the categories the adapter was last built from; each add, edit or delete replaces it
    // with a fresh read from dbHelper.
    var list: ArrayList<LightingCategory>? = null


    // The layout must be set before the synthetic views img_update, recycler_lighting, linear_back
    // and img_add are touched, and dbHelper must exist before list is read.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lighting_category)

        dbHelper = ZSLDBHelper(this)
        sharedPrefs = SharedPrefs(this)

        // The update icon is the one action here that sends an SMS; add, edit and delete only call
        // dbHelper.
        img_update.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // setting[0] requires at least one settings row or it throws; the same
                // 11-character simcard and 4-character password check guards img_add.
                if (dbHelper!!.setting[0].simcard.length == 11 && dbHelper!!.setting[0].password.length == 4) {
                    // The SMS body is the stored password followed by ",status#"; sendSms may
                    // request permission instead of sending.
                    sendSms(this@LightingCategoryActivity, dbHelper!!.setting[0].password + ",status#")
                } else {
                    Toast.makeText(
                        this@LightingCategoryActivity,
                        "تنظیمات سیستم کامل نشده است", Toast.LENGTH_LONG
                    ).show()
                }
            }

        })

        // If dbHelper returned null here, the list!! on the adapter line below would throw.
        list = dbHelper?.lightingCategory
        linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        recycler_lighting.setLayoutManager(linearLayoutManager)
        // Fixed size tells the RecyclerView that its own size does not change with adapter
        // content; every refresh in this class swaps in a whole new adapter.
        recycler_lighting.setHasFixedSize(true)
        // The activity is passed twice, once as context and once as the OnItemClickListener that
        // receives onItemClick, onDeleteClick and onEditClick.
        recycler_lighting.adapter = LightingCategoryAdapter(this, list!!, this)

        linear_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Starts MainActivity without calling finish() on this activity.
                val intent = Intent(this@LightingCategoryActivity, MainActivity::class.java)
                startActivity(intent)
            }

        })

        // Adding is gated by the same settings check as the update icon, while editing and
        // deleting are not.
        img_add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (dbHelper!!.setting[0].simcard.length == 11 && dbHelper!!.setting[0].password.length == 4) {
                    val sadeghDialog = SadeghDialog(
                        this@LightingCategoryActivity,
                        R.layout.dialog_lighting_category
                    )
                    // startDialog returns the dialog's view, and the controls below are looked up
                    // in it by id.
                    val view: View = sadeghDialog.startDialog()
                    val etxt_category = view.findViewById<EditText>(R.id.etxt_category)
                    val btn_cancel = view.findViewById<Button>(R.id.btn_cancel)
                    val number_picker = view.findViewById<NumberPicker>(R.id.picker)
                    val btn_save = view.findViewById<Button>(R.id.btn_accept)

                    btn_cancel.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            sadeghDialog.closeDialog()
                        }

                    })

                    // Picker values 1 to 9 index the nine displayedValues labels in order, and the
                    // when below maps each value to one stored type code. Adding a label means
                    // extending the array, maxValue and the matching when blocks here and in
                    // onEditClick together.
                    number_picker.minValue = 1
                    number_picker.maxValue = 9
                    number_picker.value = 1
                    // With wrapping off, scrolling stops at 1 and 9 instead of cycling.
                    number_picker.wrapSelectorWheel = false
                    number_picker.displayedValues = arrayOf(
                        "آشپزخانه",
                        "مطبخ",
                        "پارکینگ",
                        "حیاط",
                        "اتاق خواب 1",
                        "اتاق خواب 2",
                        "پذیرایی",
                        "بالکن",
                        "راه پله"
                    )
                    // Nothing is written until save is pressed; cancel closes the dialog with no
                    // database call.
                    btn_save.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // An empty name shows a toast and leaves the dialog open; any
                            // non-empty text, including spaces alone, is accepted.
                            if (etxt_category.text.length > 0) {

                                // Example: picker value 3 gives type "PARKING" with "0" as the
                                // fourth field. Each branch builds lightingCategory with id 0 and
                                // inserts the same title, type and "0" through
                                // addLightingCategory, which is not given the 0 id.
                                when (number_picker.value) {
                                    1 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "KITCHEN1",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "KITCHEN1",
                                            "0"
                                        )
                                    }

                                    2 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "KITCHEN2",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "KITCHEN2",
                                            "0"
                                        )
                                    }

                                    3 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "PARKING",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "PARKING",
                                            "0"
                                        )
                                    }

                                    4 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "YARD",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "YARD",
                                            "0"
                                        )
                                    }

                                    5 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "BEDROOM1",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "BEDROOM1",
                                            "0"
                                        )
                                    }

                                    6 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "BEDROOM2",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "BEDROOM2",
                                            "0"
                                        )
                                    }

                                    7 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "LIVING_ROOM",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "LIVING_ROOM",
                                            "0"
                                        )
                                    }

                                    8 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "BALCONY",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "BALCONY",
                                            "0"
                                        )
                                    }

                                    9 -> {
                                        lightingCategory =
                                            LightingCategory(
                                                0,
                                                etxt_category.text.toString(),
                                                "STAIRS",
                                                "0"
                                            )
                                        dbHelper?.addLightingCategory(
                                            etxt_category.text.toString(),
                                            "STAIRS",
                                            "0"
                                        )
                                    }
                                }

                                list?.add(lightingCategory!!)
                                // The reread rows carry their stored ids, which the adapter passes
                                // back to onItemClick, onDeleteClick and onEditClick.
                                list = dbHelper?.lightingCategory
                                // If the reread returned null, let yields null and the
                                // RecyclerView is left with no adapter.
                                recycler_lighting.adapter =
                                    list?.let {
                                        LightingCategoryAdapter(
                                            this@LightingCategoryActivity,
                                            it,
                                            this@LightingCategoryActivity
                                        )
                                    }
                                // The dialog closes here after a save, or through btn_cancel.
                                sadeghDialog.closeDialog()
                            } else {
                                Toast.makeText(
                                    this@LightingCategoryActivity,
                                    "ابتدا نام دسته بندی را وارد کنید",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                    })

                } else {
                    // Reached when the settings row lacks an 11-character simcard or a 4-character
                    // password, so no dialog opens.
                    Toast.makeText(
                        this@LightingCategoryActivity,
                        "ابتدا تنظیمات را کامل کنید",
                        Toast.LENGTH_LONG
                    ).show()
                }

            }

        })

    }


    // Passes the clicked category id as a String extra under "category". The receiver has to parse
    // it back to a number.
    override fun onItemClick(id: Int) {
        val intent = Intent(this@LightingCategoryActivity, LightingActivity::class.java)
        intent.putExtra("category", ""+id)
        startActivity(intent)
    }

    // The adapter's row id is turned into a String for the lookups that take text, and passed as
    // an Int to the delete calls.
    override fun onDeleteClick(id: Int) {
        val sadeghDialog = SadeghDialog(this@LightingCategoryActivity, R.layout.dialog_delete)
        val view: View = sadeghDialog.startDialog()
        sadeghDialog.stopCancelDialog()
        view.findViewById<TextView>(R.id.txt_title).text = "حذف روشنایی"
        // The category's title goes into the confirmation text. getLightingCategoryById(...)[0]
        // throws if no category has this id.
        view.findViewById<TextView>(R.id.txt_description).text =
            "آیا از حذف " + dbHelper!!.getLightingCategoryById(id.toString())[0].title + " اطمینان دارید؟"

        val btn_ok = view.findViewById<Button>(R.id.btn_accept)
        val btn_cancel = view.findViewById<Button>(R.id.btn_cancel)
        // Cancel closes the dialog without touching the database.
        btn_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sadeghDialog.closeDialog()
            }

        })

        btn_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The category row goes first. Lighting rows are then looked up by the same id and
                // removed only when that lookup is non-empty. The !! throws if getLightingByCategory
                // returns null.
                dbHelper?.deleteLightingCategory(id)
                if (!dbHelper?.getLightingByCategory(id.toString())!!.isEmpty()) {
                    dbHelper?.deleteLightingByCategory(id)
                }
                // Same refresh as after adding: reread every category and replace the adapter.
                list = dbHelper?.lightingCategory
                recycler_lighting.adapter = list?.let {
                    LightingCategoryAdapter(
                        this@LightingCategoryActivity,
                        it, this@LightingCategoryActivity
                    )
                }
                sadeghDialog.closeDialog()
            }


        })

    }

    // Every lookup in this dialog reads the category by this id and indexes [0], so a missing
    // row throws.
    override fun onEditClick(id: Int) {
        // The edit dialog has its own layout but uses the same control ids and picker setup as the
        // add dialog.
        val sadeghDialog = SadeghDialog(
            this@LightingCategoryActivity, R.layout.dialog_edit_lighting_category
        )
        val view: View = sadeghDialog.startDialog()

        val etxt_category = view.findViewById<EditText>(R.id.etxt_category)
        // Prefills the current title, so saving without typing keeps the name.
        etxt_category.setText(dbHelper!!.getLightingCategoryById(id.toString()).get(0).title)
        val btn_cancel = view.findViewById<Button>(R.id.btn_cancel)
        val number_picker = view.findViewById<NumberPicker>(R.id.picker)
        val btn_save = view.findViewById<Button>(R.id.btn_accept)

        btn_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sadeghDialog.closeDialog()
            }

        })

        // No value is set here; the when below picks it from the stored type. A type outside the
        // nine codes leaves the picker at its minimum, 1.
        number_picker.minValue = 1
        number_picker.maxValue = 9
        number_picker.wrapSelectorWheel = false
        number_picker.displayedValues = arrayOf(
            "آشپزخانه",
            "مطبخ",
            "پارکینگ",
            "حیاط",
            "اتاق خواب 1",
            "اتاق خواب 2",
            "پذیرایی",
            "بالکن",
            "راه پله"
        )

        // picker values follow the order of displayedValues
        when (dbHelper!!.getLightingCategoryById(id.toString()).get(0).type) {
            "KITCHEN1" -> number_picker.value = 1
            "KITCHEN2" -> number_picker.value = 2
            "PARKING" -> number_picker.value = 3
            "YARD" -> number_picker.value = 4
            "BEDROOM1" -> number_picker.value = 5
            "BEDROOM2" -> number_picker.value = 6
            "LIVING_ROOM" -> number_picker.value = 7
            "BALCONY" -> number_picker.value = 8
            "STAIRS" -> number_picker.value = 9
        }

        // The same non-empty name check as in the add dialog applies before anything is written.
        btn_save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (etxt_category.text.length > 0) {
                    // Each branch reads the stored id again, so updateLightingCategory targets the
                    // existing row. Title and type change, and the fourth field is set to "0".
                    // Example: moving the picker to 8 rewrites the row with type "BALCONY".
                    when (number_picker.value) {

                        1 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString()).get(0).id,
                            etxt_category.text.toString(),
                            "KITCHEN1",
                            "0"
                        )
                        2 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString())
                                .get(0).id,
                            etxt_category.text.toString(),
                            "KITCHEN2",
                            "0"
                        )
                        3 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString())
                                .get(0).id,
                            etxt_category.text.toString(),
                            "PARKING",
                            "0"
                        )
                        4 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString())
                                .get(0).id,
                            etxt_category.text.toString(),
                            "YARD",
                            "0"
                        )
                        5 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString())
                                .get(0).id,
                            etxt_category.text.toString(),
                            "BEDROOM1",
                            "0"
                        )
                        6 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString())
                                .get(0).id,
                            etxt_category.text.toString(),
                            "BEDROOM2",
                            "0"
                        )
                        7 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString())
                                .get(0).id,
                            etxt_category.text.toString(),
                            "LIVING_ROOM",
                            "0"
                        )
                        8 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString())
                                .get(0).id,
                            etxt_category.text.toString(),
                            "BALCONY",
                            "0"
                        )
                        9 -> lightingCategory = LightingCategory(
                            dbHelper!!.getLightingCategoryById(id.toString())
                                .get(0).id, etxt_category.text.toString(), "STAIRS", "0"
                        )

                    }

                    // lightingCategory is set by one of the nine branches, because the picker
                    // keeps its value within 1 to 9.
                    dbHelper?.updateLightingCategory(lightingCategory!!)
                    // Rereads every category after the update so the renamed or retyped row shows
                    // its stored values.
                    list = dbHelper?.lightingCategory
                    recycler_lighting.adapter =
                        list?.let {
                            LightingCategoryAdapter(
                                this@LightingCategoryActivity,
                                it,
                                this@LightingCategoryActivity
                            )
                        }
                    // As in the add dialog, an empty name keeps the edit dialog open.
                    sadeghDialog.closeDialog()
                } else {
                    // The edit dialog shows this toast and stays open until a name is entered or
                    // cancel is pressed.
                    Toast.makeText(
                        this@LightingCategoryActivity,
                        "ابتدا نام دسته بندی را وارد کنید",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        })


    }

    // Sends sms to the simcard number from settings. From API 23 the SEND_SMS runtime permission
    // is needed. When it is missing, this call only requests permission, after a denial with a
    // rationale toast, and does not send, so the user has to tap again after granting.
    private fun sendSms(context: Context, sms: String) {
        // Below API 23 permissions are granted at install time, so this path sends directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                // The rationale toast shows only when the system reports that the user denied
                // before. Permission is requested either way, with request code 100, which
                // onRequestPermissionsResult checks.
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    Toast.makeText(
                        context, "You need to grant SEND SMS permission to send sms",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                //Android M Or Over Permissions
                requestPermissions(
                    arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS),
                    100
                )
            } else {
                // With null sent and delivery intents there is no send or delivery callback, so
                // the success toast follows the hand-off to SmsManager, not a confirmed delivery.
                val smsManager = SmsManager.getDefault()
                smsManager.sendTextMessage(
                    dbHelper!!.setting[0].simcard,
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
            // Same send and toast as the granted branch above.
            val smsManager = SmsManager.getDefault()
            smsManager.sendTextMessage(
                dbHelper!!.setting[0].simcard,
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

    // Only reports the result and does not resend the SMS, so the user has to tap update again.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults[0] is the SEND_SMS result because it came first in the requested array, and
        // 0 equals PackageManager.PERMISSION_GRANTED. The RECEIVE_SMS result is not checked.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults.get(0) == 0) {
            Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_LONG).show();
        }
    }
}
