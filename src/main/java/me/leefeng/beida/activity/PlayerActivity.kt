/*
 * Plays a course's videos in a player, with a scrollable playlist next to it that is split into
 * sticky sections when there is more than one. initView decodes the course from the intent,
 * restores the last played index and wires a progress manager keyed by URL. It then builds the
 * video list on the io scheduler, either from the course's videoUrl pattern or from a cached JSON
 * file, and on the main thread fills the adapter and plays the restored entry. Tapping a row plays
 * it through the adapter callback and moves checkedPosition, which the layout manager and the
 * locate button both read. onDestroy stores that index and the playback position under keys built
 * from the course objectId.
 */
package me.leefeng.beida.activity

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dovar.dtoast.DToast
import com.dueeeke.videocontroller.StandardVideoController
import com.dueeeke.videoplayer.controller.MediaPlayerControl
import com.dueeeke.videoplayer.player.ProgressManager
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileReader

import kotlinx.android.synthetic.main.activity_player.*
import kotlinx.android.synthetic.main.toast.view.*

import me.leefeng.beida.BaseActivity
import me.leefeng.beida.IPresenter
import me.leefeng.beida.R
import me.leefeng.beida.bean.Course
import me.leefeng.beida.bean.Video
import me.leefeng.beida.extension.addTo
import me.leefeng.beida.gson
import me.leefeng.beida.utils.SPUtils

class PlayerActivity : BaseActivity<IPresenter>() {

    private lateinit var course: Course
    private lateinit var controller: StandardVideoController<MediaPlayerControl>

