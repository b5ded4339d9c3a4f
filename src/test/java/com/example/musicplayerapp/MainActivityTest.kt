/*
 * Launches MainActivity under Robolectric with a StubServer running, and checks that the songs tab
 * shows first and that bottom navigation swaps which fragment is visible. Visibility is read
 * through isShown, which is false when any ancestor is not visible, such as a hidden fragment's
 * root.
 */
package com.example.musicplayerapp

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun songsTabFirstAndNavigationSwitchesTabs() = StubServer().use {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun shown(id: Int) = activity.findViewById<View>(id).isShown
        val songs = activity.findViewById<RecyclerView>(R.id.songs_recycler_view)
        val seekBar = R.id.seek_bar

        assertEquals(true, songs.isShown)
        assertEquals(true, activity.findViewById<EditText>(R.id.search_input).isShown)
        assertEquals(false, shown(seekBar))

        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        nav.selectedItemId = R.id.nav_player
        // Selecting the item commits a fragment transaction asynchronously, so the main looper
        // must run before the views change visibility.
        ShadowLooper.idleMainLooper()
        assertEquals(true, shown(seekBar))
        assertEquals(false, songs.isShown)

        nav.selectedItemId = R.id.nav_songs
        ShadowLooper.idleMainLooper()
        assertEquals(true, songs.isShown)
        assertEquals(false, shown(seekBar))
    }
}
