/*
 * One activity-result callback shared by several launchers, with classId choosing how the result
 * and target are read. Id 0 refreshes a ShopActivity after an OK login result, and id 1 has an
 * InstallUpdateActivity retry its install. Any other id passes a Boolean result to a (Boolean) ->
 * Unit target. Each id must be paired with the matching target and result type, or the casts
 * throw.
 */
package com.github.kr328.clash

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ShopActivityResultCallback(
    private val classId: Int,
    private val target: Any,
) : ActivityResultCallback<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(result: Any?) {
        when (classId) {
            0 -> {
                // 登录页返回成功后刷新商城
                val result = result as ActivityResult
                if (result.resultCode == Activity.RESULT_OK) {
                    (target as ShopActivity).apply {
                        trafficPrompted = false
                        setupHeader()
                        lifecycleScope.launch { showCommissionTease() }
                    }
                }
            }
            // This runs for any result code; the result itself is not read.
            1 -> {
                (target as InstallUpdateActivity).tryInstall()
            }
            else -> {
                val result = result as Boolean
                (target as (Boolean) -> Unit).invoke(result)
            }
        }
    }
}
