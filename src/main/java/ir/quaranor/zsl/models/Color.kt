/*
 * Pairs a display title with a color code string.
 */
package ir.quaranor.zsl.models

data class Color(val title:String,val code:String)
