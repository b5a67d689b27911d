// Stand-in for the dueeeke video player (com.dueeeke): where the player keeps each URL's progress.
package com.dueeeke.videoplayer.player

abstract class ProgressManager {
    abstract fun saveProgress(url: String?, progress: Long)
    abstract fun getSavedProgress(url: String?): Long
}
