/*
 * Describes one page image of a comic, with its size, address and display values.
 */
package com.welvenor.readerapp.models

class Page(val pageNumber:Int,val comicID:Int,val width:Int,val height:Int,val FileSize:Int,val url:String,val scale:Int,val opacity:Int,val isLoaded:Boolean) {
    /**
     * Starts null and is mutable, so it can be set after the page is built.
     */
    var authorizedUrl:String? = null
}
