/*
 * Immutable record pairing an integer id with seven text settings, compared by value.
 */
package ir.quaranor.zsl.models

data class Theft(
    val id: Int,
    val sms: String,
    val light: String,
    val alarm: String,
    val theft: String,
    val theft2: String,
    val remote: String,
    val timer: String
) {
}
