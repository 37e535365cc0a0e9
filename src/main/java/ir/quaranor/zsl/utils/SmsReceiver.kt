/*
 * Handles incoming SMS broadcasts by joining each message's parts into one text and checking the
 * sender against the SIM number in the first setting row, accepted in local or +98 form. Only a
 * matching sender's reply is parsed, line by line, into database writes. The second line acts as a
 * title. "Fire Confige" and "Secure Confige" titles map key=value lines onto fire or theft
 * setters. Any other title treats the lines as status entries, each picked by its first letter,
 * and a signal reading in the title is stored as well.
 */
package ir.quaranor.zsl.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsMessage
import ir.quaranor.zsl.database.ZSLDBHelper

class SmsReceiver : BroadcastReceiver() {
    /**
     * Rebuilt from the context on every broadcast, so it always points at that call's context.
     */
    private var dbHelper: ZSLDBHelper? = null
    private val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"
    private var msg = ""
    private var phoneNo: String? = ""
    override fun onReceive(context: Context, intent: Intent) {
        dbHelper = ZSLDBHelper(context)
        if (intent.action == SMS_RECEIVED) {
            val bundle = intent.extras
            // The raw PDUs arrive as an array of byte arrays, and the !! throws if the broadcast
            // carries no extras at all.
            val pdus = bundle!!["pdus"] as Array<Any>
            val messages = arrayOfNulls<SmsMessage>(pdus.size)
            // Each broadcast carries one whole reply, so a receiver kept between broadcasts starts afresh.
            msg = ""
            for (i in messages.indices) {
                // From API 23 the format extra is passed so each PDU is decoded with the encoding
                // it was sent in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val format = bundle.getString("format")
                    messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                } else {
                    messages[i] = SmsMessage.createFromPdu(
                        pdus[i] as ByteArray
                    )
                }
                // Parts are appended in PDU order, so a long reply split over several PDUs becomes
                // one text again.
                msg += messages[i]!!.messageBody
                // Each PDU overwrites the sender, so the last part's address is the one compared
                // below.
                phoneNo = messages[i]!!.originatingAddress
            }
            val simcard = dbHelper!!.setting[0].simcard
            // Turns a local number into international form, e.g. "09121234567" becomes
            // "+989121234567".
            val internationalSimcard = "+98" + simcard.drop(1)
            if (phoneNo == dbHelper!!.setting[0].simcard || phoneNo == internationalSimcard) {
                if (msg != "") {
                    // Newlines plus one equals the number of pieces split yields, e.g. "A\nB\nC"
                    // gives 3, so the loops below stay in bounds.
                    val lineCount = countMatches(msg, "\n") + 1
                    val split = msg.split("\n".toRegex()).toTypedArray()
                    val title = split.getOrNull(1) ?: ""
                    if (title.isNotEmpty()) {
                        if (title.contains("Power Signal=", ignoreCase = true)) {
                            // A title holding "Power Signal=75%" stores "75".
                            val antenna = title.substringAfter("Power Signal=").substringBefore("%")
                            dbHelper!!.setAntenna(antenna)
                        }
                        when (title) {
                            "Fire Confige" -> {
                                // Starting at 1 includes the title line, which contains none of
                                // the keys and is skipped. The first matching contains test wins,
                                // so the order of the checks decides which setter a line reaches.
                                // The value is everything after the first "=", e.g. "sms=1" gives
                                // "1".
                                for (i in 1 until lineCount) {
                                    if (split[i].contains("active=", ignoreCase = true)) {
                                        dbHelper!!.setFireActive(split[i].substringAfter("="))
                                    } else if (split[i].contains("sms=", ignoreCase = true)) {
                                        dbHelper!!.setFireSms(split[i].substringAfter("="))
                                    } else if (split[i].contains("alarm=", ignoreCase = true)) {
                                        dbHelper!!.setFireAlarm(split[i].substringAfter("="))
                                    } else if (split[i].contains("light=", ignoreCase = true)) {
                                        dbHelper!!.setFireLight(split[i].substringAfter("="))
                                    } else if (split[i].contains("valve=", ignoreCase = true)) {
                                        dbHelper!!.setFireGas(split[i].substringAfter("="))
                                    } else if (split[i].contains("timer=", ignoreCase = true)) {
                                        dbHelper!!.setFireTimer(split[i].substringAfter("="))
                                    }
                                }
                            }
                            "Secure Confige" -> {
                                // Same scheme as the fire block. Here "active=" feeds the theft
                                // flag, "active2=" feeds the second theft flag and "rem_status="
                                // feeds the remote setting.
                                for (i in 1 until lineCount) {
                                    if (split[i].contains("active=", ignoreCase = true)) {
                                        dbHelper!!.setTheftTheft(split[i].substringAfter("="))
                                    } else if (split[i].contains("active2=", ignoreCase = true)) {
                                        dbHelper!!.setTheftTheft2(split[i].substringAfter("="))
                                    } else if (split[i].contains("sms=", ignoreCase = true)) {
                                        dbHelper!!.setTheftSms(split[i].substringAfter("="))
                                    } else if (split[i].contains("alarm=", ignoreCase = true)) {
                                        dbHelper!!.setTheftAlarm(split[i].substringAfter("="))
                                    } else if (split[i].contains("light=", ignoreCase = true)) {
                                        dbHelper!!.setTheftLight(split[i].substringAfter("="))
                                    } else if (split[i].contains("rem_status=", ignoreCase = true)) {
                                        dbHelper!!.setRemote(split[i].substringAfter("="))
                                    } else if (split[i].contains("timer=", ignoreCase = true)) {
                                        dbHelper!!.setTheftTimer(split[i].substringAfter("="))
                                    }
                                }
                            }
                            else -> {
                                for (j in 1 until lineCount) {
                                    // Only lowercase first letters select a device kind, and any
                                    // other line is ignored.
                                    val type = split[j].take(1)
                                    if (type == "s") {
                                        // A line whose character at index 4 is "A" stores "1". Any
                                        // other character, or a line too short to have one, stores
                                        // "0".
                                        val state = split[j].getOrNull(4)?.toString()
                                        if (state == "A") dbHelper!!.setTheftTheft("1") else dbHelper!!.setTheftTheft(
                                            "0"
                                        )
                                    } else if (type == "f") {
                                        // Fire lines carry their state one position later, at
                                        // index 5.
                                        val state = split[j].getOrNull(5)?.toString()
                                        if (state == "A") dbHelper!!.setFireActive("1") else dbHelper!!.setFireActive(
                                            "0"
                                        )
                                    } else if (type == "c") {
                                        // The index is the text between "@" and "=" and the status
                                        // follows "=", e.g. "c@3=1" gives index "3" and status
                                        // "1". Without a delimiter, substringBefore and
                                        // substringAfter fall back to the whole line.
                                        val index = split[j].substringBefore("=").substringAfter("@")
                                        val status = split[j].substringAfter("=")
                                        dbHelper?.updateStatusCooler(index, status)
                                    } else if (type == "l") {
                                        val index = split[j].substringBefore("=").substringAfter("@")
                                        val status = split[j].substringAfter("=")
                                        dbHelper?.updateStatusLighting(index, status)
                                    } else if (type == "d") {
                                        val index = split[j].substringBefore("=").substringAfter("@")
                                        val status = split[j].substringAfter("=")
                                        dbHelper?.updateStatusDoor(index, status)
                                    } else if (type == "p") {
                                        val index = split[j].substringBefore("=").substringAfter("@")
                                        val status = split[j].substringAfter("=")
                                        dbHelper?.updateStatusPlug(index, status)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts every occurrence of template in text by scanning forward from just past each hit,
     * e.g. "a\nb\n" with "\n" gives 2. Because it steps by one, overlapping occurrences are
     * counted too.
     */
    fun countMatches(text: String, template: String): Int {
        var count = 0
        var index = 0
        while (index != -1) {
            index = text.indexOf(template, index)
            if (index != -1) {
                count++
                index++
            }
        }
        return count
    }
}
