package com.github.kr328.clash.util

import com.github.kr328.clash.service.remote.IProfileManager

suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T = TODO("profile manager")
