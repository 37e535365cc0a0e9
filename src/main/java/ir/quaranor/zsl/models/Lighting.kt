/*
 * Holds a light's id plus title, type, category, index and status strings.
 */
package ir.quaranor.zsl.models

data class Lighting(val id:Int, val title:String, val type:String, val category_id:String, val light_index:String, val status:String)
