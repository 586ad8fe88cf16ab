/*
 * Runs a dialog-styled password reset in three views: an email step that requests a verification
 * code, a reset step that submits the code and new password, and a success step. Both Updater
 * calls run on the IO dispatcher inside lifecycleScope, and their results return to the main
 * thread to switch views and toggle inputs. The address that last received a code is kept in
 * sentEmail and reused by the reset call. One countdown job and one toast are held in fields, so
 * each new one cancels the one before.
 */
package com.github.kr328.clash

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.design.databinding.DesignForgotPasswordBinding
import com.github.kr328.clash.util.Analytics
import com.github.kr328.clash.util.Updater
import com.github.metacubex.clash.alpha.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var binding: DesignForgotPasswordBinding
    /**
     * Ticker that relabels and disables both send buttons for 60 seconds after a successful send;
     * it is cancelled before a new countdown starts and when the success step is shown.
     */
    private var countdownJob: Job? = null
    /**
     * Set only after sendEmailVerify succeeds, so a failed resend keeps the earlier address.
     */
    private var sentEmail = ""
    private var currentToast: Toast? = null

    /**
     * Maps server error text to localized strings by case-insensitive substring tests, and the
     * first matching branch wins. For example, "Invalid code" contains "code" and "invalid", so it
     * reaches the fourth branch. Text that matches no branch is returned unchanged.
     */
    private fun localizeError(s: String): String {
        val l = s.lowercase()
        return when {
            l.contains("given data was invalid") || l.contains("validation") -> getString(R.string.v2b_err_invalid_data)
            l.contains("credentials do not match") || l.contains("incorrect email or password") -> getString(R.string.v2b_err_credentials)
            l.contains("email") && (l.contains("not found") || l.contains("not exist") || l.contains("no user")) -> getString(R.string.v2b_err_email_not_found)
            l.contains("code") && (l.contains("invalid") || l.contains("expired") || l.contains("incorrect")) -> getString(R.string.forgot_error_code_invalid)
            l.contains("must be a valid email") -> getString(R.string.v2b_err_email_invalid)
            // Broad match: any message that mentions "password" along with "8", "characters" or
            // "least" becomes the short-password string.
            l.contains("password") && (l.contains("8") || l.contains("characters") || l.contains("least")) -> getString(R.string.v2b_err_password_short)
            else -> s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The dark theme is set before super.onCreate so that it is in place when the window and
        // views are created.
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) setTheme(R.style.AuthDialogDark)
        super.onCreate(savedInstanceState)
        binding = DesignForgotPasswordBinding
            .inflate(layoutInflater, null, false)
        setContentView(binding.root)

        // Set dialog width
        val maxW = (340 * resources.displayMetrics.density).toInt()
        // Width is the screen width minus 40dp, capped at 340dp. At density 3 on a 1080px screen
        // that is min(1080 - 120, 1020) = 960px.
        window?.setLayout(
            minOf(resources.displayMetrics.widthPixels - (40 * resources.displayMetrics.density).toInt(), maxW),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setFinishOnTouchOutside(true)

        // Close X button
        binding.btnClose.setOnClickListener { finish() }

        // Step 1: send code
        binding.btnSendCode.setOnClickListener { doSendCode(resend = false) }
        binding.btnResendCode.setOnClickListener { doSendCode(resend = true) }

        // Step 2: reset password
        binding.btnReset.setOnClickListener {
            // The code is trimmed, but the passwords are not, so spaces count toward the password
            // and the match check.
            val code = binding.editVerifyCode.text?.toString()?.trim() ?: ""
            val pass = binding.editNewPassword.text?.toString() ?: ""
            val confirm = binding.editConfirmPassword.text?.toString() ?: ""
            if (code.isEmpty()) { binding.editVerifyCode.error = getString(R.string.forgot_error_code_empty); return@setOnClickListener }
            if (pass.isEmpty()) { showToast(getString(R.string.auth_error_password_empty), isLong = true); return@setOnClickListener }
            if (pass != confirm) { showToast(getString(R.string.auth_error_password_mismatch), isLong = true); return@setOnClickListener }
            // Locks the step-2 inputs, including resend, while the reset request is in flight.
            setStep2Enabled(false)
            val imm = ContextCompat.getSystemService(this, InputMethodManager::class.java)
            imm?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { Updater.resetPassword(sentEmail, code, pass) }
                    Analytics.event("账号", "重置密码", null)
                    // Show success state
                    showSuccessState()
                } catch (e: Exception) {
                    // Re-enabling here also enables resend. If the countdown is still running, its
                    // next tick disables it again.
                    setStep2Enabled(true)
                    showToast(localizeError(e.message ?: "Error"), isLong = true)
                }
            }
        }

        // Step 3: back to login
        binding.btnBackLogin.setOnClickListener { finish() }
    }

    /** Hides the input steps and shows the success step */
    private fun showSuccessState() {
        // Stops the countdown so it no longer rewrites buttons on the hidden steps.
        countdownJob?.cancel()
        binding.stepEmail.visibility = View.GONE
        binding.stepReset.visibility = View.GONE
        binding.stepSuccess.visibility = View.VISIBLE
        // Update title
        binding.textTitle.text = getString(R.string.forgot_title)
    }

    private fun doSendCode(resend: Boolean) {
        val email = binding.editForgotEmail.text?.toString()?.trim() ?: ""
        if (email.isEmpty()) { binding.editForgotEmail.error = getString(R.string.auth_error_email_empty); return }
        // The email field and both send buttons stay locked during the request. On success only
        // the email field is unlocked, because the countdown keeps the buttons locked.
        binding.editForgotEmail.isEnabled = false
        binding.btnSendCode.isEnabled = false
        binding.btnResendCode.isEnabled = false
        showToast(getString(R.string.forgot_sending_code), isLong = false)
        val imm = ContextCompat.getSystemService(this, InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { Updater.sendEmailVerify(email) }
                sentEmail = email
                Analytics.event("账号", "发送验证码", null)
                showToast(getString(R.string.forgot_code_sent), isLong = true)
                // The first send reveals step 2. A resend is triggered from step 2, which is
                // already visible.
                if (!resend) binding.stepReset.visibility = View.VISIBLE
                binding.editForgotEmail.isEnabled = true
                // Start 60s countdown
                countdownJob?.cancel()
                // Counts 60 down to 1 with a one-second delay per tick, then restores the original
                // button labels. Buttons are disabled again on every tick in case
                // setStep2Enabled(true) enabled resend in between. Because the job runs in
                // lifecycleScope, it ends when the activity is destroyed.
                countdownJob = lifecycleScope.launch {
                    for (remaining in 60 downTo 1) {
                        val label = getString(R.string.auth_code_countdown, remaining)
                        binding.btnSendCode.isEnabled = false
                        binding.btnResendCode.isEnabled = false
                        binding.btnSendCode.text = label
                        binding.btnResendCode.text = label
                        delay(1000)
                    }
                    binding.btnSendCode.isEnabled = true
                    binding.btnResendCode.isEnabled = true
                    binding.btnSendCode.text = getString(R.string.forgot_send_code)
                    binding.btnResendCode.text = getString(R.string.forgot_resend_code)
                }
            } catch (e: Exception) {
                // On failure all send controls are unlocked so the user can retry, and sentEmail
                // is left unchanged.
                showToast(localizeError(e.message ?: "Error"), isLong = true)
                binding.editForgotEmail.isEnabled = true
                binding.btnSendCode.isEnabled = true
                binding.btnResendCode.isEnabled = true
            }
        }
    }

    /**
     * Toggles every step-2 control together, including the resend button that lives in that step.
     */
    private fun setStep2Enabled(enabled: Boolean) {
        binding.editVerifyCode.isEnabled = enabled
        binding.editNewPassword.isEnabled = enabled
        binding.editConfirmPassword.isEnabled = enabled
        binding.btnReset.isEnabled = enabled
        binding.btnResendCode.isEnabled = enabled
    }

    private fun showToast(message: String, isLong: Boolean) {
        // Cancels the previous toast so a new message replaces it instead of queuing behind it.
        currentToast?.cancel()
        val duration = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        val t = Toast.makeText(this, message, duration)
        t.show()
        currentToast = t
    }

}
