/*
 * Draws a 270-degree speed gauge: a grey track arc, a blue gradient arc filled up to the current
 * speed, and fixed number labels around the outside. onSizeChanged must run before drawing,
 * because it fills arcRect, the center point and the progress shader that onDraw reads.
 * setSpeedMbps stores a speed and triggers a redraw, and speedToFraction turns it into an angle on
 * a non-linear scale: 0 to 100 fills the first half of the arc, and 100 to maxSpeedMbps fills the
 * second half.
 */
package tv.zenvilio.litritv2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class SpeedGaugeView @JvmOverloads constructor(context: Context,
                     attrs: AttributeSet? = null,
                     defStyleAttr: Int = 0) : View(context, attrs,
                                    defStyleAttr)
{
    /**
     * Upper end of the scale; higher speeds draw a full arc, and any label value above it is
     * clamped onto the arc's end.
     */
    var maxSpeedMbps = 500f
    private val arcRect = RectF()
    private val strokeWidthPx = 40f

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        strokeCap = Paint.Cap.ROUND
        color = 0xFF444444.toInt()
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        strokeCap = Paint.Cap.ROUND
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFCCCCCC.toInt()
        textAlign = Paint.Align.CENTER
        textSize = 26f
        typeface = Typeface.DEFAULT_BOLD
    }

    private var currentSpeed = 0f

    /**
     * Canvas angles run clockwise from 3 o'clock, so 135 starts the arc at lower left and 135 +
     * 270 = 405 (that is, 45) ends it at lower right, leaving the gap at the bottom.
     */
    private val startAngle = 135f      // gira a la derecha +
    private val sweepAngle = 270f      // abre más +
    private var sweepGradient: SweepGradient? = null
    private var centerX: Float = 0f
    private var centerY: Float = 0f

    private val labelValues = intArrayOf(0, 25, 50, 75, 100, 200, 300, 400, 500)


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

// Calcula un cuadrado perfecto dentro de la vista
        val padding = strokeWidthPx
        // The stroke is centred on the rect's edge, so one stroke width of padding per side keeps
        // it inside; w=600, h=400 gives size 320, left 140, top 80 after the downward offset.
        val size = Math.min(w, h) - 2 * padding

// el velocímetro queda más abajo
        val verticalOffset = 40f // este num empuja el velocímetro hacia abajo
        val left = (w - size) / 2f
        val top = (h - size) / 2f + verticalOffset
        val right = left + size
        val bottom = top + size

// Actualiza arcRect con el cuadrado final
        arcRect.set(left, top, right, bottom)

// NO CAMBIAR
        centerX = arcRect.centerX()
        centerY = arcRect.centerY()

// gradiente
        val baseBlue = ContextCompat.getColor(context, R.color.zenvilio_blue)
        val lightBlue = lightenColor(baseBlue, 0.45f) // más claro
        val darkBlue  = darkenColor(baseBlue, 0.15f) // más oscuro

        val colors = intArrayOf(
           lightBlue,
           darkBlue
        )

        // SweepGradient colours start at 3 o'clock and go once around the full circle; the
        // rotation puts lightBlue at the arc's start, and since the arc covers 270 of 360 degrees
        // its end reaches only 75% of the way to darkBlue.
        val gradient = SweepGradient(centerX, centerY, colors, floatArrayOf(0f, 1f))
        val m = Matrix()
        m.preRotate(startAngle, centerX, centerY)
        gradient.setLocalMatrix(m)
        sweepGradient = gradient
        progressPaint.shader = gradient
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Background
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, backgroundPaint)

        // Progress (mayor proporción para 0 - 100)
        val clampedSpeed = currentSpeed.coerceIn(0f, maxSpeedMbps)
        // With maxSpeedMbps 500, a speed of 50 gives fraction 0.25 and a 67.5-degree sweep, and
        // 300 gives 0.75 and 202.5 degrees.
        val progressSweep = speedToSweep(clampedSpeed)
        canvas.drawArc(arcRect, startAngle, progressSweep, false, progressPaint)

        // Labels
        drawLabels(canvas)
    }

    /**
     * Each label sits 1.4 stroke widths (56 px) outside the arc radius, at the angle its value
     * would reach on the progress arc.
     */
    private fun drawLabels(canvas: Canvas) {
        val radius = arcRect.width() / 2f
        val labelRadius = radius + (strokeWidthPx * 1.4f)

        for (value in labelValues) {
            val fraction = speedToFraction(value.toFloat())
            val angleDeg = startAngle + sweepAngle * fraction
            val angleRad = Math.toRadians(angleDeg.toDouble())

            val x = centerX + labelRadius * cos(angleRad).toFloat()
            val y = centerY + labelRadius * sin(angleRad).toFloat()

            // drawText's y is the baseline, so shifting down by a third of the text size roughly
            // centres the digits on the point.
            canvas.drawText(value.toString(), x, y + (labelPaint.textSize / 3f), labelPaint)
        }
    }

    /**
     * Clamps first, so the result stays within 0 to 1; the second branch runs only when
     * maxSpeedMbps exceeds 100, so its divisor is positive.
     */
    private fun speedToFraction(speed: Float): Float {
        val v = speed.coerceIn(0f, maxSpeedMbps)
        val threshold = 100f

        // escala lineal para ir de 0 a 100
        return if (v <= threshold) {
            // mapea [0,100] con [0,0.5]
            (v / threshold) * 0.5f
        } else {
            // mapea [100,max] con [0.5,1]
            val normalized = (v - threshold) / (maxSpeedMbps - threshold)
            0.5f + (normalized * 0.5f)
        }
    }

    private fun speedToSweep(speed: Float): Float {
        val fraction = speedToFraction(speed)
        return sweepAngle * fraction
    }

    /**
     * The value is stored unclamped; clamping happens at draw time.
     */
    fun setSpeedMbps(value: Float) {
        currentSpeed = value
        invalidate()
    }

    // mueve el color hacia blanco
    private fun lightenColor(color: Int, factor: Float): Int {
        // Each channel moves the given fraction of its distance to 255, so 0 with factor 0.45
        // becomes 115; Color.rgb makes the result opaque, dropping the input alpha.
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)

        val newR = (r + (255 - r) * factor).roundToInt().coerceIn(0, 255)
        val newG = (g + (255 - g) * factor).roundToInt().coerceIn(0, 255)
        val newB = (b + (255 - b) * factor).roundToInt().coerceIn(0, 255)

        return Color.rgb(newR, newG, newB)
    }

    // mueve el color hacia negro
    private fun darkenColor(color: Int, factor: Float): Int {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)

        // Each channel shrinks by the factor, so 200 with 0.15 becomes 170; alpha is likewise
        // reset to opaque.
        val newR = (r * (1f - factor)).roundToInt().coerceIn(0, 255)
        val newG = (g * (1f - factor)).roundToInt().coerceIn(0, 255)
        val newB = (b * (1f - factor)).roundToInt().coerceIn(0, 255)

        return Color.rgb(newR, newG, newB)
    }
}
