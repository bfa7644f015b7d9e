package com.welvenor.readerapp.Fragments

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.ProductDetails
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.welvenor.readerapp.ComicViewActivity
import com.welvenor.readerapp.MainActivity
import com.welvenor.readerapp.R
import com.welvenor.readerapp.Utility.AlertGen
import com.welvenor.readerapp.Utility.LoginManager
import com.welvenor.readerapp.models.Comic
import com.welvenor.readerapp.models.Series
import com.welvenor.readerapp.models.Thumbnail
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class ComicViewPageFragment() : Fragment(){
    // The comics and series are kept in the arguments, for the fragment that the system recreates
    constructor(comic: Comic, series: Series, nextComic: Comic?, prevComic: Comic?) : this() {
        // Gson writes a null comic as the text "null", which fromJson reads back as null. So a
        // missing neighbour survives the round trip through the arguments.
        arguments = bundleOf("comic" to Gson().toJson(comic), "series" to Gson().toJson(series),
            "nextComic" to Gson().toJson(nextComic), "prevComic" to Gson().toJson(prevComic))
    }
    /**
     * Parsed once, on first access. requireArguments throws if the fragment was created without
     * the four-argument constructor.
     */
    val comic: Comic by lazy { Gson().fromJson(requireArguments().getString("comic"), Comic::class.java) }
    val series: Series by lazy { Gson().fromJson(requireArguments().getString("series"), Series::class.java) }
    /**
     * Holds null when the stored text is "null", meaning this is the last comic and no next one
     * exists.
     */
    val nextComic: Comic? by lazy { Gson().fromJson(requireArguments().getString("nextComic"), Comic::class.java) }
    val prevComic: Comic? by lazy { Gson().fromJson(requireArguments().getString("prevComic"), Comic::class.java) }

    /**
     * Toggled by the read-more button. It is not saved, so it resets to collapsed when the
     * fragment is recreated.
     */
    var descriptionExpanded = false
    /**
     * Stays null until getProductDetails finds a product whose id equals the comic's androidSKU.
     */
    var productSkuDetails: ProductDetails? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_comicview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Add description.
        requireView().findViewById<TextView>(R.id.comicDescription).text = comic.description
        requireView().findViewById<TextView>(R.id.comicDescription).ellipsize = TextUtils.TruncateAt.END

        //Add listener to tabbed sections.
        requireView().findViewById<TabLayout>(R.id.comicViewTab).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 shows the description and read-more button; position 1 shows the
                // creators.
                when(requireView().findViewById<TabLayout>(R.id.comicViewTab).selectedTabPosition){
                    0->{
                        requireView().findViewById<TextView>(R.id.comicDescription).visibility = View.VISIBLE
                        requireView().findViewById<FrameLayout>(R.id.creatorsFrameLayout).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.comicDescriptionReadMoreButton).visibility = View.VISIBLE
                    }
                    1->{
                        requireView().findViewById<TextView>(R.id.comicDescription).visibility = View.GONE
                        requireView().findViewById<FrameLayout>(R.id.creatorsFrameLayout).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.comicDescriptionReadMoreButton).visibility = View.GONE
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }


            override fun onTabReselected(tab: TabLayout.Tab) {

            }


        })

        //Add rest of info.
        requireView().findViewById<TextView>(R.id.seriesTitleComicView).text = series.title
        requireView().findViewById<TextView>(R.id.comicNameComicView).text = comic.title
        requireView().findViewById<TextView>(R.id.comicReleaseDateView).text = comic.releaseDateFormatted
        requireView().findViewById<TextView>(R.id.comicPagesCountView).text = comic.pageCount.toString()
        setGenresAndPublisher()

        //Add smallest thumb to thumb View
        val smallUrl = comic.smallThumbnail.url
        val thumbView = requireView().findViewById<ImageView>(R.id.comicThumbView)
        // The small thumbnail goes to the cover view and the large one to the background.
        getThumbIntoView(smallUrl, thumbView)

        //Add largest thumb to background
        val largeUrl = comic.largeThumbnail.url
        val backgroundView = requireView().findViewById<ImageView>(R.id.backgroundImage)
        getThumbIntoView(largeUrl, backgroundView)

        //Check if comic has any creators.
        if(comic.creatorsJson.size < 1){
            Log.i("ComicViewPageFragment", "No creators found.")
            //Disable creators tab.
            requireView().findViewById<TabLayout>(R.id.comicViewTab).getTabAt(1)?.view?.isClickable = false
            //Set creator tabs alpha to 0.
            requireView().findViewById<TabLayout>(R.id.comicViewTab).getTabAt(1)?.view?.alpha = 0.0f
        }

        //set activity
        val comicActivity = activity as ComicViewActivity

        //Set functionality for button.
        requireView().findViewById<TextView>(R.id.comicDescriptionReadMoreButton).setOnClickListener {
            //Set expanded state.
            descriptionExpanded = !descriptionExpanded
            //If expanded change text to "SHOW LESS" and show whole description.
               if (descriptionExpanded){
                   // Integer.MAX_VALUE effectively removes the line limit.
                   requireView().findViewById<TextView>(R.id.comicDescription).setMaxLines(Integer.MAX_VALUE)
                   requireView().findViewById<TextView>(R.id.comicDescriptionReadMoreButton).text = "SHOW LESS"
               }
            //If not expanded, set text to "READ MORE..." and truncate description.
            if(!descriptionExpanded){
                // setting description lines to small number (5)
                requireView().findViewById<TextView>(R.id.comicDescription).maxLines =  5
                requireView().findViewById<TextView>(R.id.comicDescriptionReadMoreButton).text = "READ MORE..."
            }
        }

        //Set functionality for buttons
        requireView().findViewById<Button>(R.id.purchaseButton).setOnClickListener{
            // Relies on getProductDetails having found a product. When none matched and the comic
            // is not purchased, this button is hidden, so it cannot be clicked.
            comicActivity.purchaseComic(productSkuDetails!!)
        }

        //Set the previous and next comic and their functionality.
        setNextComic(nextComic)
        setPrevComic(prevComic)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so a product list the activity filled in later still updates the
        // price and button. The view already exists by this point.
        getProductDetails()

        //Check if comic is owned or free.
        if(comic.isFree || comic.isPurchased){
            handleOwnedComic(comic)
        }
        //If not owned and not free, hide owned comic buttons.
        else{
            handleUnOwnedComic(comic)
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onPause() {
        super.onPause()

        //Scroll back to top of page.
        requireView().findViewById<ScrollView>(R.id.comicViewScroller).scrollTo(0,0)
    }

    fun setGenresAndPublisher(){
        //Add genres
        val genres = series.genres
        // A null or empty genre list adds no items, but the publisher is still set.
        if(genres != null && genres.isNotEmpty()){
            for(genre in genres){
                addGenreTextItem(genre)
            }
        }
        //Add publishers
        requireView().findViewById<TextView>(R.id.publisherName).text = series.publisher
    }

    /**
     * Each genre gets weight 1, so all genres share the row width equally. Items are appended, so
     * this is called once per created view.
     */
    fun addGenreTextItem(genre:String){
        val textView = TextView(activity)
        //set string
        textView.text = genre
        //set style
        textView.setTextAppearance(R.style.genreTextStyle)
        //set layout params
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f)
        //params
        textView.layoutParams = params
        //add to layout
        requireView().findViewById<LinearLayout>(R.id.genresLayout).addView(textView)
    }

    fun getProductDetails(){
        //Set activity.
        val comicActivity = activity as ComicViewActivity
        //Get matching sku details.
        productSkuDetails = comicActivity.googleProductDetails.find{it.productId == comic.androidSKU}
        if(productSkuDetails != null){
            // Shows "??" when the product has no one-time purchase offer.
            requireView().findViewById<Button>(R.id.purchaseButton).text = productSkuDetails!!.oneTimePurchaseOfferDetails?.formattedPrice ?: "??"
            //Ensure button is visible.
            requireView().findViewById<Button>(R.id.purchaseButton).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.comicComingSoonText).visibility = View.GONE
        }
        //If unable to get products details. Set button to invisible. Display "Coming Soon"
        else{
            //Check if comic is purchased.
            if(!comic.isPurchased){
                //Should hide purchase button.
                requireView().findViewById<Button>(R.id.purchaseButton).visibility = View.GONE

                // A free, unpurchased comic just hides the purchase button and never shows "Coming
                // soon".
                if(!comic.isFree){
                    //Show "Coming soon" text.
                    requireView().findViewById<TextView>(R.id.comicComingSoonText).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Any download button is left untouched when downloads are disabled.
     */
    private fun handleOwnedComic(comic:Comic){
        if(MainActivity.enableDownloads){
            //Set read and download button.
            val readComicButton = requireView().findViewById<Button>(R.id.readComicButton)
            val downloadComicButton = requireView().findViewById<Button>(R.id.downloadComicButton)
            setToRead(comic, readComicButton, downloadComicButton)
        }else{
            activity?.let{
                // Without downloads, the read button is set up only after the authorization check
                // succeeds. On failure nothing changes and the button keeps its layout state.
                LoginManager.checkAuthorized(
                    it,{
                        // Guards against a layout without a read button, since findViewById then
                        // returns null.
                        if(requireView().findViewById<Button>(R.id.readComicButton) != null){
                            val readComicButton = requireView().findViewById<Button>(R.id.readComicButton)
                            setToRead(comic, readComicButton, null)
                        }
                    },{}
                )
            }
        }
    }

    //Sets the comic to be read.
    private fun setToRead(comic:Comic, readButton:Button, downloadOrRemoveButton: Button?){

        activity?.let {
            // Button changes are posted to the UI thread because this can run from the
            // authorization callback. On the UI thread the block runs at once.
            it.runOnUiThread{
                //Hide purchase button layout.
                requireView().findViewById<FrameLayout>(R.id.unownedComicButtonLayout).visibility = View.GONE
                readButton.visibility = View.VISIBLE
                readButton.text = getText(R.string.readButton)
                //Add functionality to read button.
                readButton.setOnClickListener{
                    readComic(comic.id.toString(), comic.seriesId.toString())
                }

                //Check if download/remove button exists.
                //Set functionality for download or remove button depending if comic is downloaded.
                downloadOrRemoveButton?.let {
                    if(comic.isDownloaded){
                        //If downloaded, set to "Remove" button.
                        downloadOrRemoveButton.text = getString(R.string.removedButton)
                        //TODO: Add functionality to remove button.
                        downloadOrRemoveButton.setOnClickListener{
                            AlertGen.toDo(activity!!, "Remove comic.")
                        }
                    }else {
                        //If not downloaded, set to "Download" button.
                        downloadOrRemoveButton.text = getString(R.string.downloadButton)
                        //TODO: Add functionality to download button.
                        downloadOrRemoveButton.setOnClickListener{
                            AlertGen.toDo(activity!!, "Download comic.")
                        }
                    }
                }
            }
        }
    }

    private fun handleUnOwnedComic(comic:Comic){
        // An unowned comic hides the read and download buttons and keeps only the purchase area.
        requireView().findViewById<LinearLayout>(R.id.ownedComicButtonLayout).visibility = View.GONE
    }

    //Calls activity to read specific comic.
    private fun readComic(comicId: String, seriesID:String){
        val comicActivity = activity as ComicViewActivity
        comicActivity.readComic(comic.id.toString(), seriesID.toString())
    }

    //Sets previous comic to be displayed.
    private fun setPrevComic(prevComic:Comic?){
        if(prevComic == null){
            // INVISIBLE rather than GONE keeps the space, so the next side does not shift
            // position. Invisible views also take no taps.
            requireView().findViewById<LinearLayout>(R.id.prevComicLayout).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.prevArrow).visibility = View.INVISIBLE
        }else{
            //set title
            requireView().findViewById<TextView>(R.id.prevTitle).text = prevComic.title
            //set thumbnail
            Picasso.get().load((prevComic.thumbnails[0] as Thumbnail).url).into(requireView().findViewById<ImageView>(R.id.prevThumb))
            //set functionality
            requireView().findViewById<ImageView>(R.id.prevThumb).setOnClickListener{
                //go to previous page
                goToPrevComic()
            }
            requireView().findViewById<ImageView>(R.id.prevArrow).setOnClickListener{
                //go to previous page
                goToPrevComic()
            }
        }
    }

    //Sets next comic to be displayed.
    private fun setNextComic(nextComic:Comic?){
        if(nextComic == null){
            requireView().findViewById<LinearLayout>(R.id.nextComicLayout).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.nextArrow).visibility = View.INVISIBLE
        }else{
            //set title
            requireView().findViewById<TextView>(R.id.nextTitle).text = nextComic.title

            //set thumbnail
            Picasso.get().load((nextComic.thumbnails[0] as Thumbnail).url).memoryPolicy(
                MemoryPolicy.NO_CACHE).placeholder(R.drawable.placeholder_comic).into(requireView().findViewById<ImageView>(R.id.nextThumb))

            //set functionality
            requireView().findViewById<ImageView>(R.id.nextThumb).setOnClickListener{
                //go to next page
                goToNextComic()
            }
            requireView().findViewById<ImageView>(R.id.nextArrow).setOnClickListener{
                //go to next page
                goToNextComic()
            }
        }
    }

    private fun goToNextComic(){
        val activity = activity as ComicViewActivity
        val currentItem = activity.findViewById<ViewPager2>(R.id.comicPager).currentItem
        // The next comic is the next pager position. ViewPager2 clamps the value to the adapter's
        // range.
        activity.findViewById<ViewPager2>(R.id.comicPager).currentItem = currentItem+1
    }

    private fun goToPrevComic(){
        val activity = activity as ComicViewActivity
        val currentItem = activity.findViewById<ViewPager2>(R.id.comicPager).currentItem
        // The previous comic is the pager position before this one.
        activity.findViewById<ViewPager2>(R.id.comicPager).currentItem = currentItem-1
    }

    private fun getThumbIntoView(url:String, view:ImageView){
        Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE).into(view)
    }


}
