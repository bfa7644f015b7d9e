/*
 * Holds a purchasable group of comics with its display fields and Android SKU.
 */
package com.welvenor.readerapp.models

class ComicBundle(
    val id: Int,
    val title: String,
    val description: String,
    val itemCount: Int,
    val ageRating: String,
    val thumbnails: List<Thumbnail>,
    val androidSKU:String
    ) {


}
