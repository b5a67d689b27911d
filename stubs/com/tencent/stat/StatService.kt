// Stand-in for the MTA statistics SDK (com.tencent.stat), which no registry serves: statistics are
// not sent anywhere, so registering does nothing. See README.md.
package com.tencent.stat

import android.app.Application

object StatService {
    fun registerActivityLifecycleCallbacks(application: Application) {
    }
}
