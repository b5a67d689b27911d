// Stand-in for the SMS code service (cn.smssdk), a sign-in service that can't be had here: it makes
// a 4-digit code per phone and logs it as the text message (log tag SMSSDK), answers on a
// background thread and checks a submitted code. See README.md.
package cn.smssdk

import android.util.Log
import java.util.Random
import kotlin.concurrent.thread

object SMSSDK {
    const val EVENT_GET_VERIFICATION_CODE = 2
    const val EVENT_SUBMIT_VERIFICATION_CODE = 3
    const val RESULT_COMPLETE = -1
    const val RESULT_ERROR = 0

    private val handlers = mutableListOf<EventHandler>()
    private val codes = mutableMapOf<String, String>()
    private val random = Random()

    @Synchronized
    fun registerEventHandler(handler: EventHandler) {
        handlers.add(handler)
    }

    @Synchronized
    fun unregisterAllEventHandler() {
        handlers.clear()
    }

    fun getVerificationCode(country: String, phone: String) {
        val code = String.format("%04d", random.nextInt(10000))
        synchronized(this) { codes["$country$phone"] = code }
        Log.i("SMSSDK", "+$country $phone: $code")
        answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true)
    }

    fun submitVerificationCode(country: String, phone: String, code: String) {
        val right = synchronized(this) { codes["$country$phone"] == code }
        answer(EVENT_SUBMIT_VERIFICATION_CODE, if (right) RESULT_COMPLETE else RESULT_ERROR,
            if (right) phone else Throwable("wrong code"))
    }

    private fun answer(event: Int, result: Int, data: Any?) {
        val targets = synchronized(this) { handlers.toList() }
        thread { targets.forEach { it.afterEvent(event, result, data) } }
    }
}
