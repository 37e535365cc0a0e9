/*
 * Holds one fire settings row: sms, light, alarm, fire, gas and timer strings.
 */
package ir.quaranor.zsl.models

data class Fire(val id:Int, val sms:String, val light:String,val alarm:String, val fire:String,val gas:String,val timer:String)
