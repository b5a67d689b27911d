/*
 * Base for screens. onCreate applies the window style, inflates the layout, runs initCreat, builds
 * the presenter, defers initView until the decor view runs a posted task, and wires a shared back
 * button. onDestroy clears the subscription bag and releases the presenter.
 */
package me.leefeng.beida

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import io.reactivex.disposables.CompositeDisposable
import androidx.appcompat.app.AppCompatActivity
import me.leefeng.beida.extension.statusView
import me.leefeng.beida.extension.style

abstract class BaseActivity<P : IPresenter> : AppCompatActivity() {
    protected var mPresenter: P? = null
    protected val disposeBag = CompositeDisposable()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.style(this, getStatusStyle())
        setContentView(getLayoutId())
        initCreat()
        mPresenter = initPresenter()
        // Posting to the decor view runs initView after the current message finishes, so it comes
        // after statusView and the back-button wiring below.
        window.peekDecorView().post {
            initView()
        }
        statusView(findViewById<View>(R.id.topView))
        findViewById<ImageView>(R.id.title_back)?.setOnClickListener { backClick() }
    }

    private fun backClick() {
        finish()
    }


    abstract fun initView()
    abstract fun getLayoutId(): Int
    open fun initPresenter(): P? {
        return null
    }

    open fun initCreat() {

    }

    open fun getStatusStyle() = 6

    private fun isBlackStatus(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeBag.clear()
        mPresenter?.destory()
    }
}
