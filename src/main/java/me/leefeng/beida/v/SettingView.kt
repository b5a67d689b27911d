/*
 * Draws a settings row entirely in onDraw: an optional icon centered on a given x, a title
 * starting at a fixed x, an optional arrow inset from the right edge and an optional 1 dp line
 * along the bottom. Sizes, colors and offsets come from SettingCell attributes read once in init,
 * with dp defaults scaled by density. onMeasure records the spec size that the drawing steps use
 * for vertical centering and right alignment. The title and the line share one Paint.
 */
package me.leefeng.beida.v

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import me.leefeng.beida.R

class SettingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var sizeWidth: Int = 0
    private var sizeHeight: Int = 0
    private val paint = Paint()
    private val rect = Rect()
    private val density = resources.displayMetrics.density

    private var iconW = 0f
    private var iconH = 0f
    private var iconCenter = 0f
    private var icon: Drawable? = null
    private var titleText: String? = null
    private var titleSize = 0f
    private var titleColor = 0
    private var titleStart = 0f
    private var arrow: Drawable? = null
    private var arrowW = 0f
    private var arrowH = 0f
    private var arrowEnd = 0f
    private var showDividingLine = false
    private var dividingLineColor = 0
    private var dividingLineStart = 0f
    private var dividingLineEnd = 0f

    init {
        // Clears the no-draw flag so that onDraw is invoked for this view.
        setWillNotDraw(false)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SettingCell)
        // Icon width and height default to 0, so unless both attributes are set the icon gets
        // empty bounds and shows nothing.
        iconW = ta.getDimension(R.styleable.SettingCell_cellIconWidth, 0f)
        iconH = ta.getDimension(R.styleable.SettingCell_cellIconHeight, 0f)
        iconCenter = ta.getDimension(R.styleable.SettingCell_cellIconCenter, 42 * density)
        icon = ta.getDrawable(R.styleable.SettingCell_cellIcon)
        titleText = ta.getString(R.styleable.SettingCell_cellTitle)
        titleSize = ta.getDimension(R.styleable.SettingCell_cellTitleSize, 16 * density)
        titleColor = ta.getColor(R.styleable.SettingCell_cellTitleColor, Color.parseColor("#464646"))
        titleStart = ta.getDimension(R.styleable.SettingCell_cellTitleStart, 72 * density)
        arrow = ta.getDrawable(R.styleable.SettingCell_cellArrow)
        arrowW = ta.getDimension(R.styleable.SettingCell_cellArrowW, 8 * density)
        arrowH = ta.getDimension(R.styleable.SettingCell_cellArrowH, 15 * density)
        arrowEnd = ta.getDimension(R.styleable.SettingCell_cellArrowEnd, 23 * density)
        showDividingLine = ta.getBoolean(R.styleable.SettingCell_cellShowDividingLine, true)
        dividingLineColor = ta.getColor(R.styleable.SettingCell_cellDividingLineColor, Color.parseColor("#F6F6F6"))
        dividingLineStart = ta.getDimension(R.styleable.SettingCell_cellDividingLineStart, 12 * density)
        dividingLineEnd = ta.getDimension(R.styleable.SettingCell_cellDividingLineEnd, 12 * density)
        // Returns the TypedArray for reuse; ta must not be read after this.
        ta.recycle()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        sizeHeight = MeasureSpec.getSize(heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        icon?.apply {
            // With sizeHeight 168 and iconH 72, top is 48 and bottom is 120. Horizontally the icon
            // spans iconCenter plus or minus iconW/2.
            val top = (sizeHeight - iconH) / 2
            val left = (iconCenter - iconW / 2).toInt()
            val right = (iconCenter + iconW / 2).toInt()
            val bottom = top + iconH
            setBounds(left, top.toInt(), right, bottom.toInt())
            draw(canvas)
        }

        titleText?.apply {
            paint.isAntiAlias = true
            paint.color = titleColor
            paint.textSize = titleSize
            paint.textAlign = Paint.Align.LEFT
            // The measured text height sets the baseline. With sizeHeight 150 and a 40 px bound,
            // the baseline is at 95 - 1 = 94, which puts the text box near the middle of the row.
            paint.getTextBounds(this, 0, length, rect)
            canvas?.drawText(this, titleStart, (sizeHeight + rect.height()) / 2f - 1, paint)
        }
        arrow?.apply {
            val top = (sizeHeight - arrowH) / 2
            // With width 1080, arrowEnd 69 and arrowW 24, the arrow spans 987 to 1011.
            val right = sizeWidth - arrowEnd
            val left = right - arrowW
            val bottom = top + arrowH
            setBounds(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
            draw(canvas)
        }

        if (showDividingLine) {
            paint.color = dividingLineColor
            // The stroke is one density unit, i.e. 1 dp. Drawing at sizeHeight - density/2 keeps
            // the whole stroke inside the bottom edge.
            paint.strokeWidth = density
            canvas?.drawLine(dividingLineStart, sizeHeight - density / 2, sizeWidth - dividingLineEnd, sizeHeight - density / 2, paint)
        }

    }
}
