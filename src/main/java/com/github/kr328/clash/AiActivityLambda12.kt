package com.github.kr328.clash


/**
 * Shared runnable whose id picks the action.
 */
class AiActivityLambda12 : Runnable {
    private val target: Any
    private val argument: Int
    private val id: Int

    constructor(target: Any, argument: Int, i: Int) {
        this.id = i
        this.target = target
        this.argument = argument
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (this.id) {
            0 -> {
                val activity = this.target as AiActivity
                val gen = this.argument
                // A stale generation or a load that already ended drops this second probe.
                if (gen == activity.probeGen && activity.loading) {
                    activity.web?.evaluateJavascript(
                        "(function(){var r=window.__aiReady;if(r===undefined)return typeof window.__aiAppTheme==='function'?'ok':'no';return r===true?'ok':'no';})()",
                        AiActivityLambda11(gen, activity, 1)
                    )
                }
            }
        }
    }
}
