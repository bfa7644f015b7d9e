/*
 * Shows the terms text string in a plain TextView filling the screen, with the action bar hidden.
 */
package com.welvenor.readerapp

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class TOSActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(TextView(this).apply { setText(R.string.termsText) })
    }
}
