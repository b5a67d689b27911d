package me.leefeng.beida.extension

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The callbacks of one request that EmptyFragment answers: onSuccess is given with the request,
 * the others may be set on the holder it returns.
 */
class LambdaHolder<T>(val onSuccess: (T) -> Unit) {
    var before: () -> Unit = {}
    var onCanceled: () -> Unit = {}
    var onDefined: (Intent?) -> Unit = {}
    var onDenied: (List<String>) -> Unit = {}
}

/** Pending activity results and permission requests by request code. */
internal val resultHolder = mutableMapOf<Int, LambdaHolder<*>>()
internal val permissionHolder = mutableMapOf<Int, LambdaHolder<*>>()

private var lastRequestCode = 0

inline fun <reified T : Activity> Fragment.startActivity(vararg extras: Pair<String, String>) {
    startActivity(Intent(requireContext(), T::class.java).apply { extras.forEach { putExtra(it.first, it.second) } })
}

/**
 * Starts T and hands its result to callback (RESULT_OK) through an EmptyFragment added to this
 * activity.
 */
internal inline fun <reified T : Activity> FragmentActivity.startActivityForResult(
    options: Bundle? = null,
    anim: Pair<Int, Int>? = null,
    noinline callback: (Intent) -> Unit
): LambdaHolder<Intent> =
    emptyFragment().startActivityForResult(nextRequestCode(), Intent(this, T::class.java), options, anim, callback)

internal fun FragmentActivity.emptyFragment(): EmptyFragment {
    val tag = EmptyFragment::class.java.name
    return supportFragmentManager.findFragmentByTag(tag) as? EmptyFragment
        ?: EmptyFragment().also { supportFragmentManager.beginTransaction().add(it, tag).commitNowAllowingStateLoss() }
}

/** Fragments take request codes of 16 bits. */
internal fun nextRequestCode(): Int {
    lastRequestCode = lastRequestCode % 0xFFFF + 1
    return lastRequestCode
}
