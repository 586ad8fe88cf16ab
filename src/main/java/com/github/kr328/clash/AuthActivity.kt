package com.github.kr328.clash

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.design.databinding.DesignAuthBinding
import com.github.kr328.clash.util.AccountProfileHelper
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.Updater
import com.github.kr328.clash.util.V2BoardApi
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log in, register with an e-mail code, or go on without an account. Returns RESULT_OK once an
 * account is stored in prefs `v2board_auth`; close and guest return RESULT_CANCELED.
 */
class AuthActivity : AppCompatActivity() {

    private lateinit var binding: DesignAuthBinding
    private var countdownJob: Job? = null
    private var currentToast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DesignAuthBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)

        binding.btnTabLogin.setOnClickListener { showTab(register = false) }
        binding.btnTabRegister.setOnClickListener { showTab(register = true) }
        binding.btnClose.setOnClickListener { leaveWithoutAccount() }
        binding.btnAnonymous.setOnClickListener { leaveWithoutAccount() }
        binding.btnForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnSendCode.setOnClickListener { doSendCode() }
        binding.btnRegister.setOnClickListener { doRegister() }
        showTab(register = false)
    }

    private fun showTab(register: Boolean) {
        val on = getColor(R.color.color_primary)
        binding.btnTabLogin.setTextColor(if (register) Color.GRAY else on)
        binding.btnTabRegister.setTextColor(if (register) on else Color.GRAY)
        binding.formLogin.visibility = if (register) View.GONE else View.VISIBLE
        binding.formRegister.visibility = if (register) View.VISIBLE else View.GONE
        binding.textTitle.text = getString(if (register) R.string.auth_tab_register else R.string.auth_tab_login)
    }

    private fun leaveWithoutAccount() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun doLogin() {
        val email = binding.editLoginEmail.text?.toString()?.trim() ?: ""
        val pass = binding.editLoginPassword.text?.toString() ?: ""
        if (email.isEmpty()) { binding.editLoginEmail.error = getString(R.string.auth_error_email_empty); return }
        if (pass.isEmpty()) { showToast(getString(R.string.auth_error_password_empty)); return }
        submit(binding.btnLogin, "登录") { Updater.login(email, pass) }
    }

    private fun doRegister() {
        val email = binding.editRegEmail.text?.toString()?.trim() ?: ""
        val code = binding.editRegCode.text?.toString()?.trim() ?: ""
        val pass = binding.editRegPassword.text?.toString() ?: ""
        val confirm = binding.editRegPasswordConfirm.text?.toString() ?: ""
        if (email.isEmpty()) { binding.editRegEmail.error = getString(R.string.auth_error_email_empty); return }
        if (pass.isEmpty()) { showToast(getString(R.string.auth_error_password_empty)); return }
        if (pass != confirm) { showToast(getString(R.string.auth_error_password_mismatch)); return }
        submit(binding.btnRegister, "注册") { Updater.register(email, pass, code) }
    }

    /** Runs the login or register call; on success stores the account and returns RESULT_OK. */
    private fun submit(button: View, action: String, call: () -> V2BoardApi.AuthResult) {
        button.isEnabled = false
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { call() }
                getSharedPreferences("v2board_auth", MODE_PRIVATE).edit {
                    putString("auth_data", result.authData)
                    putString("email", result.email)
                    // The field holds the subscribe token the server sent.
                    putString("subscribe_token", result.subscribeUrl)
                }
                Analytics.setUser(result.email)
                Analytics.event("账号", action, null)
                AccountProfileHelper.scheduleSync(applicationContext, result.authData, false)
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                button.isEnabled = true
                showToast(localizeServerError(this@AuthActivity, e.message ?: "Error"))
            }
        }
    }

    private fun doSendCode() {
        val email = binding.editRegEmail.text?.toString()?.trim() ?: ""
        if (email.isEmpty()) { binding.editRegEmail.error = getString(R.string.auth_error_email_empty); return }
        binding.btnSendCode.isEnabled = false
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { Updater.sendEmailVerify(email) }
                showToast(getString(R.string.forgot_code_sent))
                // 60 s countdown, as on the forgot-password screen.
                countdownJob?.cancel()
                countdownJob = lifecycleScope.launch {
                    for (remaining in 60 downTo 1) {
                        binding.btnSendCode.text = getString(R.string.auth_code_countdown, remaining)
                        delay(1000)
                    }
                    binding.btnSendCode.isEnabled = true
                    binding.btnSendCode.text = getString(R.string.forgot_send_code)
                }
            } catch (e: Exception) {
                binding.btnSendCode.isEnabled = true
                showToast(localizeServerError(this@AuthActivity, e.message ?: "Error"))
            }
        }
    }

    private fun showToast(message: String) {
        currentToast?.cancel()
        currentToast = Toast.makeText(this, message, Toast.LENGTH_LONG).also { it.show() }
    }
}
