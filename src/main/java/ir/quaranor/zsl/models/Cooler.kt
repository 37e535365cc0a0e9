/*
 * Holds a cooler's numeric id plus its title, type and status text.
 */
package ir.quaranor.zsl.models

data class Cooler(val id:Int, val title:String, val type:String, val status:String)
