package com.github.kr328.clash.util

internal suspend fun kotlinx.coroutines.CoroutineScope.deleteAccountProfileScope(
    context: android.content.Context,
    uuidStr: String?,
) {
    // The deletion runs on the IProfileManager supplied by withProfile.
    withProfile { deleteAccountProfileAction(context, uuidStr) }
}
