/*
 * Keeps the user's subscription, stored as one managed profile, in step with their account, using
 * the "v2board_auth" preferences for the auth token and the profile UUID. The delegating
 * scheduleSync runs off the main thread and hands over to the package-level function of the same
 * name, while syncInternal decides to import afresh, dedupe, force-update or recover. Long profile
 * calls are bounded by withTimeoutOrNull, so a timeout reads as a null result rather than an
 * error. Import and recovery both end with commitWithRetry and then ensureActive, and a change
 * notice is posted to the main thread.
 */
package com.github.kr328.clash.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.log.Log
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID
import java.util.concurrent.TimeUnit

object AccountProfileHelper {

    /**
     * One hour, which is 3_600_000 ms.
     */
    internal val AUTO_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(60)

    internal val syncMutex = Mutex()

    /**
     * Lets a second import call return at once while an import is still running; it is reset in
     * the finally block.
     */
    @Volatile
    private var importing = false

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Check if the user has an active plan.
     * Updates SharedPreferences ("has_plan" key in "shop_state").
     */
    fun hasActivePlan(context: Context, authToken: String): Boolean {
        // A failing or null user-info call yields true without writing "has_plan", so a network
        // error never blocks import.
        val info = runCatching { Updater.getUserInfo(authToken) }.getOrNull()
            ?: return true // user info unavailable — default to true
        // expiredAt is in seconds and is scaled to milliseconds, e.g. 1_700_000_000 becomes
        // 1_700_000_000_000 and is compared with currentTimeMillis; a null expiry with a plan
        // counts as active.
        val active = info.planId != null &&
            (info.expiredAt == null || info.expiredAt * 1000 > System.currentTimeMillis())

        context.applicationContext
            .getSharedPreferences("shop_state", Context.MODE_PRIVATE)
            .edit {
                putBoolean("has_plan", active)
            }

        if (!active) {
            Log.i("AccountProfileHelper: no active plan, skipping subscription import")
        }
        return active
    }

    fun scheduleSync(context: Context, authToken: String, forceUpdate: Boolean) {
        Global.launch(Dispatchers.IO) {
            // Qualified with the package so it reaches the top-level function rather than
            // recursing into this member.
            com.github.kr328.clash.util.scheduleSync(context, authToken, forceUpdate)
        }
    }

