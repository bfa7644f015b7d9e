/*
 * Holds one bundle card and opens BundleActivity on tap. The chosen bundle goes into the shared
 * StoreController.selectedBundle before the launch, not into an intent extra. The bundle is null
 * until the adapter binds the holder.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.Controllers.StoreController
import com.welvenor.readerapp.models.ComicBundle

class ComicBundleHolder(val view: View, var bundle: ComicBundle? = null): RecyclerView.ViewHolder(view) {
    companion object {
        val SOURCE = "SOURCE"
        val THUMB_LARGE = "THUMB LARGE"
    }

    init {
        view.setOnClickListener {
            Log.i("ComicBundleAdapter", "Clicked on bundle: ${bundle?.title}")
            StoreController.selectedBundle = bundle
            val intent = Intent(view.context, BundleActivity::class.java)
            view.context.startActivity(intent)
        }
    }
}
