package com.github.kr328.clash

import androidx.camera.camera2.internal.SynchronizedCaptureSessionImpl
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.core.content.res.CamUtils
import com.github.kr328.clash.design.ProxyDesign

/**
 * Shared runnable whose id picks the action; the second constructor always uses id 4.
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

    constructor(argument: Int, target: ProxyDesign) {
        this.id = 4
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
            1 -> (this.target as CameraCaptureCallback).onCaptureCancelled(this.argument)
            2 -> {
                for (session in this.target as LinkedHashSet<SynchronizedCaptureSessionImpl>) {
                    // The surfaces are closed only for argument 5, holding each session's lock.
                    if (this.argument == 5) {
                        synchronized(session.mObjectLock) {
                            if (session.isCameraCaptureSessionOpen() && session.mDeferrableSurfaces != null) {
                                session.debugLog("Close DeferrableSurfaces for CameraDevice error.")
                                for (surface in session.mDeferrableSurfaces) {
                                    surface.close()
                                }
                            }
                        }
                    }
                }
            }
            3 -> (this.target as CamUtils).onFontRetrievalFailed(this.argument)
            else -> if (this.argument > 0) {
                (this.target as ProxyDesign).binding.pagesView.setCurrentItem(this.argument, false)
            }
        }
    }
}
