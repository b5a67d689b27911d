// Stand-in for the SMS code service (cn.smssdk): the receiver of its answers. See SMSSDK.kt.
package cn.smssdk

open class EventHandler {
    open fun afterEvent(event: Int, result: Int, data: Any?) {
    }
}
