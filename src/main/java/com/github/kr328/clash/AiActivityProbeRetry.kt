/*
 * Runnable that dispatches on id. For id 0, target is an AiActivity and argument is a probe
 * generation, and the readiness script is run again with attempt 1. This happens only while that
 * generation is current and loading continues.
 */
package com.github.kr328.clash


/**
 * Shared runnable whose id picks the action.
 */
class AiActivityProbeRetry(
    private val target: Any,
    private val argument: Int,
    private val id: Int,
) : Runnable {
    override fun run() {
        when (this.id) {
            0 -> {
                val activity = this.target as AiActivity
                val gen = this.argument
                if (gen == activity.probeGen && activity.loading) {
                    // The script returns ok when __aiReady is true, or when it is undefined but
                    // __aiAppTheme is a function, and no otherwise.
                    activity.web?.evaluateJavascript(
                        "(function(){var r=window.__aiReady;if(r===undefined)return typeof window.__aiAppTheme==='function'?'ok':'no';return r===true?'ok':'no';})()",
                        AiActivityProbeCallback(gen, activity, 1)
                    )
                }
            }
        }
    }
}
