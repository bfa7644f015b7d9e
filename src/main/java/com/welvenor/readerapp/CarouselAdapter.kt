/*
 * Shows carousel entries as full-width images in a RecyclerView whose item count has one extra
 * slot at each end, which lets a pager wrap from the last entry to the first. onBindViewHolder
 * turns each adapter position into an index into the list and loads that entry's second thumbnail
 * with Picasso. It also stores the entry on the holder. Tapping an image puts the entry, turned
 * into a series, into SeriesController.currentSeries and then starts SeriesViewActivity.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.Controllers.SeriesController
import com.welvenor.readerapp.models.Carousel
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class CarouselAdapter(private var carousels: List<Carousel>): RecyclerView.Adapter<CarouselAdapter.Pager2ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Pager2ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.carousel_item, parent, false)
        return Pager2ViewHolder(view)
    }

    /**
     * With an empty list the count is still 2, but binding leaves both views untouched.
     */
    override fun onBindViewHolder(holder: Pager2ViewHolder, position: Int) {
        if(carousels.isNotEmpty()) {
            // Item count has two extra slots, so positions are shifted back by one and wrapped around.
            var effectivePos: Int = (position-1 + carousels.size) % carousels.size
            Log.d("XXX", ".....$position, ${carousels.size}, $effectivePos")
            // Index 1 is read, so every carousel needs at least two thumbnails. NO_CACHE skips
            // Picasso's memory cache, so each bind fetches the image again. A target height of 0
            // lets Picasso keep the aspect ratio at 2160 px wide.
            Picasso.get().load(carousels[effectivePos].thumbnails[1])
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.placeholder_carousel)
                .error(R.drawable.imgnotfound)
                .resize(2160, 0)
                .into(holder.itemImage)
            // The click listener reads this field, so until the first bind a tap passes a null
            // series.
            holder.carousel = carousels[effectivePos]
            setAnimation(holder.itemImage)
        }
    }

    fun setAnimation(viewToAnimateIn: View) {
        viewToAnimateIn.startAnimation(AnimationUtils.loadAnimation(viewToAnimateIn.context, R.anim.fade_in))
    }

    /**
     * Two more than the list size, for the wrap-around slots decoded in onBindViewHolder.
     */
    override fun getItemCount(): Int = carousels.size+2

    companion object {
        // for passing data to next activity....
        val SERIES_ID = "SERIES_ID"
        val SERIES_DESCRIPTION = "SERIES_DESCRIPTION"
        val SOURCE = "SOURCE"
        val SERIES_TITLE = "SERIES_TITLE"
    }

    inner class Pager2ViewHolder(itemView: View, var carousel: Carousel? = null): RecyclerView.ViewHolder(itemView) {
        val itemImage: ImageView = itemView.findViewById(R.id.carousel_Image)

        init {
            // The series is handed over through the shared SeriesController field, not through an
            // intent extra, so it is assigned before startActivity.
            itemImage.setOnClickListener {
                println("clicked on item #$adapterPosition in carousel")
                val intent = Intent(itemView.context, SeriesViewActivity::class.java)
                intent.putExtra(SOURCE, "Search")
                SeriesController.currentSeries = carousel?.toSeries()
                itemView.context.startActivity(intent)
            }
        }
    }
}
