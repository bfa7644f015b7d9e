/*
 * Shows a titled three-column grid of the series held in StoreController.selectedMoreWheel, with
 * the title taken from the launching intent's WHEEL_TITLE extra. When the screen pauses it records
 * that title in GoBackManager.sourceScreen, and goBack swaps this screen for StoreActivity.
 */
package com.welvenor.readerapp

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvenor.readerapp.Controllers.GoBackManager
import com.welvenor.readerapp.Controllers.StoreController
import com.welvenor.readerapp.Interfaces.GoBackActivity
import com.welvenor.readerapp.Utility.ActivityExtensions.addGoToStoreOnBack

class MoreActivity : AppCompatActivity(), GoBackActivity {

    lateinit var wheelTitle : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more)

        supportActionBar?.hide()

        addGoToStoreOnBack()

        // toString turns a missing extra into the text "null" instead of failing, so wheelTitle is
        // always initialized before onPause reads it.
        this.wheelTitle = intent.getStringExtra("WHEEL_TITLE").toString()

        val title = findViewById<TextView>(R.id.moreTitle)
        title.text = wheelTitle

        val wheel = StoreController.selectedMoreWheel
        // With no selected wheel the recycler gets no layout manager or adapter and stays empty.
        if (wheel != null) {
            val gridLayMan = GridLayoutManager(this, 3)
            findViewById<RecyclerView>(R.id.moreRecycler).layoutManager = gridLayMan
            findViewById<RecyclerView>(R.id.moreRecycler)
                .addItemDecoration(GridItemDecoration(10, 3))

            val adapter = MoreAdapter(wheel)
            findViewById<RecyclerView>(R.id.moreRecycler).adapter = adapter
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onPause() {
        super.onPause()
        GoBackManager.sourceScreen = this.wheelTitle
    }

    /**
     * Finishing right after the start removes this screen from the back stack, so going back from
     * the store does not land here again.
     */
    fun returnToStore(){
        startActivity(Intent(this@MoreActivity, StoreActivity::class.java))
        this@MoreActivity.finish()
    }
    override fun goBack() {
        returnToStore()
    }
}
