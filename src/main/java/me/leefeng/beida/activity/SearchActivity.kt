package me.leefeng.beida.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import cn.bmob.v3.BmobQuery

import com.jakewharton.rxbinding2.widget.RxTextView
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import me.leefeng.beida.BaseActivity
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.bean.Course
import me.leefeng.beida.extension.addTo
import me.leefeng.beida.fragment.CourseListFragment

class SearchActivity : BaseActivity<IPresenter>() {

    private val fragment = CourseListFragment()

    override fun getLayoutId(): Int {
        return R.layout.activity_search
    }

    override fun initView() {
        findViewById<TextView>(R.id.searchCancle).setOnClickListener { finish() }
        findViewById<EditText>(R.id.searchEditText).requestFocus()
        // A query runs once the text has stayed the same for 300 ms, so quick edits search only
        // the last text. RxBinding emits the current text on subscribe, so a query also runs for
        // the initial, empty field.
        RxTextView.textChanges(findViewById<EditText>(R.id.searchEditText))
                .debounce(300, TimeUnit.MILLISECONDS)
                .flatMap {
                    // Exact match on the "name" column, so partial names return nothing. A failed
                    // query is printed and skipped, so later typing still searches.
                    BmobQuery<Course>().addWhereEqualTo("name", it.toString())
                            .findObjectsObservable(Course::class.java)
                            .doOnError { it.printStackTrace() }
                            .onErrorResumeNext(Observable.empty())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Logger.i("获取数据:" + it.size)
                    fragment.setData(it)
                }, {
                    it.printStackTrace()
                })
                .addTo(disposeBag)
        // Arguments are set before the transaction adds the fragment.
        fragment.arguments = Bundle().apply {
            putInt("type", -1)
            putInt("count", 3)
        }
        supportFragmentManager.beginTransaction().add(R.id.searchContent, fragment).commitAllowingStateLoss()
    }

}
