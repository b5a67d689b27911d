/*
 * Shows an update prompt whose HTML text and APK url come from the Update data. Tapping the button
 * installs a cached APK for that version if one is present. Otherwise it clears the APK's
 * directory, downloads the APK with OkHttp and streams it to disk, emitting percent progress
 * through an Observable whose results are handled on the main thread. Errors show a toast and
 * restore the button, and completion restores it and launches the installer. The subscription is
 * kept in downloadDisposed and disposed when the view is destroyed.
 */
package me.leefeng.beida.dialog

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.daimajia.numberprogressbar.NumberProgressBar
import com.dovar.dtoast.DToast
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import me.leefeng.beida.R
import me.leefeng.beida.bean.Update
import me.leefeng.beida.extension.invisible
import me.leefeng.beida.extension.visible
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DialogUpdate : BaseDialogFragment<Update>() {

    private var downloadDisposed: Disposable? = null

    override fun destory() {
        downloadDisposed?.dispose()
    }

    override fun resourceId(): Int {
        return R.layout.dialog_update
    }

    override fun initView() {

        view?.findViewById<TextView>(R.id.update_content)?.run {
            text = Html.fromHtml(data?.content)
        }

        view?.findViewById<TextView>(R.id.downloadProgressButton)?.run {
            setOnClickListener {
                // The file is cached per version, so version "2.1" maps to app_2.1.apk in the
                // cache directory, and a finished download is reused on the next tap.
                val apkFile = File(this@DialogUpdate.context?.cacheDir, "app_${data?.version}.apk")
                if (apkFile.exists()) {
                    installApk(apkFile)
                } else {
                    // Disables and hides the button while downloading so repeated taps can't start
                    // parallel downloads.
                    this@DialogUpdate.view!!.findViewById<TextView>(R.id.downloadProgressButton).isEnabled = false
                    this@DialogUpdate.view!!.findViewById<NumberProgressBar>(R.id.number_progress_bar).visible()
                    this@DialogUpdate.view!!.findViewById<TextView>(R.id.downloadProgressButton).invisible()
                    toDownload(apkFile)
                }
            }
        }

        view?.findViewById<ImageView>(R.id.btn_close)?.run {
            setOnClickListener {
                dismissAllowingStateLoss()
            }
        }
    }

    private fun toDownload(apkFile: File) {
        val parentPath = apkFile.parent
        // Deletes the files in the APK's directory, older APKs included, before writing the new
        // one; subdirectories are emptied but kept.
        deleteDirectory(parentPath)
        downloadDisposed = Observable.create(ObservableOnSubscribe<Int> { emitter ->
            OkHttpClient.Builder().build()
                .newCall(Request.Builder().url(data!!.url!!).build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // tryOnError doesn't throw when the subscriber has already been disposed.
                        emitter.tryOnError(e)
                    }

                    override fun onResponse(call: Call, response: Response) {

                        // Any code other than 200 fails with the code as the message, which the
                        // error toast then shows.
                        if (response.code != 200) {
                            response.close()
                            emitter.tryOnError(Throwable("${response.code}"))
                            return
                        }

                        try {
                            with(response) {
                                // Emits 0 first so the bar starts empty before any bytes arrive.
                                emitter.onNext(0)
                                var current = 0L
                                val buffer = ByteArray(2048)
                                var len: Int

                                val input = body?.byteStream()
                                val total = body?.contentLength() ?: 0L
                                val outputStream = FileOutputStream(apkFile)
                                input.use {
                                    outputStream.use {
                                        // Reads up to 2048 bytes per pass until read returns -1 at
                                        // end of stream.
                                        while ((input?.read(buffer).also { len = it!! }) != -1) {
                                            it.write(buffer, 0, len)
                                            current += len
                                            // This is the percent of contentLength written so far:
                                            // with 1,000,000 of 4,000,000 bytes written it emits
                                            // 25.
                                            emitter.onNext((current * 1.0f / total * 100).toInt())
                                        }
                                    }
                                    outputStream.flush()
                                }
                                emitter.onComplete()

                            }
                        } catch (e: Throwable) {
                            // A broken download leaves no file, so the next tap downloads again.
                            apkFile.delete()
                            emitter.tryOnError(e)
                        }

                    }

                })

        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The OkHttp callback emits on its own thread, and observeOn moves progress, error
                // and completion handling to the main thread.
                view!!.findViewById<NumberProgressBar>(R.id.number_progress_bar).progress = it
            }, {
                // Shows the error message in a centred toast, then hides the bar and re-enables
                // the button so the user can retry.
                it.printStackTrace()
                context?.run {
                    val toast = DToast.make(this).setView(View.inflate(this, R.layout.toast, null))
                    toast.view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
                    toast.view.findViewById<TextView>(R.id.taost_tv).text = "下载出错(${it.localizedMessage})，请重试"
                    toast.setGravity(Gravity.CENTER_VERTICAL).show()
                }
                view!!.findViewById<NumberProgressBar>(R.id.number_progress_bar).invisible()
                view!!.findViewById<TextView>(R.id.downloadProgressButton).visible()
                view!!.findViewById<TextView>(R.id.downloadProgressButton).isEnabled = true
            }, {
                // Installs only if the file was written; the button is restored first so a later
                // tap reuses the cached APK.
                if (apkFile.exists()) {
                    view!!.findViewById<NumberProgressBar>(R.id.number_progress_bar).invisible()
                    view!!.findViewById<TextView>(R.id.downloadProgressButton).visible()
                    view!!.findViewById<TextView>(R.id.downloadProgressButton).isEnabled = true
                    installApk(apkFile)
                }
            })
    }

    private fun installApk(apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val contentUri = FileProvider.getUriForFile(context!!, "me.leefeng.beida.fileprovider", apkFile)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                contentUri
            } else {
                Uri.fromFile(apkFile)
            }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
    }


    /**
     *
     * 删除指定文件夹下所有文件
     *
     * @param filePath 要删除的文件夹的所在位置
     */
    private fun deleteDirectory(filePath: String): Boolean {

        // Adds a trailing separator when it is missing. Returns false if the path is absent or not
        // a directory; otherwise it deletes the files and recurses into subdirectories, which
        // themselves remain.
        val path = if (!filePath.endsWith(File.separator)) filePath + File.separator else filePath

        with(File(path)) {
            if (!exists() || !isDirectory) {
                return false
            }

            listFiles()?.forEach {

                if (it.isFile) {

                    it.delete()

                } else if (it.isDirectory) {
                    deleteDirectory(it.absolutePath)
                }

            }
            return true
        }
    }

    /**
     * Reports the dialog as not cancelable, consistent with the setCancelable(false) applied in
     * the base class.
     */
    override fun isCancelable(): Boolean = false


}
