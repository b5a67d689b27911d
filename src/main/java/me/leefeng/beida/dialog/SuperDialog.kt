/*
 * Collects dialog settings in a Builder and shows them through a DialogFragment that reads those
 * settings during its lifecycle. Creating a Builder makes one fragment and links the two.
 * Builder.show adds the fragment allowing state loss. The fragment picks its style, inflates the
 * layout and runs the view-init callback. If an Observable was given, the fragment subscribes to
 * it and closes itself on the first value or on an error. onDestroy then calls the dismiss
 * listener and the network callback. The setters must run before show, since the fragment reads
 * the settings only at lifecycle points.
 */
package me.leefeng.beida.dialog

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.leefeng.beida.R
import java.lang.reflect.Field

/**
 * The Builder's init is the only place that sets build. An instance that the system restores has
 * none, so it closes at once.
 */
class SuperDialog : DialogFragment() {
    private var build: Builder? = null
    private var netDisposed: Disposable? = null
    private var netResult: Any? = null
    private var netError: Throwable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When build is null, setStyle below still runs and falls back to R.style.FullDialog.
        if (build == null) dismissAllowingStateLoss()
        setStyle(
            STYLE_NORMAL,
            if (build?.isFullScreen == true) R.style.FullDialog_NotFloat else R.style.FullDialog
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // isCanclable defaults to true, so the dialog can be cancelled unless
        // setIsCanclable(false) was called.
        isCancelable = build?.isCanclable == true
        // The layout is inflated with a null parent, so the root view's layout_ attributes have no
        // container to apply to.
        return inflater.inflate(build!!.layoutId, null)

    }

    /**
     * Builder.show calls this with the layout id as the tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        // Set the fragment's shown state by reflection so the transaction can be committed allowing state loss
        val mDismissed: Field = DialogFragment::class.java.getDeclaredField("mDismissed")
        mDismissed.isAccessible = true
        // These two flags are set by hand because the transaction below is built here rather than
        // in the base show.
        mDismissed[this] = false
        val mShownByMe: Field = DialogFragment::class.java.getDeclaredField("mShownByMe")
        mShownByMe.isAccessible = true
        mShownByMe[this] = true
        val transaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commitAllowingStateLoss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Use the host activity's system UI flags for the dialog window
        this.dialog?.window?.decorView?.systemUiVisibility =
            this.requireActivity().window.attributes.systemUiVisibility
        // This runs after the dialog window exists, so initView can find views and call back into
        // the Builder.
        build?.initView?.invoke(this, build!!)
        val observable = build?.netApi
        if (observable != null) {
            // The subscription is stored so that onDestroy can cancel a request that is still
            // running.
            netDisposed = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The value is only stored here; netCallback receives it later, from
                    // onDestroy.
                    netResult = it
                    dismissAllowingStateLoss()
                }, {
                    it.printStackTrace()
                    // An error leads to netCallback(null, error) after the dialog is destroyed.
                    netError = it
                    dismissAllowingStateLoss()
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        build?.activityResult?.invoke(requestCode, resultCode, data, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the dialog closes before a response arrives, netCallback still runs, with (null,
        // null).
        netDisposed?.dispose()
        // After 100 ms, dismissListener runs first and then netCallback.
        Handler().postDelayed({
            build?.dismissListener?.invoke()
            build?.netCallback?.invoke(netResult, netError)
        }, 100)
    }

    class Builder(val activity: FragmentActivity) {
        /**
         * Each Builder owns exactly one fragment, which its init hands this Builder.
         */
        internal val dialog = SuperDialog()
        internal var layoutId: Int = 0
        internal var isCanclable: Boolean = true
        internal var initView: ((DialogFragment, Builder) -> Unit)? = null
        internal var isFullScreen: Boolean = false
        internal var activityResult: ((requestCode: Int, resultCode: Int, data: Intent?, fragment: DialogFragment) -> Unit)? =
            null
        internal var dismissListener: (() -> Unit)? = null
        internal var netApi: Observable<*>? = null
        /**
         * Unlike the other settings, this field is public and can be replaced after setApi.
         */
        var netCallback: ((result: Any?, error: Throwable?) -> Unit)? = null

        init {
            dialog.build = this
        }


        fun setActivityResult(activityResult: ((requestCode: Int, resultCode: Int, data: Intent?, fragment: DialogFragment) -> Unit)): Builder {
            this.activityResult = activityResult
            return this
        }

        fun setApi(
            netApi: Observable<*>?, callBack: ((result: Any?, error: Throwable?) -> Unit)?
        ): Builder {
            this.netApi = netApi
            netCallback = callBack
            return this
        }

        fun setIsCanclable(isCanclable: Boolean): Builder {
            this.isCanclable = isCanclable
            return this
        }

        fun setLayout(layout: Int): Builder {
            layoutId = layout
            return this
        }

        fun setInitView(initView: (DialogFragment, Builder) -> Unit): Builder {
            this.initView = initView
            return this
        }

        fun show(): Builder {
            // The tag is the layout id in decimal.
            dialog.show(activity.supportFragmentManager, "$layoutId")
            return this
        }

        fun setFullScreen(): Builder {
            isFullScreen = true
            return this
        }

        fun dismissListener(dismissListener: (() -> Unit)): Builder {
            this.dismissListener = dismissListener
            return this
        }

        fun dismiss(dismissListener: (() -> Unit)? = null) {
            // This always replaces the stored listener, so calling dismiss() with no argument
            // clears one set earlier through dismissListener().
            this.dismissListener = dismissListener
            dialog.dismissAllowingStateLoss()
        }
    }

}
