// Stand-in for the colour picker library's observer (no registry here serves that library):
// the one callback that PaletteFragment implements.
package top.defaults.colorpicker

interface ColorObserver {
    fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean)
}
