/*
 * Receives activity results and permission results and routes them to LambdaHolder objects kept by
 * request code in resultHolder and permissionHolder. Each launch stores its holder under the
 * request code first. The matching callback removes the holder and calls the handler that fits the
 * outcome. Removal means each holder is reached at most once, and results for unknown codes are
 * ignored. The holder is also returned to the caller.
 */
package me.leefeng.beida.extension

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

/**
 * 封装Activity的回调方法
 */
class EmptyFragment : Fragment() {

    internal fun startActivityForResult(
        requestCode: Int,
        intent: Intent,
        options: Bundle? = null,
        anim: Pair<Int, Int>? = null,
        callback: (Intent) -> Unit
    ): LambdaHolder<Intent> {
        val holder: LambdaHolder<Intent> = LambdaHolder(callback)
        // The holder must be stored before launching, because the result arrives later and is
        // found only by this request code.
        resultHolder.put(requestCode, holder)
        startActivityForResult(intent, requestCode, options)
        // overridePendingTransition is called right after the start so it applies to the
        // transition just begun.
        anim?.let { activity?.overridePendingTransition(it.first, it.second) }
        return holder
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        @Suppress("UNCHECKED_CAST")
        val holder: LambdaHolder<Intent>? =
            resultHolder.remove(requestCode) as LambdaHolder<Intent>?
        holder?.let {
            it.before()
            when (resultCode) {
                Activity.RESULT_CANCELED -> it.onCanceled()
                // A null Intent on RESULT_OK becomes an empty Intent, so onSuccess always gets a
                // non-null value.
                Activity.RESULT_OK -> it.onSuccess(data ?: Intent())
                else -> it.onDefined(data)
            }
        }
    }

    internal fun requestPermissions(
        requestCode: Int,
        permissions: Array<String>,
        onRequestDone: (Unit) -> Unit
    ): LambdaHolder<Unit> {
        val holder = LambdaHolder(onRequestDone)
        // Runtime permission checks apply from API 23 on. On older versions, or when every
        // permission is already granted, onSuccess runs at once, before the holder is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !checkPermissions(*permissions)) {
            permissionHolder[requestCode] = holder
            requestPermissions(permissions,requestCode)
        } else {
            holder.onSuccess(Unit)
        }
        return holder
    }

    /**
     * Stops at the first permission not granted; an empty list counts as all granted.
     */
    private fun checkPermissions(vararg permission: String): Boolean {
        for (s in permission)
            if (ActivityCompat.checkSelfPermission(
                    requireActivity(),
                    s
                ) != PackageManager.PERMISSION_GRANTED
            )
                return false
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        @Suppress("UNCHECKED_CAST")
        val holder: LambdaHolder<Unit>? =
            permissionHolder.remove(requestCode) as LambdaHolder<Unit>?
        holder?.run {
            // Empty arrays mean the request was interrupted; the holder is already removed, so no
            // handler is called.
            if (permissions.isEmpty() && grantResults.isEmpty()) return
            val list = ArrayList<String>()
            // Example: permissions [A, B] with results [GRANTED, DENIED] give list [B], so
            // onDenied is called with B.
            for (value in grantResults.withIndex())
                if (value.value != PackageManager.PERMISSION_GRANTED)
                    list.add(permissions[value.index])
            if (list.isEmpty())
                onSuccess(Unit)
            else
                onDenied(list)
        }
    }
}
