/*
 * Declares screen callbacks for two info texts and the approve outcome.
 */
package me.leefeng.beida.view

import me.leefeng.beida.IView

interface BindBeidaView : IView {
    fun setInfoContent(info: String, info2: String)
    fun approveSuccess()
    fun approveError(localizedMessage: String?)
}
