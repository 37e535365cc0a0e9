/*
 * Immutable value for a lighting category; data class equality compares all four fields.
 */
package ir.quaranor.zsl.models

data class LightingCategory(val id: Int, val title: String, val type: String, val timer: String)
