/*
 * Holds the view until destory, which drops the reference and clears pending subscriptions.
 */
package me.leefeng.beida

import io.reactivex.disposables.CompositeDisposable

open class BasePresenter<V : IView>(protected var mView: V?) : IPresenter {
    protected val disposeBag = CompositeDisposable()

    override fun destory() {
        this.mView = null
        disposeBag.clear();
    }
}
