/*
 * Application entry point. It stores the context in instance, then sets up Bmob, logging, crash
 * reporting and activity statistics before any screen starts.
 */
package me.leefeng.beida

import android.app.Application
import android.content.Context
import cn.bmob.v3.Bmob
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.stat.StatService

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = getApplicationContext()
        Bmob.initialize(this, "YOUR_BMOB_APP_ID")
        //配置Logger基本属性
        Logger.addLogAdapter(object : AndroidLogAdapter() {
            // Returning false for every priority keeps this Logger adapter from printing anything.
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
        CrashReport.initCrashReport(getApplicationContext());
        //MTA初始化
        StatService.registerActivityLifecycleCallbacks(this);
    }

    companion object {


        //管理上下文
        var instance: Context? = null
    }
}
