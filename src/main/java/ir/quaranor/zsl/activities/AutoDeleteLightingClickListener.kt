/*
 * Closes the given dialog on any click, and throws if it was built with null.
 */
package ir.quaranor.zsl.activities

import android.view.View
import ir.quaranor.zsl.utils.SadeghDialog

internal class AutoDeleteLightingClickListener(private val sadeghDialog: SadeghDialog?) :
    View.OnClickListener {

    override fun onClick(view: View) {
        sadeghDialog!!.closeDialog()
    }
}
