package ir.quaranor.zsl.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsMessage
import ir.quaranor.zsl.database.ZSLDBHelper

class SmsReceiver : BroadcastReceiver() {
    private var dbHelper: ZSLDBHelper? = null
    private val SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED"
    private var msg = ""
    private var phoneNo: String? = ""
    override fun onReceive(context: Context, intent: Intent) {
        dbHelper = ZSLDBHelper(context)
        if (intent.action == SMS_RECEIVED) {
            val bundle = intent.extras
            val pdus = bundle!!["pdus"] as Array<Any>
            var messages: Array<SmsMessage?>
            messages = arrayOfNulls(pdus.size)
            // Each broadcast carries one whole reply, so a receiver kept between broadcasts starts afresh.
            msg = ""
            for (i in messages.indices) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val format = bundle.getString("format")
                    messages[i] = SmsMessage.createFromPdu(pdus[i] as ByteArray, format)
                } else {
                    messages[i] = SmsMessage.createFromPdu(
                        pdus[i] as ByteArray
                    )
                }
                msg += messages[i]!!.messageBody
                phoneNo = messages[i]!!.originatingAddress
            }
            val simcard = dbHelper!!.setting[0].simcard
            val temp = simcard.drop(1)
            val temp2 = "+98$temp"
            if (phoneNo == dbHelper!!.setting[0].simcard || phoneNo == temp2) {
                if (msg != "") {
                    val cnt = countMatches(msg, "\n") + 1
                    val split = msg.split("\n".toRegex()).toTypedArray()
                    val title = split.getOrNull(1) ?: ""
                    if (title.isNotEmpty()) {
                        if (title.contains("Power Signal=", ignoreCase = true)) {
                            val antenna = title.substringAfter("Power Signal=").substringBefore("%")
                            dbHelper!!.setAntenna(antenna)
                        }
                        when (title) {
                            "Fire Confige" -> {
                                for (i in 1 until cnt) {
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
                                for (i in 1 until cnt) {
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
                                for (j in 1 until cnt) {
                                    val str = split[j].take(1)
                                    if (str == "s") {
                                        val t = split[j].getOrNull(4)?.toString()
                                        if (t == "A") dbHelper!!.setTheftTheft("1") else dbHelper!!.setTheftTheft(
                                            "0"
                                        )
                                    } else if (str == "f") {
                                        val t = split[j].getOrNull(5)?.toString()
                                        if (t == "A") dbHelper!!.setFireActive("1") else dbHelper!!.setFireActive(
                                            "0"
                                        )
                                    } else if (str == "c") {
                                        val t = split[j].substringBefore("=").substringAfter("@")
                                        val t1 = split[j].substringAfter("=")
                                        dbHelper?.updateStatusCooler(t, t1)
                                    } else if (str == "l") {
                                        val t = split[j].substringBefore("=").substringAfter("@")
                                        val t1 = split[j].substringAfter("=")
                                        dbHelper?.updateStatusLighting(t, t1)
                                    } else if (str == "d") {
                                        val t = split[j].substringBefore("=").substringAfter("@")
                                        val t1 = split[j].substringAfter("=")
                                        dbHelper?.updateStatusDoor(t, t1)
                                    } else if (str == "p") {
                                        val t = split[j].substringBefore("=").substringAfter("@")
                                        val t1 = split[j].substringAfter("=")
                                        dbHelper?.updateStatusPlug(t, t1)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun countMatches(text: String, template: String): Int {
        var count = 0
        var `in` = 0
        while (`in` != -1) {
            `in` = text.indexOf(template, `in`)
            if (`in` != -1) {
                count++
                `in`++
            }
        }
        return count
    }
}
