/*
 * One thumbnail's width, height, file size and URL.
 */
package com.welvenor.readerapp.models

class Thumbnail(val width: Int, val height: Int, val fileSize: Int, val url: String) {
}