    internal suspend fun syncInternal(context: Context, authToken: String, forceUpdate: Boolean) {
        try {
            val subscribeUrl = withContext(Dispatchers.IO) {
                resolveSubscribeUrl(context)
            }

            // With no subscribe URL there is nothing to import or update, so every later branch
            // depends on this check.
            if (subscribeUrl.isNullOrBlank()) {
                Log.w("AccountProfileHelper: rotating subscribe URL not ready, skipping sync")
                return
            }

            val tokenBefore = context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                .getString("auth_data", null)
                ?.takeIf { it.isNotEmpty() }

            // A missing or empty stored token is read as null, so it never matches authToken and
            // sync stops for a logged-out or switched user.
            if (tokenBefore != authToken) return

            val currentUuid = context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                .getString("account_profile_uuid", null)
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() }

            // An absent or unparseable stored UUID means no managed profile is known, so a new
            // import is attempted; forceUpdate skips the plan check.
            if (currentUuid == null) {
                if (!forceUpdate && !hasActivePlan(context, authToken)) return
                importSubscribeProfile(context, subscribeUrl)
                return
            }

            // Both a timeout and a null result count as the profile missing.
            val profileExists = withTimeoutOrNull(5_000) {
                queryExistingProfile(currentUuid)
            } != null

            // Stop if the stored token changed while waiting
            val tokenAfter = context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
                .getString("auth_data", null)
                ?.takeIf { it.isNotEmpty() }

            // The query above can take up to 5 s, so the token is checked again before any state
            // is changed.
            if (tokenAfter != authToken) return

            // The stale UUID is cleared first, so a failed import leaves no dangling reference.
            if (!profileExists) {
                context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit {
                    remove("account_profile_uuid")
                }
                if (!forceUpdate && !hasActivePlan(context, authToken)) return
                importSubscribeProfile(context, subscribeUrl)
                return
            }

            val profileName = context.getString(R.string.account_profile_name)
            withTimeoutOrNull(5_000) {
                dedupeManagedProfiles(profileName, currentUuid)
            }

            // A forced update refreshes the existing profile and reselects it instead of
            // re-importing.
            if (forceUpdate) {
                Log.i("AccountProfileHelper: force-updating subscription uuid=$currentUuid")
                withTimeoutOrNull(30_000) {
                    updateStoredProfile(currentUuid)
                }
                ensureActive(currentUuid)
                mainHandler.post { syncNotification(context) }
                return
            }

            val selected = withTimeoutOrNull(5_000) {
                queryActiveProfile()
            }

            // Recovery happens only when the active-profile query returns null or times out.
            if (selected != null) return

            Log.i("AccountProfileHelper: no active profile, recovering subscription uuid=$currentUuid")

            val recovered = commitWithRetry(currentUuid)

            if (recovered) {
                ensureActive(currentUuid)
            }
        } catch (e: Exception) {
            Log.w("AccountProfileHelper: sync failed (ignored): ${e.message}")
        }
    }

    private suspend fun importSubscribeProfile(context: Context, subscribeUrl: String) {
        if (importing) {
            Log.i("AccountProfileHelper: import already in progress, skipping")
            return
        }
        importing = true

        try {
            val profileName = context.getString(R.string.account_profile_name)

            // A timed-out cleanup is logged but does not stop the import, so duplicates may remain
            // until the dedupe step after commit.
            val cleaned = withTimeoutOrNull(5_000) {
                deleteProfilesNamedScope(profileName)
            }

            if (cleaned == null) {
                Log.w("AccountProfileHelper: stale-profile cleanup timed out")
            }

            context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit {
                remove("account_profile_uuid")
            }

            val newUuid = withProfile {
                createUrlProfile(profileName, subscribeUrl)
            }

            // The new UUID is saved before patching and committing, so a later sync can still find
            // and recover this profile if commit fails.
            context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit {
                putString("account_profile_uuid", newUuid.toString())
            }

            withProfile {
                patchSubscribeProfile(newUuid, profileName, subscribeUrl)
            }

            val committed = commitWithRetry(newUuid)

            if (committed) {
                ensureActive(newUuid)
                withTimeoutOrNull(5_000) {
                    dedupeManagedProfiles(profileName, newUuid)
                }
                Log.i("AccountProfileHelper: import successful + activated, uuid=$newUuid")
                mainHandler.post { syncNotification(context) }
            } else {
                Log.w("AccountProfileHelper: commit did not finish importing after retries, uuid=$newUuid")
            }
        } catch (e: Exception) {
            Log.w("AccountProfileHelper: import failed: ${e.message}")
        } finally {
            importing = false
        }
    }

    /**
     * Makes up to 10 attempts, needing both checks true; the waits are 2, 4, 6, 8 s and then
     * capped at 10 s, with none after the tenth attempt, about 70 s in all.
     */
    private suspend fun commitWithRetry(uuid: UUID): Boolean {
        repeat(10) { attempt ->
            val committed = withTimeoutOrNull(30_000) {
                committedProfile(uuid)
            } == true

            val imported = withTimeoutOrNull(5_000) {
                importedProfile(uuid)
            } == true

            if (committed && imported) return true

            Log.w("AccountProfileHelper: commit attempt ${attempt + 1}/10 failed (committed=$committed imported=$imported)")

            if (attempt < 9) {
                delay((2_000L * (attempt + 1)).coerceAtMost(10_000L))
            }
        }

        // After all attempts fail, one last check decides the result on its own.
        return withTimeoutOrNull(5_000) {
            profileImported(uuid)
        } == true
    }

    /**
     * Up to 5 rounds of select-then-verify, 2 s apart, with 4 waits at most; returns true as soon
     * as verification succeeds.
     */
    private suspend fun ensureActive(uuid: UUID): Boolean {
        repeat(5) {
            withTimeoutOrNull(5_000) {
                ensureActiveScope(uuid)
            }

            val selected = withTimeoutOrNull(5_000) {
                isProfileActiveScope(uuid)
            } == true

            if (selected) return true

            if (it < 4) {
                delay(2_000L)
            }
        }

        Log.w("AccountProfileHelper: failed to activate subscription uuid=$uuid after retries")
        return false
    }

    /** Tells the app that the account's profile changed. */
    private fun syncNotification(context: Context) {
        ShopState.notifyStateChanged()
    }

    /**
     * The stored UUID may be null and is passed on as it is.
     */
    suspend fun deleteAccountProfile(context: Context) {
        val uuidStr = context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE)
            .getString("account_profile_uuid", null)

        try {
            try {
                val result = withTimeoutOrNull(5_000) {
                    deleteAccountProfileScope(context, uuidStr)
                }

                if (result == null) {
                    Log.w("AccountProfileHelper: delete timed out")
                }

                // This is also logged after a timeout, since only thrown exceptions skip it.
                Log.i("AccountProfileHelper: account profile(s) deleted")
            } catch (e: Exception) {
                Log.w("AccountProfileHelper: delete failed (ignored): ${e.message}")
            }
        } finally {
            // The stored UUID is always removed, even when deletion fails or times out.
            context.getSharedPreferences("v2board_auth", Context.MODE_PRIVATE).edit {
                remove("account_profile_uuid")
            }
        }
    }
}
