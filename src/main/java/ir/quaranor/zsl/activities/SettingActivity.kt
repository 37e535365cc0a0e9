/*
 * Runs a settings screen that edits a device's configuration in a local database and sends that
 * configuration as text commands over SMS. Each button, card or dialog validates the stored SIM
 * number and password, builds a comma-separated command, sends it through sendSms and writes the
 * same values through ZSLDBHelper. The commands start with the stored password and end with "#".
 * While the activity is resumed, mReceiver parses replies that come from the stored SIM and writes
 * the reported antenna, fire, security and per-device statuses back to the database. Nearly every
 * step rereads row 0 of getSetting(), so the database stays the single shared state between the
 * click handlers, the receiver and the views.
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
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import ir.quaranor.zsl.R
import ir.quaranor.zsl.database.ZSLDBHelper
import ir.quaranor.zsl.utils.SadeghDialog
import ir.quaranor.zsl.utils.SharedPrefs

import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : AppCompatActivity() {
    // Shared helper for every read and write on this screen. mReceiver replaces it with a new
    // instance on each broadcast, so handlers that run later use whichever instance was assigned
    // last.
    var dbHelper: ZSLDBHelper? = null
    private var sharedPrefs: SharedPrefs? = null
    // First two characters of the SIM number typed into etxt_phone, kept between clicks. A stale
    // value from an earlier click cannot cause a wrong acceptance, because the length == 11 test
    // must also pass and that only happens after both characters are overwritten.
    private var firstChar = ""
    private var secondChar = ""
    // The numbered pairs (1 to 8) do the same job for the eight phone slots in btn_set_phone. Each
    // pair is written only when its slot holds at least two characters.
    private var firstChar1 = ""
    private var secondChar1 = ""
    private var firstChar2 = ""
    private var secondChar2 = ""
    private var firstChar3 = ""
    private var secondChar3 = ""
    private var firstChar4 = ""
    private var secondChar4 = ""
    private var firstChar5 = ""
    private var secondChar5 = ""
    private var firstChar6 = ""
    private var secondChar6 = ""
    private var firstChar7 = ""
    private var secondChar7 = ""
    private var firstChar8 = ""
    private var secondChar8 = ""
    // Action string used both for the IntentFilter in onResume and for the action check in
    // mReceiver, so the two always agree.
    private val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"
    // Text of the last received SMS. It is reset to "" and then rebuilt from every PDU of each
    // broadcast.
    private var msg = ""
    // Sender of the last PDU handled by mReceiver, compared against the stored SIM number.
    private var phoneNo: String? = ""

    // Loads the saved settings into the views, then wires every click handler. No handler sends
    // anything until it is tapped.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // The helper must exist before the settingAdded check, because that branch and every
        // handler read row 0 through it.
        dbHelper = ZSLDBHelper(this)
        sharedPrefs = SharedPrefs(this@SettingActivity)
        // Views are filled only when the settingAdded flag equals "1". Otherwise they keep their
        // layout text. Each getSetting()[0] below needs at least one row in the settings table.
        if (sharedPrefs?.settingAdded == "1") {
            txt_password.text = dbHelper!!.getSetting()[0].password
            txt_name.text = dbHelper!!.getSetting()[0].name
            txt_phone.text = dbHelper!!.getSetting()[0].simcard
            etxt_set_phone1.setText(dbHelper!!.getSetting()[0].phone1)
            etxt_set_phone2.setText(dbHelper!!.getSetting()[0].phone2)
            etxt_set_phone3.setText(dbHelper!!.getSetting()[0].phone3)
            etxt_set_phone4.setText(dbHelper!!.getSetting()[0].phone4)
            etxt_set_phone5.setText(dbHelper!!.getSetting()[0].phone5)
            etxt_set_phone6.setText(dbHelper!!.getSetting()[0].phone6)
            etxt_set_phone7.setText(dbHelper!!.getSetting()[0].phone7)
            etxt_set_phone8.setText(dbHelper!!.getSetting()[0].phone8)
            Log.e("TAG", "onCreate: " + dbHelper!!.getSetting()[0].antenna)
            // An antenna value of "0" leaves the label untouched. Any other value, for example
            // "72", is shown as "(72)".
            if (dbHelper!!.getSetting()[0].antenna != "0") {
                txt_antenna_status.visibility = View.VISIBLE
                txt_antenna_status.text = "(" + dbHelper!!.getSetting()[0].antenna + ")"
            }
        }
        // Saves a new device SIM number. This number is the destination of every later sendSms
        // call and the sender that mReceiver accepts.
        btn_phone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val temp = etxt_phone.text.toString()
                // Guards the indexing below, so strings of 0 or 1 characters cannot throw.
                if (temp.length > 1) {
                    firstChar = temp[0].toString()
                    secondChar = temp[1].toString()
                }
                // Only length and the first two characters are tested. "09123456789" passes.
                // "9123456789" (10 characters) and "08123456789" fail and only show the error
                // toast.
                if (temp.length == 11 && firstChar == "0" && secondChar == "9") {
                    // After this call the label is refreshed from the database rather than from
                    // the typed text, so it shows what was actually stored.
                    dbHelper!!.setSimcard(temp)
                    txt_phone.text = dbHelper!!.getSetting()[0].simcard
                    phoneExpansionLayout.toggle(true)
                    etxt_phone.text.clear()
                    Toast.makeText(
                        this@SettingActivity,
                        "\u0633\u06cc\u0645 \u06a9\u0627\u0631\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062a\u063a\u06cc\u06cc\u0631 \u06cc\u0627\u0641\u062a",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@SettingActivity,
                        "\u0634\u0645\u0627\u0631\u0647 \u0633\u06cc\u0645 \u06a9\u0627\u0631\u062a \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
                // Runs on both branches, so the keyboard closes whether or not the number was
                // accepted.
                hideKeyboard(cons_main)

            }

        })
        // Saves the system name without any check. An empty field stores an empty name, which
        // btn_send_name then refuses to send.
        btn_name.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dbHelper!!.setName(etxt_name.text.toString())
                txt_name.text = dbHelper!!.getSetting()[0].name
                nameExpansionLayout.toggle(true)
                etxt_name.text.clear()
                Toast.makeText(
                    this@SettingActivity, "\u0646\u0627\u0645 \u0633\u06cc\u0633\u062a\u0645 \u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062a\u063a\u06cc\u06cc\u0631 \u06cc\u0627\u0641\u062a", Toast
                        .LENGTH_LONG
                ).show()
                hideKeyboard(cons_main)

            }

        })
        // Sends the saved name, not the text currently in the field. With password "1234" and name
        // "Home" the SMS is "1234,newn,Home#".
        btn_send_name.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A stored name of length 0 shows a toast and sends nothing.
                if (dbHelper!!.getSetting()[0].name.length > 0) {
                    sendSms(
                        this@SettingActivity,
                        dbHelper!!.getSetting()[0].password + ",newn," + dbHelper!!.getSetting()[0].name + "#"
                    )
                    etxt_name.text.clear()
                } else {
                    Toast.makeText(
                        this@SettingActivity, "\u0627\u0628\u062a\u062f\u0627 \u0646\u0627\u0645 \u0633\u06cc\u0633\u062a\u0645 \u0631\u0627 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0645\u0627\u06cc\u06cc\u062f", Toast
                            .LENGTH_LONG
                    ).show()

                }

            }

        })
        // Changes the password locally. Only a text of exactly 4 characters is accepted; the
        // characters themselves are not checked.
        btn_password.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (etxt_password.text.toString().length == 4) {
                    // Must run before setPassword. It copies the current password into
                    // lastPassword, which btn_send_password needs to build its command.
                    dbHelper!!.setLastPassword(dbHelper!!.getSetting()[0].password)
                    dbHelper!!.setPassword(etxt_password.text.toString())
                    txt_password.text = dbHelper!!.getSetting()[0].password
                    passwordExpansionLayout.toggle(true)
                    etxt_password.text.clear()
                    Toast.makeText(
                        this@SettingActivity, "\u0631\u0645\u0632 \u0633\u06cc\u0633\u062a\u0645 \u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062a\u063a\u06cc\u06cc\u0631 \u06cc\u0627\u0641\u062a", Toast
                            .LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@SettingActivity, "\u0631\u0645\u0632 \u0633\u06cc\u0633\u062a\u0645 \u0628\u0627\u06cc\u062f 4 \u0631\u0642\u0645\u06cc \u0628\u0627\u0634\u062f", Toast
                            .LENGTH_LONG
                    ).show()
                }
                hideKeyboard(cons_main)

            }

        })
        // Sends the password change to the device, prefixed with lastPassword rather than
        // password. After changing "1111" to "2222" the SMS is "1111,newp,2222#".
        btn_send_password.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Skips the simcard and password-length checks that most other commands make. It
                // relies on the values already stored.
                sendSms(
                    this@SettingActivity,
                    dbHelper!!.getSetting()[0].lastPassword + ",newp," + dbHelper!!.getSetting()[0].password + "#"
                )
                passwordExpansionLayout.toggle(true)

            }

        })
        // Sends up to eight "telN" commands in one tap, one SMS for each valid slot. Both outer
        // checks must pass first: a stored SIM of 11 characters and a stored password of 4
        // characters. Otherwise one toast is shown and nothing is sent.
        btn_set_phone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (dbHelper!!.getSetting()[0].simcard.length == 11) {
                    if (dbHelper!!.getSetting()[0].password.length == 4) {
                        // Each slot is read and handled on its own. A bad slot only shows its own
                        // toast and does not stop the slots after it.
                        val phone1 = etxt_set_phone1.text.toString()
                        val phone2 = etxt_set_phone2.text.toString()
                        val phone3 = etxt_set_phone3.text.toString()
                        val phone4 = etxt_set_phone4.text.toString()
                        val phone5 = etxt_set_phone5.text.toString()
                        val phone6 = etxt_set_phone6.text.toString()
                        val phone7 = etxt_set_phone7.text.toString()
                        val phone8 = etxt_set_phone8.text.toString()
                        // A number is accepted when it is an 11-digit mobile number starting with "09" or "125"
                        if (phone1.length > 1) {
                            // Fills the pair for slot 1. The length > 1 guard keeps an empty slot
                            // from throwing on [0] or [1].
                            firstChar1 = phone1[0].toString()
                            secondChar1 = phone1[1].toString()
                        }
                        // A valid slot sends "pw,tel1,number#", for example
                        // "1234,tel1,09121234567#", and then stores the number. The SMS request is
                        // made before the database write.
                        if (phone1.length == 11 && firstChar1 == "0" && secondChar1 == "9") {
                            sendSms(
                                this@SettingActivity,
                                dbHelper!!.getSetting()[0].password + ",tel1," + phone1 + "#"
                            )
                            dbHelper!!.setPhone1(phone1)
                        } else {
                            // The fallback accepts only the exact string "125". Anything else,
                            // including an empty slot, shows this slot's error toast and leaves
                            // the stored value unchanged.
                            if (phone1.equals("125")) {
                                sendSms(
                                    this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",tel1," + phone1 + "#"
                                )
                                dbHelper!!.setPhone1(phone1)
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0627\u0648\u0644 \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                        // Slots 2 to 8 repeat the slot-1 logic with their own pair and their own
                        // telN key.
                        if (phone2.length > 1) {
                            firstChar2 = phone2[0].toString()
                            secondChar2 = phone2[1].toString()
                        }
                        if (phone2.length == 11 && firstChar2 == "0" && secondChar2 == "9") {
                            sendSms(
                                this@SettingActivity,
                                dbHelper!!.getSetting()[0].password + ",tel2," + phone2 + "#"
                            )
                            dbHelper!!.setPhone2(phone2)
                        } else {
                            if (phone2.equals("125")) {
                                sendSms(
                                    this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",tel2," + phone2 + "#"
                                )
                                dbHelper!!.setPhone2(phone2)
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u062f\u0648\u0645 \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                        if (phone3.length > 1) {
                            firstChar3 = phone3[0].toString()
                            secondChar3 = phone3[1].toString()
                        }
                        if (phone3.length == 11 && firstChar3 == "0" && secondChar3 == "9") {
                            sendSms(
                                this@SettingActivity,
                                dbHelper!!.getSetting()[0].password + ",tel3," + phone3 + "#"
                            )
                            dbHelper!!.setPhone3(phone3)
                        } else {
                            if (phone3.equals("125")) {
                                sendSms(
                                    this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",tel3," + phone3 + "#"
                                )
                                dbHelper!!.setPhone3(phone3)
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0633\u0648\u0645 \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                        if (phone4.length > 1) {
                            firstChar4 = phone4[0].toString()
                            secondChar4 = phone4[1].toString()
                        }
                        if (phone4.length == 11 && firstChar4 == "0" && secondChar4 == "9") {
                            sendSms(
                                this@SettingActivity,
                                dbHelper!!.getSetting()[0].password + ",tel4," + phone4 + "#"
                            )
                            dbHelper!!.setPhone4(phone4)
                        } else {
                            if (phone4.equals("125")) {
                                sendSms(
                                    this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",tel4," + phone4 + "#"
                                )
                                dbHelper!!.setPhone4(phone4)
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0686\u0647\u0627\u0631\u0645 \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                        if (phone5.length > 1) {
                            firstChar5 = phone5[0].toString()
                            secondChar5 = phone5[1].toString()
                        }
                        if (phone5.length == 11 && firstChar5 == "0" && secondChar5 == "9") {
                            sendSms(
                                this@SettingActivity,
                                dbHelper!!.getSetting()[0].password + ",tel5," + phone5 + "#"
                            )
                            dbHelper!!.setPhone5(phone5)
                        } else {
                            if (phone5.equals("125")) {
                                sendSms(
                                    this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",tel5," + phone5 + "#"
                                )
                                dbHelper!!.setPhone5(phone5)
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u067e\u0646\u062c\u0645 \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                        if (phone6.length > 1) {
                            firstChar6 = phone6[0].toString()
                            secondChar6 = phone6[1].toString()
                        }
                        if (phone6.length == 11 && firstChar6 == "0" && secondChar6 == "9") {
                            sendSms(
                                this@SettingActivity,
                                dbHelper!!.getSetting()[0].password + ",tel6," + phone6 + "#"
                            )
                            dbHelper!!.setPhone6(phone6)
                        } else {
                            if (phone6.equals("125")) {
                                sendSms(
                                    this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",tel6," + phone6 + "#"
                                )
                                dbHelper!!.setPhone6(phone6)
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0634\u0634\u0645 \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                        if (phone7.length > 1) {
                            firstChar7 = phone7[0].toString()
                            secondChar7 = phone7[1].toString()
                        }
                        if (phone7.length == 11 && firstChar7 == "0" && secondChar7 == "9") {
                            sendSms(
                                this@SettingActivity,
                                dbHelper!!.getSetting()[0].password + ",tel7," + phone7 + "#"
                            )
                            dbHelper!!.setPhone7(phone7)
                        } else {
                            if (phone7.equals("125")) {
                                sendSms(
                                    this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",tel7," + phone7 + "#"
                                )
                                dbHelper!!.setPhone7(phone7)
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0647\u0641\u062a\u0645 \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                        if (phone8.length > 1) {
                            firstChar8 = phone8[0].toString()
                            secondChar8 = phone8[1].toString()
                        }
                        if (phone8.length == 11 && firstChar8 == "0" && secondChar8 == "9") {
                            sendSms(
                                this@SettingActivity,
                                dbHelper!!.getSetting()[0].password + ",tel8," + phone8 + "#"
                            )
                            dbHelper!!.setPhone8(phone8)
                        } else {
                            if (phone8.equals("125")) {
                                sendSms(
                                    this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",tel8," + phone8 + "#"
                                )
                                dbHelper!!.setPhone8(phone8)
                            } else {
                                Toast.makeText(
                                    this@SettingActivity,
                                    "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0647\u0634\u062a\u0645 \u0635\u062d\u06cc\u062d \u0648\u0627\u0631\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }
                        // Runs after all eight slots have been processed, however many were
                        // accepted.
                        set_phoneExpansionLayout.toggle(true)
                        // Refills every field from the database. A rejected entry therefore
                        // reverts to the last stored number instead of keeping the typed text.
                        etxt_set_phone1.setText(dbHelper!!.getSetting()[0].phone1)
                        etxt_set_phone2.setText(dbHelper!!.getSetting()[0].phone2)
                        etxt_set_phone3.setText(dbHelper!!.getSetting()[0].phone3)
                        etxt_set_phone4.setText(dbHelper!!.getSetting()[0].phone4)
                        etxt_set_phone5.setText(dbHelper!!.getSetting()[0].phone5)
                        etxt_set_phone6.setText(dbHelper!!.getSetting()[0].phone6)
                        etxt_set_phone7.setText(dbHelper!!.getSetting()[0].phone7)
                        etxt_set_phone8.setText(dbHelper!!.getSetting()[0].phone8)
                        Toast.makeText(
                            this@SettingActivity,
                            "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            this@SettingActivity,
                            "\u0627\u0628\u062a\u062f\u0627 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0631\u0627 \u06a9\u0627\u0645\u0644 \u06a9\u0646\u06cc\u062f",
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                } else {
                    Toast.makeText(this@SettingActivity, "\u0627\u0628\u062a\u062f\u0627 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0631\u0627 \u06a9\u0627\u0645\u0644 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_LONG)
                        .show()
                }
                hideKeyboard(cons_main)

            }

        })
        // Sends "pw,tels,#", for example "1234,tels,#". It skips the SIM and password checks used
        // by the other commands.
        btn_device_phone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendSms(this@SettingActivity, dbHelper!!.getSetting()[0].password + ",tels," + "#")
            }
        })
        // Opens the door dialog only when the stored SIM is 11 characters and the stored password
        // is 4 characters. Otherwise it shows a toast.
        card_door.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (dbHelper!!.getSetting()[0].simcard.length == 11) {
                    if (dbHelper!!.getSetting()[0].password.length == 4) {
                        // The dialog is built from R.layout.dialog_door. startDialog returns the
                        // inflated view, and the switches and buttons are looked up in that view.
                        val dialog = SadeghDialog(this@SettingActivity, R.layout.dialog_door)
                        val view = dialog.startDialog()
                        // Called right after the dialog opens. Both buttons then close it
                        // explicitly through closeDialog.
                        dialog.stopCancelDialog()
                        val switch_door = view.findViewById<SwitchCompat>(R.id.switch_door)
                        val switch_sms = view.findViewById<SwitchCompat>(R.id.switch_sms)
                        val btn_ok = view.findViewById<Button>(R.id.btn_accept)
                        val btn_cancel = view.findViewById<Button>(R.id.btn_cancel)
                        // The switches start unchecked, so only a stored "1" turns one on. Any
                        // other value, including "0" or "", leaves it off.
                        if (dbHelper!!.getSetting()[0].doorStatus.equals("1")) {
                            switch_door.isChecked = true
                        }
                        if (dbHelper!!.getSetting()[0].doorSms.equals("1")) {
                            switch_sms.isChecked = true
                        }


                        // Cancel closes the dialog without sending anything or writing to the
                        // database.
                        btn_cancel.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.closeDialog()
                            }

                        })
                        // OK turns both switches into "1" or "0", sends them and stores them.
                        btn_ok.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // switch1 holds the SMS switch and switch2 holds the door switch.
                                // The two swap places in the message: remote=switch2, sms=switch1.
                                val switch1 = if (switch_sms.isChecked) "1" else "0"
                                val switch2 = if (switch_door.isChecked) "1" else "0"
                                // With door on and SMS off the message is
                                // "1234,door_set,remote=1,sms=0,#".
                                sendSms(this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + ",door_set,remote=${switch2},sms=${switch1},#"
                                )
                                // sendSms returns nothing, so these writes happen after every OK
                                // tap, even when sendSms only asked for the permission.
                                dbHelper!!.setDoorSms(switch1)
                                dbHelper!!.setDoorStatus(switch2)
                                dialog.closeDialog()

                            }

                        })

                    } else {

                        Toast.makeText(this@SettingActivity, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG)
                            .show()

                    }

                } else {

                    Toast.makeText(this@SettingActivity, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG)
                        .show()

                }

            }

        })
        // Same flow as card_door, using the power dialog, the "power_set" command and the power
        // columns.
        card_power.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (dbHelper!!.getSetting()[0].simcard.length == 11) {
                    if (dbHelper!!.getSetting()[0].password.length == 4) {
                        val dialog = SadeghDialog(this@SettingActivity, R.layout.dialog_cut_power)
                        val view = dialog.startDialog()
                        dialog.stopCancelDialog()
                        // The local name switch_door is bound to R.id.switch_power here. It
                        // controls the "active" value.
                        val switch_door = view.findViewById<SwitchCompat>(R.id.switch_power)
                        val switch_sms = view.findViewById<SwitchCompat>(R.id.switch_sms)
                        val btn_ok = view.findViewById<Button>(R.id.btn_accept)
                        val btn_cancel = view.findViewById<Button>(R.id.btn_cancel)
                        if (dbHelper!!.getSetting()[0].powerStatus.equals("1")) {
                            switch_door.isChecked = true
                        }
                        if (dbHelper!!.getSetting()[0].powerSms.equals("1")) {
                            switch_sms.isChecked = true
                        }


                        btn_cancel.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.closeDialog()
                            }

                        })
                        btn_ok.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val switch1 = if (switch_sms.isChecked) "1" else "0"
                                val switch2 = if (switch_door.isChecked) "1" else "0"
                                // With power on and SMS on the message is
                                // "1234,power_set,active=1,sms=1,#".
                                sendSms(this@SettingActivity,
                                    dbHelper!!.getSetting()[0].password + "," + "power_set,active=${switch2},sms=${switch1},#"
                                )
                                // As with the door dialog, both values are stored after the send
                                // request, however that request ends.
                                dbHelper!!.setPowerSms(switch1)
                                dbHelper!!.setPowerStatus(switch2)
                                dialog.closeDialog()

                            }

                        })

                    } else {

                        Toast.makeText(this@SettingActivity, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG)
                            .show()

                    }

                } else {

                    Toast.makeText(this@SettingActivity, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG)
                        .show()

                }

            }

        })
        // Asks the device for status with "pw,status#". Any reply from the stored SIM is handled
        // by mReceiver while this activity is resumed.
        btn_update.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (dbHelper!!.getSetting()[0].simcard.length == 11) {
                    if (dbHelper!!.getSetting()[0].password.length == 4) {
                        sendSms(this@SettingActivity, dbHelper!!.getSetting()[0].password + ",status#")

                    } else {

                        Toast.makeText(this@SettingActivity, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG)
                            .show()

                    }

                } else {

                    Toast.makeText(this@SettingActivity, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG)
                        .show()

                }

            }

        })
        // Asks for the antenna value with "pw,ant,#". A reply whose second line contains "Power
        // Signal=" updates the stored antenna and the label.
        btn_antenna.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (dbHelper!!.getSetting()[0].simcard.length == 11) {
                    if (dbHelper!!.getSetting()[0].password.length == 4) {
                        sendSms(this@SettingActivity, dbHelper!!.getSetting()[0].password + ",ant,#")

                    } else {

                        Toast.makeText(this@SettingActivity, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG)
                            .show()

                    }

                } else {

                    Toast.makeText(this@SettingActivity, "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0633\u06cc\u0633\u062a\u0645 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG)
                        .show()

                }

            }

        })
        // Opens MainActivity. finish() is not called, so this activity stays on the back stack
        // underneath it.
        linear_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent = Intent(this@SettingActivity, MainActivity::class.java)
                startActivity(intent)

            }

        })
    }

    // Every command goes to the stored device SIM. On API 23 and later, if SEND_SMS is not
    // granted, nothing is sent. The user gets a permission request, after a denial with a
    // rationale toast, and the message is dropped, not queued.
    fun sendSms(context: Context, message: String) {
        // Below API 23 the permission comes with installation, so that branch sends right away
        // without a runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                    Toast.makeText(
                        context,
                        "You need to grant SEND SMS permission to send sms",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                // Asks for SEND_SMS and RECEIVE_SMS together under request code 100.
                // onRequestPermissionsResult matches that same code.
                requestPermissions(
                    arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS),
                    100
                )
            } else {
                // The rationale toast is shown only when the system says a rationale is due, and
                // it comes before the request.
                val manager = SmsManager.getDefault()
                // The destination is always the stored device SIM. Sent and delivery intents are
                // null, so no delivery result comes back, and the toast below is shown as soon as
                // the request is handed off.
                manager.sendTextMessage(dbHelper!!.getSetting()[0].simcard, null, message, null, null)
                Toast.makeText(context, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f", Toast.LENGTH_LONG).show()
            }
        } else {
            val manager = SmsManager.getDefault()
            manager.sendTextMessage(dbHelper!!.getSetting()[0].simcard, null, message, null, null)
            Toast.makeText(context, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f", Toast.LENGTH_LONG).show()
        }

    }

    // Handles the answer to the request made in sendSms. The dropped message is not resent, so the
    // user has to tap the command again.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            // Only grantResults[0] is checked, which is SEND_SMS because it is first in the
            // requested array. The isNotEmpty guard covers a cancelled request, which returns an
            // empty array.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(applicationContext, "Permission Granted", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }


    // Every form handler calls this with cons_main, so the keyboard closes no matter which field
    // had focus.
    private fun hideKeyboard(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the view passed in. A flags value of 0 hides the keyboard
        // without any extra conditions.
        imm.hideSoftInputFromWindow(v.applicationWindowToken, 0)
    }

    // Shows a non-"0" antenna as "(value)". A "0" leaves the label as it was and never hides it,
    // so an earlier value stays visible.
    private fun showAntenna() {
        if (dbHelper!!.getSetting()[0].antenna != "0") {
            txt_antenna_status.text = "(" + dbHelper!!.getSetting()[0].antenna + ")"
            txt_antenna_status.visibility = View.VISIBLE
        }
    }

    // Parses SMS broadcasts while registered between onResume and onPause. Only texts from the
    // stored SIM are applied. The second line picks the handler: a "Fire Confige" or "Secure
    // Confige" block, or per-line device statuses, with an antenna value taken from a "Power
    // Signal=" line.
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Replaces the activity's dbHelper field with a helper built on the receiver's
            // context. Every later read in the activity goes through this new instance.
            dbHelper = ZSLDBHelper(context)
            // The filter already limits broadcasts to this action. This check repeats it before
            // parsing.
            if (intent.action.equals(SMS_RECEIVED)) {
                msg = ""
                // Throws if the broadcast carries no extras. The "pdus" entry must hold an array
                // of byte arrays, one for each part of the message.
                val bundle = intent.extras!!
                val pdus = bundle["pdus"] as Array<Any>
                val messages = arrayOfNulls<SmsMessage>(pdus.size)
                for (i in messages.indices) {
                    // From API 23 the "format" extra is passed along so each PDU is decoded in the
                    // format it was sent in.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val format = bundle.getString("format")
                        messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                    } else {
                        messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray)
                    }
                    // A long message comes as several PDUs. Their bodies are joined in order into
                    // msg, so the parser below sees one text.
                    msg += messages[i]!!.messageBody
                    // Overwritten on each pass, so phoneNo ends up as the sender of the last PDU.
                    phoneNo = messages[i]!!.originatingAddress
                }
                // The sender may be reported in international form (+98 instead of the leading 0)
                // Drops the leading "0" so the number can be compared in international form: "09"
                // plus nine digits becomes "+989" plus the same nine digits.
                var internationalSimcard = dbHelper!!.getSetting()[0].simcard.drop(1)
                internationalSimcard = "+98" + internationalSimcard
                // Accepts the local form and the "+98" form of the stored SIM. Messages from any
                // other sender are ignored, apart from the showAntenna call at the end.
                if (phoneNo == dbHelper!!.getSetting()[0].simcard || phoneNo == internationalSimcard) {
                    // An empty body skips all parsing.
                    if (msg != "") {
                        // One more than the count of "\n" equals msgs.size, since split makes one
                        // more piece than there are separators. The loops below use it as their
                        // upper bound.
                        val lineCount = countMatches(msg, "\n") + 1
                        val msgs = msg.split("\n")
                        // Needs a non-empty second line. A one-line reply changes nothing.
                        if (msgs.size > 1 && msgs[1].isNotEmpty()) {
                            // The match ignores case. "Power Signal=72%" stores "72", the text
                            // between "=" and "%". With no "%", substringBefore returns the whole
                            // rest of the line.
                            if (msgs[1].contains("Power Signal=", true)) {
                                // This line is not one of the two block headers, so the when below
                                // falls to the else branch. Its first letter "P" matches no device
                                // type there.
                                val antenna =
                                    msgs[1].substringAfter("Power Signal=").substringBefore("%")
                                dbHelper!!.setAntenna(antenna)
                            }
                            // The match is exact and case-sensitive, so only these exact header
                            // spellings open the two configuration blocks.
                            when (msgs[1]) {
                                "Fire Confige" -> {
                                    // Indices run from 1 to lineCount - 1. For
                                    // "x\nFire Confige\nactive=1\nsms=0" lineCount is 4, so
                                    // lines 1 to 3 are read. Line 0 is never visited. Line 1 is
                                    // the header itself and matches none of the keys.
                                    for (i in 1..(lineCount - 1)) {
                                        // The keys are tested in order and ignore case. For each
                                        // line only the first match is used, and its value is
                                        // everything after the first "=". For example "alarm=1"
                                        // stores "1".
                                        if (msgs[i].contains("active=", true)) {
                                            val activeFire = msgs[i].substringAfter("=")
                                            dbHelper!!.setFireActive(activeFire)
                                        } else if (msgs[i].contains("sms=", true)) {
                                            val sms = msgs[i].substringAfter("=")
                                            dbHelper!!.setFireSms(sms)
                                        } else if (msgs[i].contains("alarm=", true)) {
                                            val alarm = msgs[i].substringAfter("=")
                                            dbHelper!!.setFireAlarm(alarm)

                                        } else if (msgs[i].contains("light=", true)) {
                                            val light = msgs[i].substringAfter("=")
                                            dbHelper!!.setFireLight(light)
                                        } else if (msgs[i].contains("valve=", true)) {
                                            val valve = msgs[i].substringAfter("=")
                                            dbHelper!!.setFireGas(valve)
                                        } else if (msgs[i].contains("timer=", true)) {
                                            val gastimer = msgs[i].substringAfter("=")
                                            dbHelper!!.setFireTimer(gastimer)
                                        }

                                    }
                                    // Returns early and skips the showAntenna call at the end
                                    // of onReceive, so this call takes its place.
                                    showAntenna()
                                    return
                                }
                                "Secure Confige" -> {

                                    // Uses the same loop bounds as the fire block, and here too
                                    // the loop starts at the header line.
                                    for (i in 1..(lineCount - 1)) {
                                        // "active2=1" does not contain "active=", because of the
                                        // "2" in between. That is why the earlier active= test
                                        // cannot swallow active2 lines.
                                        if (msgs[i].contains("active=", true)) {
                                            val active = msgs[i].substringAfter("=")
                                            dbHelper!!.setTheftTheft(active)

                                        } else if (msgs[i].contains("active2=", true)) {
                                            val active2 = msgs[i].substringAfter("=")
                                            dbHelper!!.setTheftTheft2(active2)

                                        } else if (msgs[i].contains("sms=", true)) {
                                            val sms = msgs[i].substringAfter("=")
                                            dbHelper!!.setTheftSms(sms)
                                        } else if (msgs[i].contains("alarm=", true)) {
                                            val alarm = msgs[i].substringAfter("=")
                                            dbHelper!!.setTheftAlarm(alarm)

                                        } else if (msgs[i].contains("light=", true)) {
                                            val light = msgs[i].substringAfter("=")
                                            dbHelper!!.setTheftLight(light)
                                        } else if (msgs[i].contains("rem_status=", true)) {
                                            val rem_status = msgs[i].substringAfter("=")
                                            dbHelper!!.setRemote(rem_status)
                                        } else if (msgs[i].contains("timer=", true)) {
                                            val alarmTimer = msgs[i].substringAfter("=")
                                            dbHelper!!.setTheftTimer(alarmTimer)
                                        }

                                    }
                                    showAntenna()
                                    return
                                }
                                else -> {

                                    // Each status line starts with a letter naming the device type
                                    for (i in 1..(lineCount - 1)) {

                                        // The first character picks the target, and a character
                                        // outside the when is skipped. "c@3=1" gives id "3" and
                                        // value "1" for the cooler. Without "@" or "=",
                                        // substringAfter returns the whole text, so "c3=1" gives
                                        // id "c3".
                                        var type = msgs[i].take(1)
                                        when (type) {
                                            "c" -> {
                                                // These four branches use dbHelper?., so they are
                                                // skipped when the field is null. The s and f
                                                // branches below use !!.
                                                dbHelper?.updateStatusCooler(
                                                    msgs[i].substringBefore("=").substringAfter("@"),
                                                    msgs[i].substringAfter("=")
                                                )
                                            }
                                            "d" -> {
                                                dbHelper?.updateStatusDoor(
                                                    msgs[i].substringBefore("=").substringAfter("@"),
                                                    msgs[i].substringAfter("=")
                                                )
                                            }
                                            "l" -> {
                                                dbHelper?.updateStatusLighting(
                                                    msgs[i].substringBefore("=").substringAfter("@"),
                                                    msgs[i].substringAfter("=")
                                                )
                                            }
                                            "p" -> {
                                                dbHelper?.updateStatusPlug(
                                                    msgs[i].substringBefore("=").substringAfter("@"),
                                                    msgs[i].substringAfter("=")
                                                )
                                            }
                                            "s" -> {
                                                // Index 4 is read with getOrNull, so a line shorter
                                                // than five characters gives null and stores "0"
                                                // instead of throwing. Only an uppercase "A" at that
                                                // position stores "1".
                                                if (msgs[i].getOrNull(4)?.toString() == "A") {
                                                    dbHelper!!.setTheftTheft("1")
                                                } else {
                                                    dbHelper!!.setTheftTheft("0")
                                                }
                                            }
                                            "f" -> {
                                                // The same rule as the s branch, reading index 5
                                                // instead. "f" lines shorter than six characters
                                                // store "0".
                                                if (msgs[i].getOrNull(5)?.toString() == "A") {
                                                    dbHelper!!.setFireActive("1")
                                                } else {
                                                    dbHelper!!.setFireActive("0")
                                                }
                                            }
                                        }


                                    }

                                }
                            }

                        }

                    }
                }
            }
            // Reached for non-matching senders, empty bodies and the per-device branch. The two
            // configuration blocks return earlier and call showAntenna themselves.
            showAntenna()
        }

    }

    // Registers the receiver each time the activity is resumed. Only broadcasters holding
    // BROADCAST_SMS can deliver to it.
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(SMS_RECEIVED)
        // The receiver is registered and unregistered in pairs. Replies that arrive while the
        // activity is paused or not shown are not parsed here.
        registerReceiver(mReceiver, filter, Manifest.permission.BROADCAST_SMS, null)
    }

    // Unregistering mirrors onResume. Without it the next onResume would register the same
    // receiver a second time while it is still registered.
    override fun onPause() {
        super.onPause()
        //---unregister the receiver---
        unregisterReceiver(mReceiver)
    }

    // Counts how often template occurs in text, matching case exactly. For "a\nb\nc" and "\n" the
    // result is 2. Empty text gives 0.
    fun countMatches(text: String, template: String): Int {
        var index = 0
        var count = 0
        while (index != -1) {
            // Searches from the current index. The -1 returned when nothing more is found ends the
            // loop.
            index = text.indexOf(template, index, false)
            if (index != -1) {
                // Moving on by only one character allows overlapping matches. For "aaa" and "aa"
                // the count is 2. A single-character template like "\n" cannot overlap, so there
                // is no difference.
                count++
                index++
            }
        }
        // Returned to onReceive, which adds 1 to get the number of lines.
        return count
    }


}
