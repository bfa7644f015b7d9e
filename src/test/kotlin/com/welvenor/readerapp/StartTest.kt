/*
 * Launches MainActivity and checks which fragment ends up in its fragmentLayout container:
 * OfflineFragment when nothing answers at the base URL, and StartOnlineFragment when the backend
 * answers and no account is signed in.
 */
package com.welvenor.readerapp

import com.welvenor.readerapp.Fragments.OfflineFragment
import com.welvenor.readerapp.Fragments.StartOnlineFragment
import com.welvenor.readerapp.TestSupport.fragmentIn
import com.welvenor.readerapp.TestSupport.start
import com.welvenor.readerapp.TestSupport.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherWithBackendUnreachableShowsOffline() {
        TestSupport.offline()
        val main = start(MainActivity::class.java)
        // The fragment is placed asynchronously, so waitFor keeps running the main looper until it
        // shows up.
        waitFor("OfflineFragment") { fragmentIn(main, R.id.fragmentLayout) is OfflineFragment }
    }

    @Test
    fun launcherSignedOutShowsStartScreen() {
        TestSupport.online()
        val main = start(MainActivity::class.java)
        waitFor("StartOnlineFragment") { fragmentIn(main, R.id.fragmentLayout) is StartOnlineFragment }
    }
}
