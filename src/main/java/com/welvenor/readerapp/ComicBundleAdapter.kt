/*
 * Shows comic bundles as titled thumbnail cards. When MainActivity.scrollInfiniteLoop is on, the
 * list is presented twice in a row for a looping scroll. Each bind maps the position back onto the
 * list, loads the bundle's second thumbnail without the memory cache, fades the title and image
 * in, and records the bundle on the holder for its click handler.
 */
package com.welvenor.readerapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.models.ComicBundle
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class ComicBundleAdapter(val bundles: List<ComicBundle>): RecyclerView.Adapter<ComicBundleHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComicBundleHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.bundle_item, parent, false)
        return ComicBundleHolder(view)
    }

    override fun getItemCount(): Int {
        if (MainActivity.scrollInfiniteLoop) {
            // With 4 bundles this gives 8 items. With no bundles it gives 0, so onBindViewHolder
            // is never called and its modulo never divides by zero.
            return bundles.size*2
        }
        return bundles.size
    }

    override fun onBindViewHolder(holder: ComicBundleHolder, position: Int) {
        // Folds the doubled range back onto the list: with 4 bundles, position 5 binds bundle 1.
        val bundle = bundles[position%bundles.size]

        holder.view.findViewById<TextView>(R.id.bundleTitle).text = bundle.title
        // Index 1 is read, so each bundle needs at least two thumbnails.
        Picasso.get().load(bundle.thumbnails[1].url)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .placeholder(R.drawable.placeholder_bundle)
            .fit()
            .into(holder.view.findViewById<ImageView>(R.id.bundle_Image))
        holder.bundle = bundle
        // The fade restarts on every bind, including when a recycled card is rebound during a
        // scroll.
        setAnimation(holder.view.findViewById<TextView>(R.id.bundleTitle))
        setAnimation(holder.view.findViewById<ImageView>(R.id.bundle_Image))
    }

    fun setAnimation(viewToAnimateIn: View) {
        viewToAnimateIn.startAnimation(AnimationUtils.loadAnimation(viewToAnimateIn.context, R.anim.fade_in))
    }

}
