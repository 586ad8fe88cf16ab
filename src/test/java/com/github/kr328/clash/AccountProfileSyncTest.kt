/*
 * Logs accounts in on the test server, stores the session in the v2board_auth prefs as the app
 * does, runs scheduleSync and then inspects the profile manager and its files. The cases cover a
 * plan account's import, repeated and forced syncs, a stale session, an account without a plan,
 * re-import after deletion and removal through deleteAccountProfile.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.stub.StandInServer
import com.github.kr328.clash.util.AccountProfileHelper
import com.github.kr328.clash.util.DomainResolver
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.scheduleSync
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The account's subscription synced into the app's profile manager, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountProfileSyncTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val manager get() = app.profileManager
    private val auth = app.getSharedPreferences("v2board_auth", 0)
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer.start()
        // With no cached race winner, buildSubscribeUrl falls back to the first api_hosts entry,
        // so the expected source does not depend on an earlier test.
        DomainResolver.cached = null
    }

    @After
    fun stop() = server.stop()

    private fun login(email: String, password: String): String {
        val r = Updater.login(email, password)
        // The session is stored where the app reads it: authData as auth_data and subscribeUrl as
        // subscribe_token.
        auth.edit().putString("auth_data", r.authData).putString("subscribe_token", r.subscribeUrl).commit()
        return r.authData
    }

    private fun sync(token: String, force: Boolean = false) = runBlocking { scheduleSync(app, token, force) }

    private fun profiles() = runBlocking { manager.queryAll() }

    @Test
    fun planAccountImportsOneActiveProfile() {
        val token = login("alice@example.com", "alice1234")
        sync(token)
        val p = profiles().single()
        val name = app.getString(R.string.account_profile_name)
        // The expected source is rebuilt from the stored subscribe_token through
        // buildSubscribeUrl, and 3_600_000 ms is a one-hour update interval.
        assertEquals(Profile(p.uuid, name, Profile.Type.Url, DomainResolver.buildSubscribeUrl(auth.getString("subscribe_token", "")!!),
            3_600_000, imported = true, active = true), p)
        val file = manager.fileOf(p.uuid)
        assertTrue(file.readText().startsWith("# Stand-in subscription for alice@example.com"))

        // Second sync: the duplicate goes, nothing is downloaded again.
        runBlocking { manager.create(Profile.Type.Url, name, p.source) }
        // If sync downloaded again, this marker text would be replaced.
        file.writeText("kept")
        sync(token)
        assertEquals(listOf(p), profiles())
        assertEquals("kept", file.readText())
    }

    @Test
    fun staleTokenOrNoPlanImportsNothing() {
        val alice = login("alice@example.com", "alice1234")
        // The stored session no longer matches the token passed to sync, which must then import
        // nothing.
        auth.edit().putString("auth_data", "changed").commit()
        sync(alice)
        assertTrue(profiles().isEmpty())

        sync(login("bob@example.com", "bob12345"))
        assertTrue(profiles().isEmpty())
        // The default of true makes this pass only if sync wrote has_plan as false for the account
        // without a plan.
        assertFalse(app.getSharedPreferences("shop_state", 0).getBoolean("has_plan", true))
    }

    @Test
    fun forcedUpdateReimportAndLogout() {
        val token = login("alice@example.com", "alice1234")
        sync(token)
        val p = profiles().single()
        // Overwriting the file shows that force makes sync download again even though the profile
        // already exists.
        manager.fileOf(p.uuid).writeText("stale")
        sync(token, force = true)
        assertTrue(manager.fileOf(p.uuid).readText().startsWith("# Stand-in subscription"))

        // A profile deleted from the manager is imported again.
        runBlocking { manager.delete(p.uuid) }
        sync(token)
        val q = profiles().single()
        assertNotEquals(p.uuid, q.uuid)
        assertTrue(q.imported && q.active)

        // Logout is checked in three places: the manager's list, the profile's file and the stored
        // account_profile_uuid key.
        runBlocking { AccountProfileHelper.deleteAccountProfile(app) }
        assertTrue(profiles().isEmpty())
        assertFalse(manager.fileOf(q.uuid).exists())
        assertNull(auth.getString("account_profile_uuid", null))
    }
}
