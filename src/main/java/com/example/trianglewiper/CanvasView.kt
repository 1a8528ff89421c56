/*
 * Draws the game board from MainActivity's shared state. For each pair of dots it reads the line
 * count in am and draws between their pixel positions in vp. A count of 1 gives one grey line, and
 * 2 or more gives two parallel grey lines. When cutActive is set, it then draws the red barrier on
 * top as two strokes meeting at one corner.
 */
package com.example.trianglewiper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.example.trianglewiper.MainActivity.Companion.am
import com.example.trianglewiper.MainActivity.Companion.cutActive
import com.example.trianglewiper.MainActivity.Companion.numVerts
import com.example.trianglewiper.MainActivity.Companion.vp

// The board: the lines between the dots and, when it is on, the barrier.
class CanvasView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Pixel size of one dp, which scales both stroke widths and the offset of doubled lines.
     */
    private val oneDp = resources.getDimension(R.dimen.one_dp)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        strokeWidth = 3 * oneDp
    }
    private val barrierPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        strokeWidth = 2 * oneDp
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 0 until numVerts) {
            // Starting j at i + 1 visits each pair once, so only the upper half of am is read.
            for (j in i + 1 until numVerts) {
                if (am[i][j] == 1) {
                    canvas.drawLine(vp[i][0], vp[i][1], vp[j][0], vp[j][1], linePaint)
                } else if (am[i][j] >= 2) {
                    // A doubled line is two lines side by side.
                    val length = Math.hypot((vp[j][0] - vp[i][0]).toDouble(), (vp[j][1] - vp[i][1]).toDouble()).toFloat()
                    // (dx, dy) is the line's direction turned a quarter turn and scaled to 3dp:
                    // dots at (0, 0) and (40, 0) give length 40, dx = 0 and dy = 3dp, so the two
                    // copies run 3dp above and below.
                    val dx = (vp[i][1] - vp[j][1]) / length * 3 * oneDp
                    val dy = (vp[j][0] - vp[i][0]) / length * 3 * oneDp
                    canvas.drawLine(vp[i][0] + dx, vp[i][1] + dy, vp[j][0] + dx, vp[j][1] + dy, linePaint)
                    canvas.drawLine(vp[i][0] - dx, vp[i][1] - dy, vp[j][0] - dx, vp[j][1] - dy, linePaint)
                }
            }
        }
        if (cutActive) {
            // The region left of 0.53·width and above 0.55·height, as MainActivity's computeCut
            // counts it.
            val x = resources.displayMetrics.widthPixels * 0.53f
            // The barrier uses the display's size, not this view's own size.
            val y = resources.displayMetrics.heightPixels * 0.55f
            canvas.drawLine(x, 0f, x, y, barrierPaint)
            canvas.drawLine(0f, y, x, y, barrierPaint)
        }
    }
}
