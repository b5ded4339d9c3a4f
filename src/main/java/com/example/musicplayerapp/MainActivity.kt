package com.example.musicplayerapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.musicplayerapp.fragment.PlayerFragment
import com.example.musicplayerapp.fragment.SongsFragment
import com.example.musicplayerapp.model.Song
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Hosts the song list and the player as two tabs and keeps the song list that previous and next
 * move through.
 */
class MainActivity : AppCompatActivity() {

    private val songsFragment = SongsFragment()
    private val playerFragment = PlayerFragment()
    private lateinit var bottomNavigation: BottomNavigationView

    private var allSongs: List<Song> = emptyList()
    private var currentIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Both fragments stay added, so their views exist before updateSong is called; the tabs
        // only show one and hide the other.
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, songsFragment)
            .add(R.id.fragment_container, playerFragment)
            .hide(playerFragment)
            .commit()

        bottomNavigation = findViewById(R.id.bottom_navigation)
        bottomNavigation.setOnItemSelectedListener { item ->
            val showPlayer = item.itemId == R.id.nav_player
            supportFragmentManager.beginTransaction()
                .show(if (showPlayer) playerFragment else songsFragment)
                .hide(if (showPlayer) songsFragment else playerFragment)
                .commit()
            true
        }
    }

    fun updateAllSongs(songs: List<Song>) {
        allSongs = songs
    }

    fun playSong(song: Song) {
        currentIndex = allSongs.indexOf(song)
        bottomNavigation.selectedItemId = R.id.nav_player
        playerFragment.updateSong(song)
    }

    fun playNextSong() {
        if (allSongs.isNotEmpty()) playSong(allSongs[(currentIndex + 1).mod(allSongs.size)])
    }

    fun playPreviousSong() {
        if (allSongs.isNotEmpty()) playSong(allSongs[(currentIndex - 1).mod(allSongs.size)])
    }
}
