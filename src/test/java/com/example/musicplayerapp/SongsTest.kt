/*
 * Checks the song list screen and the two helpers behind it. The first test holds the stub server
 * at its gate to see cached songs before the server answers, then releases it and expects the
 * server's songs in the list, in the cache file and in MainActivity's allSongs. The others cover
 * search filtering, LocalCacheManager's save, load and clear on good, corrupt and missing files,
 * and MusicApiService's empty results for an unknown title or an unreachable host.
 */
package com.example.musicplayerapp

import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.musicplayerapp.model.Song
import com.example.musicplayerapp.utils.LocalCacheManager
import com.example.musicplayerapp.utils.MusicApiService
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SongsTest {
    /**
     * Also counted down in stopServer, so a test that fails before releasing it does not leave
     * server threads blocked.
     */
    private val gate = CountDownLatch(1)
    private val server = StubServer(gate)
    private val cache = LocalCacheManager(RuntimeEnvironment.getApplication())
    private val serverRows = listOf("moonlight / Lin Yue", "sunrise / Chen Hai", "rainfall / Lina Wu")

    @After
    fun stopServer() {
        gate.countDown()
        server.close()
    }

    @Test
    fun cachedSongsShowFirstThenServerSongsReplaceThemEverywhere() {
        cache.saveSongsToCache(listOf(Song(7, "旧歌", "Old Singer", "c.png", "a.wav", "l.lrc")))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.songs_recycler_view)
        assertEquals(listOf("旧歌 / Old Singer"), rows(list))
        // The progress bar stays visible while the request waits at the gate.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress_bar).visibility)
        gate.countDown()

        idleUntil { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        assertEquals(serverRows, rows(list))
        val cached = cache.loadSongsFromCache()
        assertEquals(serverRows, cached.map { "${it.title} / ${it.artist}" })
        val given = MainActivity::class.java.getDeclaredField("allSongs").apply { isAccessible = true }
        // Reads MainActivity's private allSongs by reflection, showing that previous and next move
        // through the same songs the cache now holds.
        assertEquals(cached, given.get(activity))
    }

    @Test
    fun searchMatchesTitleOrArtistIgnoringCaseAndBlankShowsAll() {
        gate.countDown()
        val activity = launchAndLoad()
        val list = activity.findViewById<RecyclerView>(R.id.songs_recycler_view)
        val input = activity.findViewById<EditText>(R.id.search_input)
        val search = activity.findViewById<Button>(R.id.search_button)

        input.setText("LIN")
        search.performClick()
        // The search covers the artist here and the title in the next case, in both cases ignoring
        // letter case.
        assertEquals(listOf("moonlight / Lin Yue", "rainfall / Lina Wu"), rows(list))
        input.setText("RISE")
        search.performClick()
        assertEquals(listOf("sunrise / Chen Hai"), rows(list))
        input.setText("   ")
        search.performClick()
        assertEquals(serverRows, rows(list))
    }

    @Test
    fun cacheRoundTripsAndCorruptOrMissingFilesLoadEmpty() {
        val song = Song(1, "月光", "林", "封面.png", "歌.wav", "词.lrc")
        cache.saveSongsToCache(listOf(song))
        assertEquals(listOf(song), cache.loadSongsFromCache())

        File(RuntimeEnvironment.getApplication().filesDir, "songs_cache.json")
            .writeText("""[{"id": 1, "title": "no other keys"}]""")
        assertTrue(cache.hasCache())
        assertEquals(emptyList<Song>(), cache.loadSongsFromCache())

        cache.clearCache()
        assertFalse(cache.hasCache())
        assertEquals(emptyList<Song>(), cache.loadSongsFromCache())
    }

    @Test
    fun missingTitleOrUnreachableServerGivesEmptyLists() {
        gate.countDown()
        val api = MusicApiService()
        assertEquals(emptyList<Song>(), api.getSongsByTitle("no-such-title"))
        // A failed connection also yields an empty list; stopServer closes the StubServer, which
        // clears this property again.
        System.setProperty("music.base.url", "http://127.0.0.1:1") // nothing listens there
        assertEquals(emptyList<String>(), api.getAllSongs())
    }
}
