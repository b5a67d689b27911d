/*
 * Shows a pull-to-refresh list of courses of one type, fetched with BmobQuery, and opens a player
 * for a tapped course after a login check. initView reads the fragment arguments, wires the
 * refresh layout, starts the first fetch, and then installs the layout manager and a HomeAdapter.
 * Fetch results replace the adapter's whole list. A row tap goes through the host activity's
 * checkToLogin to the presenter's checkCourse, and courseSuccess then starts PlayerActivity with
 * the course serialised by gson. Toasts and loading dialogs go through the context and the host
 * activity.
 */
package me.leefeng.beida.fragment

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.FindListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.dovar.dtoast.DToast
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.fragment_course_list.view.*
import me.leefeng.beida.BaseActivity
import me.leefeng.beida.BaseFragment
import me.leefeng.beida.R
import me.leefeng.beida.activity.PlayerActivity
import me.leefeng.beida.bean.Course
import me.leefeng.beida.extension.checkToLogin
import me.leefeng.beida.extension.dismissLoading
import me.leefeng.beida.extension.showLoading
import me.leefeng.beida.extension.startActivity
import me.leefeng.beida.gson
import me.leefeng.beida.presenter.HomePresenter
import me.leefeng.beida.view.HomeView

class CourseListFragment : BaseFragment<BaseActivity<*>,HomePresenter>(),
        SwipeRefreshLayout.OnRefreshListener,HomeView{

    /**
     * A type of -1 turns off refreshing instead of running a query; it stays 0 until initView
     * reads the argument.
     */
    private var type: Int = 0
    private var count: Int = 2
    override fun onRefresh() {
        if (type != -1) {
            // Fetches every Course record whose "type" column equals this fragment's type.
            BmobQuery<Course>()
                .addWhereEqualTo("type", type)
                .findObjects(object : FindListener<Course>() {
                    override fun done(courses: MutableList<Course>?, e: BmobException?) {
                        // A null result keeps the rows already shown. The spinner stops and any
                        // error code is toasted either way; a view gone by then is left alone.
                        if (courses != null) {
                            view?.homeRecyclerView?.adapter?.let {
                                it as HomeAdapter
                                it.setData(courses)

                            }
                        }
                        // If courses is null, the safe call yields null and toString() turns it
                        // into the text "null", so a log line is always written.
                        Logger.i(courses?.toString().toString())
                        view?.homeRefresh?.isRefreshing = false
                        if (e != null) {
                            showToast("请求失败，${e.errorCode}")
                        }
                    }

                })
        } else {
            // With type -1 no query is made; the refresh gesture is simply disabled.
            view!!.homeRefresh.isEnabled = false
        }
    }

    /**
     * Replaces the list from outside. The view must exist and its adapter must be a HomeAdapter,
     * or the cast throws.
     */
    fun setData(courses: MutableList<Course>) {
        view!!.homeRecyclerView.adapter.let {
            it as HomeAdapter
            it.setData(courses)
        }

    }

    /**
     * itemClick receives the Course that was bound to the tapped row.
     */
    class HomeAdapter(val itemClick: ((Course) -> Unit)) : RecyclerView.Adapter<HomeViewHolder>() {

        private val courseList = arrayListOf<Course>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder =
                HomeViewHolder(
                        LayoutInflater.from(parent.context)
                                .inflate(if (viewType == -1) R.layout.item_home_ad else R.layout.item_home, parent, false)
                )

        override fun getItemViewType(position: Int) = 0

        override fun getItemCount(): Int = courseList.size

        override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
            // Captured when the row is bound, so the click reports the course shown at that
            // moment.
            var course = courseList[position]
            // Glide shows home_holder until the picture loads, then cross-fades to it.
            Glide.with(holder.iv.context)
                    .load(course.pic)
                    .placeholder(R.drawable.home_holder)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.iv)
            holder.teacher.text = "讲师：${course.teacher}"
            holder.title.text = course.name
            holder.itemView.setOnClickListener {
                itemClick(course)
            }
        }

        /**
         * addAll copies the elements, so later changes to the caller's list do not reach the
         * adapter until setData runs again.
         */
        fun setData(courses: MutableList<Course>) {
            courseList.clear()
            courseList.addAll(courses)
            notifyDataSetChanged()
        }

    }

    class HomeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iv: ImageView = view.findViewById(R.id.item_home_iv)
        val title: TextView = view.findViewById(R.id.item_home_name)
        val teacher: TextView = view.findViewById(R.id.item_home_teacher)
        val adContainer = view.findViewById<FrameLayout>(R.id.home_ad_container)
    }

    override fun initView() {

        // A missing bundle or a missing key both give 0.
        type = arguments?.getInt("type") ?: 0
        count = arguments?.getInt("count") ?: 0

        view!!.homeRefresh.setColorSchemeResources(R.color.colorStyle)
        view!!.homeRefresh.setOnRefreshListener(this)
        // The spinner is shown before the first fetch, and the query callback turns it off.
        view!!.homeRefresh.isRefreshing = true
        // The fetch starts before the adapter exists. The callback looks the adapter up only when
        // it returns, and a null adapter makes the safe-call chain drop the results.
        onRefresh()
        view!!.homeRecyclerView.layoutManager = LinearLayoutManager(context)
        view!!.homeRecyclerView.adapter = HomeAdapter(fun(course: Course) {
            // With no host activity a tap does nothing; otherwise the presenter call is handed to
            // checkToLogin as a callback.
            mActivity?.run {
                checkToLogin(fun() {
                    mPresenter?.checkCourse(context!!, course)
                })
            }
        })
    }

    override fun getLayoutId() = R.layout.fragment_course_list

    override fun initPresenter() = HomePresenter(this)

    override fun courseSuccess(course: Course) {
        // The course is passed as JSON text under the key "course".
        startActivity<PlayerActivity>("course" to gson.toJson(course))
    }

    /**
     * Inflates a custom toast layout with an info icon; nothing is shown once the fragment has no
     * context.
     */
    override fun showToast(msg: String) {
        context?.run {
            val view = View.inflate(this, R.layout.toast, null)
            val dialog = DToast.make(this).setView(view)
            dialog.view.findViewById<ImageView>(R.id.toast_iv).setImageResource(R.drawable.toast_info)
            dialog.view.findViewById<TextView>(R.id.taost_tv).text = msg
            dialog.setGravity(Gravity.CENTER_VERTICAL).show()
        }
    }

    override fun dimissLoading() {
        mActivity?.run {
            dismissLoading()
        }
    }

    override fun showLoading(s: String) {
        mActivity?.run {
            // Passes an empty callback, so nothing extra runs.
            showLoading(s) {}
        }
    }
}
