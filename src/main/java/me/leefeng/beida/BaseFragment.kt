/*
 * Base for fragments that host a BaseActivity. onAttach casts the host to A, onCreateView builds a
 * presenter and inflates the layout, and onActivityCreated runs initView. onDestroyView releases
 * the presenter, while onDestroy disposes the bag, so anything added to it afterwards is disposed
 * at once.
 */
package me.leefeng.beida

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment<A : BaseActivity<*>, P : IPresenter> : Fragment() {

    var mActivity: A? = null
    var mPresenter: P? = null
    protected val disposeBag = CompositeDisposable()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each view gets its own presenter, since the last one is released with its view.
        mPresenter = initPresenter()
        return inflater.inflate(getLayoutId(), null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A is erased at runtime, so this cast is unchecked; a host of another type only fails
        // later, where mActivity is used as A.
        mActivity = activity as A
    }

    override fun onDetach() {
        super.onDetach()
        mActivity = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter?.destory()
    }
    override fun onDestroy() {
        super.onDestroy()
        disposeBag.dispose()
    }

    abstract fun initView()
    abstract fun getLayoutId(): Int
    open fun initPresenter(): P? {
        return null
    }
}
