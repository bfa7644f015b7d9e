// The host's part of starting the app (Robolectric stands in for the Android device here): points
// InkyPenAPI.BASE_URL at the backend named by the readerapp.baseUrl setting (or, without it, at a
// backend stand-in started on 127.0.0.1), launches the launcher activity and prints the screen it reaches.
// Run: see README.
package host

import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import backend.Backend
import com.welvenor.readerapp.InkyPenAPI
import com.welvenor.readerapp.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        InkyPenAPI.BASE_URL = System.getProperty("readerapp.baseUrl") ?: System.getenv("READERAPP_BASE_URL") ?: Backend.start().url
        println("ReaderApp: backend at ${InkyPenAPI.BASE_URL}")
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)   // the device installs manifest providers
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
            org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        var screen: String? = null
        val end = System.currentTimeMillis() + 15_000
        while (screen == null && System.currentTimeMillis() < end) {
            // Robolectric's main looper runs posted work only when idled here, unlike a device's,
            // which runs it by itself.
            shadowOf(Looper.getMainLooper()).idle()
            val fragment: Fragment? = activity.supportFragmentManager.findFragmentById(com.welvenor.readerapp.R.id.fragmentLayout)
            screen = shadowOf(activity).nextStartedActivity?.component?.shortClassName ?: fragment?.javaClass?.simpleName
            Thread.sleep(50)
        }
        println("ReaderApp reached: ${screen ?: "nothing (timed out)"}")
    }
}
