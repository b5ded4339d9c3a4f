/*
 * Shows a searchable list of songs: the cached list is displayed first, then the remote catalogue
 * is fetched off the main thread, saved to the cache and swapped into view. Two lists are kept in
 * step: allSongs holds everything loaded, and filteredSongs is the subset the adapter shows.
 * Loading, search and playback each end by pushing data back to MainActivity when the fragment is
 * attached to one. The load coroutine is cancelled when the view is destroyed.
 */
package com.example.musicplayerapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.musicplayerapp.MainActivity
import com.example.musicplayerapp.R
import com.example.musicplayerapp.adapter.SongsAdapter
import com.example.musicplayerapp.model.Song
import com.example.musicplayerapp.utils.LocalCacheManager
import com.example.musicplayerapp.utils.MusicApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SongsFragment : Fragment() {
    private lateinit var songsRecyclerView: RecyclerView
    private lateinit var searchInput: EditText
    private lateinit var searchButton: Button
    lateinit var progressBar: ProgressBar
    
    lateinit var musicApiService: MusicApiService
    lateinit var localCacheManager: LocalCacheManager
    
    var allSongs = mutableListOf<Song>()
    /**
     * The adapter holds this same list object, so it is only ever changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    var filteredSongs = mutableListOf<Song>()
    lateinit var songsAdapter: SongsAdapter
    /**
     * Cancelling this outer job also cancels the IO child launched inside it, because that child
     * is started in the outer coroutine's scope.
     */
    private var loadJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_songs, container, false)
        
        initializeViews(view)
        
        // Initialize services
        musicApiService = MusicApiService()
        localCacheManager = LocalCacheManager(requireContext())
        
        // Setup RecyclerView with empty adapter initially
        songsAdapter = SongsAdapter(filteredSongs) { song -> 
            playSong(song) 
        }
        songsRecyclerView.adapter = songsAdapter
        songsRecyclerView.layoutManager = LinearLayoutManager(context)
        
        // Load all songs from cache and API
        loadAllSongs()
        
        // Setup listeners
        searchButton.setOnClickListener { performSearch() }
        
        return view
    }

    private fun initializeViews(view: View) {
        songsRecyclerView = view.findViewById(R.id.songs_recycler_view)
        searchInput = view.findViewById(R.id.search_input)
        searchButton = view.findViewById(R.id.search_button)
        progressBar = view.findViewById(R.id.progress_bar)
    }

    private fun loadAllSongs() {
        // This scope is not tied to the fragment's lifecycle, so loadJob is the only handle that
        // stops the work in onDestroyView.
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            progressBar.visibility = View.VISIBLE
            
            // First try to load from cache
            val cachedSongs = localCacheManager.loadSongsFromCache()
            // With an empty cache both lists stay as they are and the spinner keeps showing until
            // the network fetch finishes.
            if (cachedSongs.isNotEmpty()) {
                allSongs.clear()
                allSongs.addAll(cachedSongs)
                
                withContext(Dispatchers.Main) {
                    filteredSongs.clear()
                    filteredSongs.addAll(allSongs)
                    songsAdapter.notifyDataSetChanged()
                    
                    (activity as? MainActivity)?.updateAllSongs(allSongs)
                }
            }
            
            // Then fetch from API in background
            launch(Dispatchers.IO) {
                try {
                    val songTitles = musicApiService.getAllSongs()
                    
                    // Convert titles to full Song objects
                    val fetchedSongs = mutableListOf<Song>()
                    // Each title costs one more request, so 3 titles mean 4 calls in total; a
                    // title listed twice adds its songs twice.
                    for (title in songTitles) {
                        val songsByTitle = musicApiService.getSongsByTitle(title)
                        fetchedSongs.addAll(songsByTitle)
                    }
                    
                    // Save to cache
                    localCacheManager.saveSongsToCache(fetchedSongs)
                    
                    // Lists, adapter and views are touched only after switching back to the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        // Update main collection
                        allSongs.clear()
                        allSongs.addAll(fetchedSongs)
                        
                        // Update displayed songs
                        filteredSongs.clear()
                        filteredSongs.addAll(allSongs)
                        songsAdapter.notifyDataSetChanged()
                        
                        // Update main activity
                        (activity as? MainActivity)?.updateAllSongs(allSongs)
                        
                        progressBar.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        progressBar.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loadJob?.cancel()
    }

    private fun performSearch() {
        // Matching ignores case and surrounding spaces, so "  Beat " becomes "beat" and matches a
        // title or artist containing "Beatles".
        val query = searchInput.text.toString().trim().lowercase()
        // A blank query restores the full list.
        if (query.isEmpty()) {
            filteredSongs.clear()
            filteredSongs.addAll(allSongs)
        } else {
            filteredSongs.clear()
            filteredSongs.addAll(
                allSongs.filter { song ->
                    song.title.lowercase().contains(query) || 
                    song.artist.lowercase().contains(query)
                }
            )
        }
        songsAdapter.notifyDataSetChanged()
    }
    
    /**
     * Playback happens in MainActivity; outside that host, a tap does nothing.
     */
    private fun playSong(song: Song) {
        (activity as? MainActivity)?.playSong(song)
    }
}
