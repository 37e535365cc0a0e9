/*
 * Immutable plug record; data class equality and copy() cover id, title, type and status.
 */
package ir.quaranor.zsl.models

data class Plug(val id:Int, val title:String, val type:String, val status:String)