    override fun initView() {
        course = gson.fromJson(intent.getStringExtra("course"), Course::class.java)
        // The default is 0 when nothing is stored. This is the same key onDestroy writes, and the
        // value serves both as the adapter's first highlighted row and as the entry played once
        // loading succeeds.
        val index = SPUtils.getInt("${course.objectId}_play_index") ?: 0
        controller = StandardVideoController(this)
        player.setVideoController(controller)
        // Progress is keyed by the URL string alone, so the same URL shares one saved position
        // across courses. A null url becomes the key "null" through string interpolation.
        player.setProgressManager(object : ProgressManager() {
            override fun saveProgress(url: String?, progress: Long) {
                SPUtils.saveLong("$url", progress)
            }

            override fun getSavedProgress(url: String?): Long {
                return SPUtils.getLong("$url") ?: 0
            }
        })

        list.layoutManager = object : LinearLayoutManager(this) {
            // Runs on every vertical scroll before delegating. For example, with rows 3..8 visible
            // and checkedPosition 10, the locate button is shown, and it is hidden again once row
            // 10 scrolls into view.
            override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
                val adapter = list.adapter as PlayerAdapter
                val checked = adapter.checkedPosition
                // Hide the locate button while the playing item is on screen, otherwise show it
                if (checked >= findFirstVisibleItemPosition() && checked <= findLastVisibleItemPosition()) {
                    if (list_position.visibility == View.VISIBLE) list_position.hide()
                } else if (list_position.visibility == View.GONE) {
                    list_position.show()
                }
                return super.scrollVerticallyBy(dy, recycler, state)
            }
        }
        list.adapter = PlayerAdapter(index, course.catelogue) {
            play(it)
        }
        // Sticky section headers are added only when the course has more than one section name.
        if (course.catelogue.size > 1)
            list.addItemDecoration(StickyRecyclerHeadersDecoration(list.adapter as PlayerAdapter))
        // The cache name includes the course version, so a new version reads a different file.
        val file = File(filesDir, "${course.objectId}_${course.version}")
        file.run {
            Observable.fromCallable {
                if (course.videoUrl?.isNotEmpty() == true) {
                    mutableListOf<Video>().apply {
                        course.videoUrl?.run {
                            // Elements 0 and 1 are a URL prefix and suffix, and elements 2 and 3
                            // are the first and last numbers, parsed from text. For example, start
                            // 1 and end 3 give three videos numbered 01, 02 and 03, while 12 would
                            // stay 12. Each name is the course name plus the number, and each url
                            // is prefix plus number plus suffix.
                            val start = Integer.parseInt("${this[2]}")
                            val end = Integer.parseInt("${this[3]}")
                            (start..end).forEach {
                                add(Video("", 0, "${course.name}${if (it < 10) "0$it" else "$it"}", "${this[0]}${if (it < 10) "0$it" else "$it"}${this[1]}"))
                            }
                        }
                    }.toTypedArray()
                } else {
                    // Without a pattern, the whole file is read as a JSON array of Video. A
                    // missing or malformed file throws, and the error handler below receives it.
                    FileReader(file).use {
                        return@use gson.fromJson(it.readText(), Array<Video>::class.java)
                    }
                }

            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        (list.adapter as PlayerAdapter).setData(it)
                        play(it[index])
                        list.smoothScrollToPosition(index)
                    }, {
                        // Any loading failure deletes the cache file, so the next open does not
                        // reuse it, then shows an error toast and closes the activity.
                        file.delete()
                        it.printStackTrace()
                        DToast.make(this@PlayerActivity)
                                .setView(View.inflate(this@PlayerActivity, R.layout.toast, null))
                                .apply { view.toast_iv.setImageResource(R.drawable.toast_info) }
                                .apply { view.taost_tv.text = "加载失败，请重试" }
                                .setGravity(Gravity.CENTER_VERTICAL)
                                .show()
                        finish()
                    }).addTo(disposeBag)
        }

        // The locate button scrolls back to whichever row is currently checked.
        list_position.setOnClickListener {
            list.smoothScrollToPosition((list.adapter as PlayerAdapter).checkedPosition)
        }

    }

    /**
     * The previous stream is released before the new URL is set and started, and the controller
     * title follows the new video.
     */
    private fun play(video: Video) {
        player.release()
        player.setUrl(video.url)
        controller.setTitle(video.name)
        player.start()
    }

    override fun onPause() {
        super.onPause()
        player.pause()
    }

    override fun onResume() {
        super.onResume()
        player.resume()
    }

    /**
     * The player gets the back press first; the activity only handles it when the player does not
     * consume it.
     */
    override fun onBackPressed() {
        if (player.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saved before release so currentPosition still reflects playback; the index key matches
        // the one read in initView.
        SPUtils.saveInt("${course.objectId}_play_index", (list.adapter as PlayerAdapter).checkedPosition)
        SPUtils.saveLong("${course.objectId}_play_duration", player.currentPosition)
        player.release()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_player
    }

    override fun getStatusStyle(): Int = 5

    /**
     * checkedPosition is the highlighted row and changes on tap. Each video's catelogue value
     * indexes into sections.
     */
    class PlayerAdapter(var checkedPosition: Int, val sections: List<String>, val itemClick: (Video) -> Unit) : RecyclerView.Adapter<PlayerHolder>(),
            StickyRecyclerHeadersAdapter<PlayerHeaderHolder> {

        private val list = mutableListOf<Video>()

        /**
         * The header id is the video's section index, so adjacent videos with the same index share
         * one header, whose title comes from sections.
         */
        override fun getHeaderId(position: Int): Long = list[position].catelogue.toLong()

        /**
         * Headers are plain TextViews built in code. Padding is in pixels and text size in dip.
         */
        override fun onCreateHeaderViewHolder(parent: ViewGroup?): PlayerHeaderHolder {
            return PlayerHeaderHolder(TextView(parent?.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setPadding(20, 10, 0, 10)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                setBackgroundColor(Color.WHITE)
                setTextColor(Color.parseColor("#666666"))
            })
        }

        /**
         * The header shows the section name that the row's catelogue index selects.
         */
        override fun onBindHeaderViewHolder(holder: PlayerHeaderHolder?, position: Int) {
            (holder?.itemView as? TextView)?.text = "${sections[list[position].catelogue]}"
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerHolder {
            return PlayerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_player, parent, false))
        }

        override fun getItemCount() = list.size

        /**
         * The highlight and the play icon follow checkedPosition. INVISIBLE keeps the icon's
         * space, so titles stay aligned.
         */
        override fun onBindViewHolder(holder: PlayerHolder, position: Int) {
            val video = list[position]
            holder.title.isSelected = checkedPosition == position
            holder.play.visibility = if (checkedPosition == position) View.VISIBLE else View.INVISIBLE
            holder.title.text = video.name
            // The listener captures position at bind time. Tapping the row that is already checked
            // does nothing; any other tap plays the video, moves the check and rebinds every row.
            holder.itemView.setOnClickListener {
                if (checkedPosition != position) {
                    itemClick.invoke(video)
                    checkedPosition = position
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Replaces the whole list rather than appending.
         */
        fun setData(videos: Array<Video>) {
            list.clear()
            list.addAll(videos)
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the title and play icon views once per holder.
     */
    class PlayerHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.player_item_title)
        val play: ImageView = view.findViewById(R.id.player_item_play)
    }

    class PlayerHeaderHolder(view: View) : RecyclerView.ViewHolder(view)
}
