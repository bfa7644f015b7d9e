/*
 * Downloads feed into a Picasso Target that saves each delivered bitmap as a PNG file in a private
 * app directory. The directory is resolved when the target is built. Each bitmap is written on a
 * new background thread once Picasso hands it over, so the disk write does not run on the thread
 * that delivered it.
 */
package com.welvenor.readerapp.Utility

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileManager {
    private fun inkyImageTarget(context: Context, imageDir: String, imageName: String): Target{
        Log.d("inkyImageTarget", " inkyImageTarget")
        val cw = ContextWrapper(context)
        // getDir creates the named directory if it does not exist yet, inside the app's private
        // data area.
        val directory = cw.getDir(imageDir, Context.MODE_PRIVATE)
        return object : Target {

            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                // Each loaded bitmap gets its own thread, and nothing waits for it to finish.
                Thread(Runnable {
                    val imagePath = File(directory, imageName)
                    var fos: FileOutputStream? = null
                    try {
                        fos = FileOutputStream(imagePath)
                        // Use the compress method on the BitMap object to write image to the OutputStream
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        // fos stays null if opening the file threw, which is why close uses a safe
                        // call in its own try.
                        try {
                            fos?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // This line runs even when the write failed, because the IOException is only
                    // printed and then swallowed.
                    Log.i("image", "image saved to >>>" + imagePath.absolutePath)
                }).start()

            }
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                TODO("Not yet implemented")
            }
            override fun onPrepareLoad(placeHolderDrawable: Drawable) {
            }

        }
    }
}
