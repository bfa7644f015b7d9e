/*
 * Pairs a creator's name with their role title.
 */
package com.welvenor.readerapp.models

class ComicCreator(
    val name:String,
   val title:String
) {
}
