/*
 * Declares screen callbacks for a loaded course, toasts and a loading indicator.
 */
package me.leefeng.beida.view

import me.leefeng.beida.IView
import me.leefeng.beida.bean.Course

interface HomeView : IView {
    fun courseSuccess(course: Course)
    fun showToast(msg: String)
    fun showLoading(s: String)
    fun dimissLoading()
}
