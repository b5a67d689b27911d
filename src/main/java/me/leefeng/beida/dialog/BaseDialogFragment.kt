/*
 * Base for dialogs built from a subclass's layout id, setup step and teardown step. Callers chain
 * setData and setFullScreen, then call show; onCreate picks the style from the full-screen flag,
 * onActivityCreated runs initView once the view exists, and onDestroyView runs destory.
 */
package me.leefeng.beida.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import me.leefeng.beida.R

abstract class BaseDialogFragment<T> : DialogFragment() {

    /**
     * Stays null unless setData ran before initView reads it.
     */
    protected var data: T? = null

    /**
     * Read only in onCreate, so setFullScreen takes effect only when called before show.
     */
    private var isFullScreen = false

    private fun isCancleable(): Boolean {
        return false
    }

    abstract fun resourceId(): Int
    abstract fun initView()
    abstract fun destory()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, if (isFullScreen) R.style.FullDialog_NotFloat else R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setCancelable(isCancleable())
        return inflater.inflate(resourceId(), null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Matches the activity's system bar visibility under the dialog.
        dialog?.window?.decorView?.systemUiVisibility = requireActivity().window.attributes.systemUiVisibility
        initView()
    }

    /**
     * Sets DialogFragment's private shown flags by reflection, as its own show does, then commits
     * allowing state loss so showing after state is saved doesn't throw.
     */
    fun show(manager: FragmentManager?) {
        // Mark the dialog as shown so the state-loss-tolerant commit behaves like DialogFragment.show
        DialogFragment::class.java.getDeclaredField("mDismissed").also {
            it.isAccessible = true
            it.setBoolean(this, false)
        }
        DialogFragment::class.java.getDeclaredField("mShownByMe").also {
            it.isAccessible = true
            it.setBoolean(this, true)
        }
        manager?.beginTransaction()?.run {
            add(this@BaseDialogFragment, this@BaseDialogFragment::class.java.simpleName)
            commitAllowingStateLoss()
        }
    }

    fun setData(data: T): BaseDialogFragment<T> {
        this.data = data
        return this
    }

    fun setFullScreen(): BaseDialogFragment<T> {
        this.isFullScreen = true
        return this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        destory()
    }

}
