/*
 * Immutable snapshot of device settings: passwords, name, SIM card, eight phone slots, door,
 * power, fire and theft options, and antenna.
 */
package ir.quaranor.zsl.models

/**
 * Every field except id is a String, so values such as doorStatus or fireActive are kept as text,
 * not Boolean.
 */
data class Setting(
    val id: Int,
    val lastPassword: String,
    val password: String,
    val name: String,
    val simcard: String,
    val phone1: String,
    val phone2: String,
    val phone3: String,
    val phone4: String,
    val phone5: String,
    val phone6: String,
    val phone7: String,
    val phone8: String,
    val doorSms: String,
    val doorStatus:String,
    val powerSms: String,
    val powerStatus:String,
    val fireSms: String,
    val fireLight: String,
    val fireAlarm: String,
    val fireActive: String,
    val theftSms: String,
    val theftLight: String,
    val theftAlarm: String,
    val theftActive: String,
    val antenna: String
)
