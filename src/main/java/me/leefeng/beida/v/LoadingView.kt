/*
 * Covers its area with a spinning loading image and, after a failure, replaces it with a tappable
 * retry message. The animator turns the image only while the view is attached to a window. load,
 * loadError and loadSucess switch between the two children or hide the whole overlay. onMeasure
 * records the spec sizes, which onLayout uses to center both children horizontally above the
 * vertical middle.
 */
package me.leefeng.beida.v

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import me.leefeng.beida.R
import me.leefeng.beida.extension.gone
import me.leefeng.beida.extension.visible

/**
 * Description:加载中，失败后点击重试
 */
class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ViewGroup(context, attrs, defStyleAttr) {

    private val imageView = ImageView(context)
    /**
     * Counts 0 to 12 over 960 ms, and each step is 30 degrees. One cycle is a full turn in ticks
     * of about 80 ms, and 12 lands on the same angle as 0.
     */
    private var animator: ValueAnimator = ValueAnimator.ofInt(0, 12)
    private var sizeW: Int = 0
    private var sizeH: Int = 0
    private var rotateMatrix = Matrix()
    private val textView = TextView(context)

    init {
        // As a clickable view, the overlay consumes touches, so views beneath it do not receive
        // them.
        isClickable = true
        // The MATRIX scale type is needed for the imageMatrix set in the update listener to take
        // effect.
        imageView.scaleType = ImageView.ScaleType.MATRIX
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.loading)
        imageView.setImageBitmap(bitmap)
        addView(imageView, bitmap.width, bitmap.height)
        animator.duration = 960
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = ValueAnimator.INFINITE
        animator.addUpdateListener { animation ->
            val p = (animation.animatedValue as Int * 30).toFloat()
            rotateMatrix.setRotate(
                p,
                imageView.width / 2.toFloat(),
                imageView.height / 2.toFloat()
            )
            imageView.imageMatrix = rotateMatrix
        }

        textView.text = "加载失败了，请点击重试"
        val dp = (20 * resources.displayMetrics.density).toInt()
        textView.setPadding(dp, dp, dp, dp)
        addView(textView)
        textView.gone()

    }

    fun loadError(reTry: () -> Unit) {
        imageView.gone()
        textView.visible()
        // Each call replaces the previous listener, so only the latest reTry runs on tap.
        textView.setOnClickListener {
            reTry.invoke()
        }
    }

    fun load() {
        visible()
        imageView.visible()
        textView.gone()
    }

    fun loadSucess() {
        gone()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = (sizeW - imageView.measuredWidth) / 2
        // With sizeH 1000 and an image 60 px tall, the image top is 500 - 180 = 320. The text top
        // subtracts twice its own height instead.
        val top = (sizeH / 2 - imageView.measuredHeight * 3)
        imageView.layout(left, top, left + imageView.measuredWidth, top + imageView.measuredHeight)

        val left1 = (sizeW - textView.measuredWidth) / 2
        val top1 = (sizeH / 2 - textView.measuredHeight * 2)
        textView.layout(left1, top1, left1 + textView.measuredWidth, top1 + textView.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // These are spec sizes, not measured sizes, so under an AT_MOST spec they are the parent's
        // limits.
        sizeW = MeasureSpec.getSize(widthMeasureSpec)
        sizeH = MeasureSpec.getSize(heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }
}
