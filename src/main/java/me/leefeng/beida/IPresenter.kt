/*
 * Contract for releasing a presenter when its screen or view ends.
 */
package me.leefeng.beida

interface IPresenter {
    fun destory()
}
