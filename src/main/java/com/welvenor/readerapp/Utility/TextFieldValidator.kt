/*
 * Validates text fields as the user types and enables or disables other views based on the
 * outcome. Each add*Field call wraps an EditText in a Validator that reruns its check after every
 * text change. The Validator writes the failure reason, or null, to the paired TextView and then
 * recomputes whether every registered field is valid. Views registered through
 * addViewToDisableIfInvalid are enabled only while all validators hold a valid Result. Untouched
 * fields count as valid until forceValidate runs every check against the current text.
 */
package com.welvenor.readerapp.Utility

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.welvenor.readerapp.Utility.EditTextExtensions.afterTextChanged

class TextFieldValidator(val context: Context) {

    companion object {
        /**
         * Keys are looked up with the lowercased domain, so they must be lowercase. A hit returns
         * a suggestion instead of accepting the address.
         */
        val MISTYPES: HashMap<String, String> = hashMapOf(
                "gail.com" to "gmail.com",
                "gaiml.com" to "gmail.com",
                "gamil.com" to "gmail.com",
                "gemail.com" to "gmail.com",
                "gimail.com" to "gmail.com",
                "gmaii.com" to "gmail.com",
                "gmail.cm" to "gmail.com",
                "gmail.co" to "gmail.com",
                "gmain.com" to "gmail.com",
                "gmali.com" to "gmail.com",
                "gmail.con" to "gmail.com",
                "gmall.com" to "gmail.com",
                "gmails.com" to "gmail.com",
                "hautmail.com" to "hotmail.com",
                "htmail.com" to "hotmail.com",
                "hmail.com" to "hotmail.com",
                "homail.com" to "hotmail.com",
                "hotail.com" to "hotmail.com",
                "hothmail.com" to "hotmail.com",
                "hotmai.com" to "hotmail.com",
                "hotmal.com" to "hotmail.com",
                "hotmeal.com" to "hotmail.com",
                "hotmile.com" to "hotmail.com",
                "iclod.com" to "icloud.com",
                "icloudl.com" to "icloud.com",
                "icould.com" to "icloud.com",
                "yaho.com" to "yahoo.com",
                "yhaoo.com" to "yahoo.com")

        val EMAIL_REGEX: String = "[^@]+\\@[^@]+\\.[^@]+"

        fun validateEmail(email: String): Result {
            val regex = Regex(EMAIL_REGEX)
            if (email.matches(regex)) {
                // The regex admits only one '@', so the split always yields two tokens and both
                // indexes are in range.
                val tokens = email.split("@")
                val part1local = tokens[0].lowercase()
                val part2domain = tokens[1].lowercase()

                if (MISTYPES.containsKey(part2domain)) {
                    return Result("Do you mean $part1local@${MISTYPES[part2domain]}?")
                }

                // Perform additional validation steps here. example one below
                val minCharsForPart1 = minPrefixLengthFor(part2domain)

                if (part1local.length < minCharsForPart1) {
                    return Result("Part before '@' must be atleast $minCharsForPart1 characters long for @domain emails")
                }

                // Accept
                return Result(null)
            }

            // you may enrich UX by appending any recommendation.
            return Result("Not a valid email")
        }

        private fun minPrefixLengthFor(domain: String): Int {
            when(domain) {
                "hotmail.com" -> return 4
                "gmail.com" -> return 6
                "yahoo.com" -> return 4
                "qq.com" -> return 4
                "outlook.com" -> return 4
                "icloud.com" -> return 4
                else -> return 0
            }
        }

        /**
         * Implement your password checks here.
         */
        fun validatePassword(password: String): Result {
            // Only empty input is rejected, so a password made only of spaces passes.
            if (password.length == 0)
                return Result("Please enter a password")
            return Result(null)
        }
    }

    private val validators: MutableList<Validator> = mutableListOf()

    fun addEmailField(emailField: EditText, errorView: TextView) {
        // The lambda runs with the Validator as its receiver, so result is that Validator's field
        // and must be set before updateViewsEnabled reads it.
        validators.add(Validator(emailField, errorView) {
            result = validateEmail(it)
            errorView.text = result.invalidReason
            updateViewsEnabled()
        })
    }

    fun addPasswordField(passwordField: EditText, errorView: TextView) {
        validators.add(Validator(passwordField, errorView) {
            result = validatePassword(it)
            errorView.text = result.invalidReason
            updateViewsEnabled()
        })
    }

    // Field cannot be the match string. you may enrich with cannot be less than 10 characters. etc
    fun addCannotBeField(field: EditText, errorView: TextView, match: String?, msgOnMatch: String) {
        validators.add(Validator(field, errorView) {
            // The comparison is exact and case-sensitive. A null match never equals the input, so
            // the field then stays valid.
            result = Result(if (it == match) msgOnMatch else null)
            errorView.text = result.invalidReason
            updateViewsEnabled()
        })
    }

    private val viewsToDisable: MutableList<View> = mutableListOf()

    /**
     * A view added here keeps its current enabled state until the next text change or
     * forceValidate call.
     */
    fun addViewToDisableIfInvalid(button: View) {
        viewsToDisable.add(button)
    }

    internal fun updateViewsEnabled() {
        // With no validators registered, all() returns true and every view is enabled.
        val allValid = validators.all { it.result.isValid }
        for (v in viewsToDisable)
            v.isEnabled = allValid
    }

    fun forceValidate() {
        for (v in validators) {
            v.forceValidate()
        }
    }

    private class Validator(val field: EditText, val errorView: View, val afterChanged: Validator.(input: String) -> Unit) {
        /**
         * The default Result has a null reason, so it counts as valid before the first text
         * change.
         */
        var result: Result = Result()
        fun forceValidate() {
            afterChanged(field.text.toString())
        }

        init {
            // Registered at construction, so every edit to the field reruns the check without
            // further calls.
            field.afterTextChanged {
                afterChanged(it)
            }
        }
    }

    class Result(val invalidReason: String? = null) {
        /**
         * Computed once at construction. Since invalidReason cannot change, the flag stays
         * consistent with it.
         */
        val isValid: Boolean = invalidReason==null
    }
}
