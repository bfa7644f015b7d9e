/*
 * Binds each comic of a bundle to a grid cell, showing its thumbnail, title and book type. It also
 * hands the comic to its holder so that a tap can open it.
 */
package com.welvenor.readerapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvenor.readerapp.models.Comic
import com.squareup.picasso.Picasso

class BundleItemAdapter(val comics : List<Comic>): RecyclerView.Adapter<BundleItemHolder>()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BundleItemHolder {
        val cellLayout = LayoutInflater.from(parent.context).inflate(R.layout.bundlecomic_list_item, parent, false)
        return BundleItemHolder(cellLayout)
    }

    override fun getItemCount(): Int {
        return comics.size
    }

    override fun onBindViewHolder(holder: BundleItemHolder, position: Int) {
        val comic = comics.get(position)
        // Loads the second thumbnail, resized to fit the view, with a bundle placeholder shown
        // until it arrives; each comic needs at least two thumbnails.
        Picasso.get().load(comic.thumbnails[1].url).fit().placeholder(R.drawable.placeholder_bundle).into(holder.view.findViewById<ImageView>(R.id.bundleComicThumb))
        holder.view.findViewById<TextView>(R.id.bundleComicTitle).setText(comic.title)
        holder.view.findViewById<TextView>(R.id.bundleBookType).setText(comic.bookType)
        // The holder keeps the bound comic, so its click handler opens the comic currently shown,
        // even after the view is recycled.
        holder.result = comic

        setAnimation(holder.view.findViewById<ImageView>(R.id.bundleComicThumb))
        setAnimation(holder.view.findViewById<TextView>(R.id.bundleComicTitle))
    }

    /**
     * Runs on every bind, so recycled cells fade in again each time they scroll into view.
     */
    fun setAnimation(view: View) {
        view.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.fade_in))
    }

}
