/*
 * Extension helpers for EditText fields: one reacts to losing focus, the other to each finished
 * text change.
 */
package com.welvenor.readerapp.Utility.EditTextExtensions

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Hides the soft keyboard when the field loses focus.
 */
fun EditText.initKeyboardHiding(activity: Activity) {
    setOnFocusChangeListener { view, hasFocus ->
        if (!hasFocus) {
            // The input method service is looked up through the activity, and the keyboard is
            // hidden for the window of the field that lost focus.
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}

/**
 * Each call adds one more listener, and none is removed here. The callback gets the whole current
 * text after every change; typing "ab" calls it with "a", then "ab".
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged(editable.toString())
        }
    })
}
