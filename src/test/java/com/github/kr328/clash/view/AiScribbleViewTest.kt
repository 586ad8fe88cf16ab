/*
 * Checks AiScribbleView.phase, which gives a value's 0..1 place between two bounds (0.28 in
 * 0..0.56 is 0.5) and clamps outside them, plus two progress cases.
 */
package com.github.kr328.clash.view

import org.junit.Assert.assertEquals
import org.junit.Test

class AiScribbleViewTest {
    @Test
    fun phaseClampsAndProgressFollowsShare() {
        assertEquals(0.5f, AiScribbleView.phase(0.28f, 0f, 0.56f), 1e-4f)
        assertEquals(0f, AiScribbleView.phase(-1f, 0f, 1f), 0f)
        assertEquals(1f, AiScribbleView.phase(2f, 0f, 1f), 0f)
        assertEquals(0.5f, AiScribbleView.progress(1, 0.81f), 1e-4f)
        assertEquals(0f, AiScribbleView.progress(2, 0.9f), 0f)
    }
}
