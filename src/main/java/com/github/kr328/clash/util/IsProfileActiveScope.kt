package com.github.kr328.clash.util

internal suspend fun kotlinx.coroutines.CoroutineScope.isProfileActiveScope(uuid: java.util.UUID): Boolean {
    // The answer comes from the IProfileManager supplied by withProfile.
    return withProfile { isProfileActive(uuid) }
}
