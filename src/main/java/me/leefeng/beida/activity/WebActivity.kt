/*
 * Shows either a web address or an HTML string in the com.tencent.smtt WebView. Settings are
 * applied first, then the "url" extra is loaded, or the "data" extra is rendered as HTML when no
 * address is given. The title bar starts with the optional "title" extra, and each page title
 * reported later overwrites it. The title bar's back button steps back through the page history
 * before it closes the screen.
 */
package me.leefeng.beida.activity

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

import kotlinx.android.synthetic.main.activity_web.*

import me.leefeng.beida.BaseActivity
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R

class WebActivity : BaseActivity<IPresenter>() {
    override fun initView() {
        // Settings such as JavaScript and DOM storage must be in place before the first load so
        // that the first page gets them too.
        initSetting()
        val url = intent.getStringExtra("url")
        // Both a missing and an empty "url" fall back to rendering "data" with no base URL.
        if (url.isNullOrEmpty()) {
            web.loadDataWithBaseURL(null, intent.getStringExtra("data"), "text/html", "utf-8", null)
        } else {
            web.loadUrl(url)
        }
        intent.getStringExtra("title")?.let {
            findViewById<TextView>(R.id.title_name).text = it
        }
        findViewById<ImageView>(R.id.title_back).setOnClickListener {

            // Back walks the page history first, so a screen with two visited pages needs two taps
            // before it finishes.
            if (web.canGoBack()) {
                web.goBack()
            } else {
                finish()
            }
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web
    }

    private fun initSetting() {

        web.settings.apply {
            allowFileAccess = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            setSupportZoom(true)
            builtInZoomControls = false
            useWideViewPort = true
            setSupportMultipleWindows(false)
            setAppCacheEnabled(true)
            domStorageEnabled = true
            javaScriptEnabled = true
            setGeolocationEnabled(true)
            // Long.MAX_VALUE leaves the app cache size effectively unbounded.
            setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
            // These folders belong to this app only.
            setAppCachePath(getDir("appcache", Context.MODE_PRIVATE)?.path)
            databasePath = getDir("database", Context.MODE_PRIVATE)?.path
            setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE)?.path);
            pluginState = WebSettings.PluginState.ON_DEMAND;
            setMinimumFontSize(4)
            setBlockNetworkImage(false)
            loadsImagesAutomatically = true
            setLoadWithOverviewMode(true)

            savePassword = false
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A null title shows as empty text and replaces any title taken from the intent.
                findViewById<TextView>(R.id.title_name).text = title
            }
        }

    }

}
