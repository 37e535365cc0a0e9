// Stand-in for the colour picker library's view (no registry here serves that library): a hue and
// saturation wheel; a touch picks the colour under it and every subscriber hears of it.
package top.defaults.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ColorPickerView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val observers = ArrayList<ColorObserver>()
    private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var color = Color.WHITE

    fun setInitialColor(color: Int) {
        this.color = color
        notifyObservers(false)
    }

    fun subscribe(observer: ColorObserver) {
        observers.add(observer)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        huePaint.shader = SweepGradient(w / 2f, h / 2f, hues, null)
        whitePaint.shader = RadialGradient(w / 2f, h / 2f, radius().coerceAtLeast(1f), Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(width / 2f, height / 2f, radius(), huePaint)
        canvas.drawCircle(width / 2f, height / 2f, radius(), whitePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val dx = event.x - width / 2f
        val dy = event.y - height / 2f
        var hue = Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
        if (hue < 0) hue += 360f
        val saturation = (Math.hypot(dx.toDouble(), dy.toDouble()) / radius()).toFloat().coerceIn(0f, 1f)
        color = Color.HSVToColor(floatArrayOf(hue, saturation, 1f))
        notifyObservers(true)
        return true
    }

    private fun radius() = Math.min(width, height) / 2f

    private fun notifyObservers(fromUser: Boolean) {
        for (observer in observers) observer.onColor(color, fromUser, true)
    }
}
