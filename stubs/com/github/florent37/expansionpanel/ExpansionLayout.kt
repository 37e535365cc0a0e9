// Stand-in for the expansion panel library's layout (no registry here serves that library): a
// vertical container whose first child is its header; a tap on the header, or toggle(), shows or
// hides the rest. It starts collapsed.
package com.github.florent37.expansionpanel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class ExpansionLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var expanded = false

    init {
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        getChildAt(0)?.setOnClickListener { toggle(true) }
        show()
    }

    fun toggle(animated: Boolean) {
        expanded = !expanded
        show()
    }

    private fun show() {
        for (i in 1 until childCount) getChildAt(i).visibility = if (expanded) View.VISIBLE else View.GONE
    }
}
