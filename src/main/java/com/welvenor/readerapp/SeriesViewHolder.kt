/*
 * Holds one series list row and decides, per comic, whether it offers reading or purchasing.
 * setInfo stores the comic and series title and attaches every click listener, and those listeners
 * read the stored values. A comic counts as readable when it is free, purchased, or listed in
 * ComicManager.cachedMyComics. Prices come from the hosting SeriesViewActivity's Google product
 * details, and purchases go through its billingFragment. Tapping the row opens ComicViewActivity,
 * while the read button opens ReaderActivity and finishes the series screen.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.ProductDetails
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.ComicManager
import com.welvenor.readerapp.models.Comic

class SeriesViewHolder(
    val view: View,
    val comicList: ArrayList<Comic>
) : RecyclerView.ViewHolder(view) {

    /**
     * Comic and series title from the most recent setInfo call; they change whenever the holder is
     * rebound, and the click handlers use the current values.
     */
    private var curComic: Comic? = null
    private var seriesTitle: String? = null

    // Sets info into series comic view cell.
    fun setInfo(comic: Comic, title: String, position: Int) {
        curComic = comic
        seriesTitle = title

        view.findViewById<TextView>(R.id.comicName).text = comic.title
        view.findViewById<TextView>(R.id.comicDate).text = comic.releaseDateFormatted

        // Check if Comic is Free
        if (comic.isFree) {
            view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.VISIBLE
            view.findViewById<ConstraintLayout>(R.id.seriesItemLayout).setBackgroundResource(R.color.seriesFreeComic)

            Log.i("SeriesAdapter", comic.title + " is free")
        } else {
            view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.INVISIBLE
            view.findViewById<ConstraintLayout>(R.id.seriesItemLayout).setBackgroundResource(0)
        }

        // Check if Comic is new
        if(comic.isNew) {
            view.findViewById<ImageView>(R.id.newLabelView).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.freeLabelView).visibility = View.INVISIBLE
            Log.i("SeriesAdapter", comic.title + " is new")
        } else {
            view.findViewById<ImageView>(R.id.newLabelView).visibility = View.INVISIBLE
        }

        Log.d("SeriesViewHolder", "Last Read on " + this.curComic?.lastRead)

        view.setOnClickListener { goToComicView() }

        // Linear scan by id over the cached owned list; a match makes the comic readable even when
        // it is neither free nor marked purchased.
        var isOwned = false

        for (cachedComic in ComicManager.cachedMyComics) {
            if (cachedComic.id == curComic!!.id) {
                isOwned = true
                break
            }
        }

        Log.d("SeriesAdapter", ComicManager.myComics.size.toString())

        if (curComic!!.isFree || curComic!!.isPurchased || isOwned) {
            // With downloads enabled, the dedicated read button and the download/remove button are
            // used and comicToBuyLayout is hidden. Otherwise the purchase button itself becomes
            // the read button and ownedComicLayout is hidden.
            if (MainActivity.enableDownloads) {
                val readButton = view.findViewById<Button>(R.id.seriesReadButton)
                val toBuyLayout = view.findViewById<ConstraintLayout>(R.id.comicToBuyLayout)

                setToRead(readButton, toBuyLayout, view.findViewById(R.id.downloadOrRemoveButton))
            }
            else {
                val purchaseButton = view.findViewById<Button>(R.id.purchaseComicButton)
                val linearLayout = view.findViewById<ConstraintLayout>(R.id.ownedComicLayout)

                setToRead(purchaseButton, linearLayout)
                Log.d("SeriesAdapter", "isOwned: " + curComic!!.id)
            }
        }
        else {
            val purchaseButton = view.findViewById<Button>(R.id.purchaseComicButton)
            val linearLayout = view.findViewById<ConstraintLayout>(R.id.ownedComicLayout)
            val comingSoonText = view.findViewById<TextView>(R.id.comingSoonText)

            setToPurchase(purchaseButton, linearLayout, comingSoonText, position, comic)
        }
    }

    // Settings for if comic is in an owned state.
    private fun setToRead(readButton: Button, viewToHide: View, downloadOrRemoveButton: Button? = null) {
        viewToHide.visibility = (View.GONE)
        readButton.visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.comingSoonText).visibility = View.GONE

        // Set Button text
        readButton.text = view.context.getText(R.string.readButton)

        // Add click listener
        readButton.setOnClickListener { readComic() }

        // Add click listener to Download/Remove button
        if (downloadOrRemoveButton != null) {
            // Label and action follow isDownloaded at bind time and stay as they are until the row
            // is bound again.
            if (curComic!!.isDownloaded) {
                downloadOrRemoveButton.text = view.context.getString(R.string.removedButton)
                downloadOrRemoveButton.setOnClickListener { removeDownloadedComic() }
            }
            else {
                downloadOrRemoveButton.text = view.context.getString(R.string.downloadButton)
                downloadOrRemoveButton.setOnClickListener { startDownload() }
            }
        }
    }

    // Settings for if comic is available for purchase
    private fun setToPurchase(purchaseButton: Button, viewToHide: View, comingSoon: View, item: Int, comic: Comic) {
        Log.i("SeriesAdapter", "Setting up purchase button")
        // Relies on the row's view having a SeriesViewActivity context; any other context makes
        // this cast throw a ClassCastException.
        val seriesActivity: SeriesViewActivity = view.context as SeriesViewActivity

        // Prepare variable to hold current product
        var thisProduct: ProductDetails? = null

        // With an empty product list the lookup is skipped, thisProduct stays null and the row
        // falls into the "N/A" branch.
        if (seriesActivity.googleProductDetails.isNotEmpty()) {
            // If we're using Google, find our current product
            thisProduct = seriesActivity.googleProductDetails.find { product -> product.productId == comic.androidSKU }

            if (thisProduct != null) {
                Log.i(
                    "SeriesAdapter", "thisProduct is: " +
                            thisProduct.productId + " : " +
                            thisProduct.name + " : " +
                            (thisProduct.oneTimePurchaseOfferDetails?.formattedPrice ?: "No Price Found")
                )
            }
        }
        // Set Button text
        if (thisProduct != null) {
            purchaseButton.text = thisProduct.oneTimePurchaseOfferDetails?.formattedPrice.toString()
            purchaseButton.visibility = View.VISIBLE
            comingSoon.visibility = View.GONE
        } else {
            // Set Button text to N/A if product can't be found.
            purchaseButton.text = "N/A"

            // Check against Comic.isFree, if True don't hide, if False hide
            if (!comic.isFree) {
                purchaseButton.visibility = View.INVISIBLE
                comingSoon.visibility = View.VISIBLE
            }
        }

        viewToHide.visibility = View.GONE

        // Add click listener to buy the book
        purchaseButton.setOnClickListener{ purchaseComic(item, comic) }
    }

    // TODO: Handle download operations.
    private fun startDownload() {
        AlertGen.toDo(view.context, "Implement Start Download.")
    }

    // TODO: Handle remove service operations.
    private fun removeDownloadedComic() {
        AlertGen.toDo(view.context, "Implement remove downloaded comic.")
    }

    // Transitions to ComicView Activity
    private fun goToComicView() {
        Log.d("SeriesAdapter", "got to Series " + curComic?.title)
        // Set before startActivity so the selection is already in place when ComicViewActivity
        // launches.
        ComicManager.selectedComic = curComic

        val intent = Intent(view.context, ComicViewActivity::class.java)
        intent.putExtra(SERIES_TITLE, seriesTitle)
        intent.putExtra(SOURCE, "Series")

        val seriesActivity: SeriesViewActivity = view.context as SeriesViewActivity
        // Records SOURCE, whose value is "Series", as the series activity's back-navigation
        // target.
        seriesActivity.goBackTarget = SOURCE

        view.context.startActivity(intent)
    }

    // Starts the billing purchase flow if the comic's SKU is known
    private fun purchaseComic(item: Int, comic: Comic) {
        val seriesActivity: SeriesViewActivity = view.context as SeriesViewActivity

        // Only SKUs present in the activity's idList, compared as strings, start a billing flow;
        // any other tap does nothing.
        if (seriesActivity.idList.contains(comic.androidSKU.toString())) {
            seriesActivity.billingFragment.makePurchase(seriesActivity, comic.androidSKU.toString())
        }
    }

    // Initializes Reader Activity
    fun readComic() {
        // Does nothing until setInfo has stored a comic.
        if (curComic != null) {
            val seriesActivity: SeriesViewActivity = view.context as SeriesViewActivity
            val comic: String = curComic!!.id.toString()

            val intent = Intent(view.context, ReaderActivity::class.java)
            intent.putExtra(ComicViewActivity.COMIC_ID, comic)
            intent.putExtra(ComicViewHolder.SERIES_ID, curComic!!.seriesId.toString())
            view.context.startActivity(intent)

            // Finishing removes the series screen from the back stack once the reader has been
            // launched.
            seriesActivity.finish()
        }
    }

    /**
     * Extra keys and tags; SOURCE serves both as an intent extra key and as the goBackTarget
     * value.
     */
    companion object {
        val COMIC_ID = "COMIC_ID"
        val SERIES_TITLE = "SERIES_TITLE"
        val COMIC_TITLE = "COMIC_TITLE"
        val COMIC_DESCRIPTION = "COMIC_DESCRIPTION"

        val THUMB_SMALL = "THUMB SMALL"
        val THUMB_LARGE = "THUMB LARGE"
        val SOURCE = "Series"
        val PAGECOUNT = "PAGECOUNT"
        val CREATORS = "CREATORS"
        val PUBLISHER = "PUBLISHER"
    }
}
