package com.github.kr328.clash.view

import android.content.Context
import android.widget.LinearLayout

// SKELETON
class NodePreviewView(context: Context) : LinearLayout(context) {
    var expanded = false
    var nodes: List<String> = emptyList()
    fun renderGrid(): Unit = TODO()
}
