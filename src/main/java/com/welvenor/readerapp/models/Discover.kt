/*
 * Holds one discover listing entry with its flags, type code and tags.
 */
package com.welvenor.readerapp.models

class Discover(
    val id: Int,
    val title: String,
    val description: String,
    val ageRating: String,
    val inMycomics: Boolean,
    val publisherBrandUrl: String,
    val allowDownload: Boolean,
    val type: Int,
    val tags:List<String>
) {

}
