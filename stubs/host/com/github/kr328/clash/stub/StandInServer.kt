// SKELETON of the account/shop server stand-in (filled in by its issue).
package com.github.kr328.clash.stub

class StandInServer private constructor() {
    fun stop() {}

    /** Stand-in-only calls a run makes (the billing side, mail box): command, answer. */
    fun admin(command: String): String = TODO()

    companion object {
        const val PORT = 18780

        fun start(): StandInServer = StandInServer()
    }
}
