/*
 * Decides whether a course's content must be fetched before use. A cached file in filesDir is
 * keyed by object id and version. When that file is missing and videoUrl is empty, course.videos
 * is downloaded with OkHttp on the io scheduler and written to that file. The result returns on
 * the main thread as courseSuccess or a toast. In every other case courseSuccess is called at
 * once.
 */
package me.leefeng.beida.presenter

import android.content.Context

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

import me.leefeng.beida.BasePresenter
import me.leefeng.beida.bean.Course
import me.leefeng.beida.extension.addTo
import me.leefeng.beida.view.HomeView

class HomePresenter(homeView: HomeView) : BasePresenter<HomeView>(homeView) {

    fun checkCourse(context: Context, course: Course) {
        // For object id "abc" at version 3 the name is "abc_3", so a new version misses the old
        // cache.
        val file = File(context.filesDir, "${course.objectId}_${course.version}")

        if (!file.exists() && course.videoUrl.isNullOrEmpty()) {
            mView?.showLoading("正在加载课程")

            Observable.fromCallable {
                // If course.videos is null, the !! throws inside fromCallable and the error branch
                // runs.
                OkHttpClient.Builder().build().newCall(Request.Builder().url(course.videos!!).build()).execute().use {
                    // An error status fails the load; the file is opened only after the whole body
                    // is read, so a failed read leaves no file.
                    if (!it.isSuccessful) throw IOException("${it.code}")
                    // A null body writes no file, yet the callable still completes and
                    // courseSuccess is called.
                    it.body?.use { body ->
                        val bytes = body.bytes()
                        file.outputStream().use {
                            it.write(bytes)
                        }
                    }

                }

            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mView?.dimissLoading()

                    mView?.courseSuccess(course)
                }, {
                    it.printStackTrace()
                    mView?.dimissLoading()

                    mView?.showToast("加载失败，请重试！")

                }).addTo(disposeBag)
        } else {
            mView?.courseSuccess(course)

        }
    }
}
