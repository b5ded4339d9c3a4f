/*
 * Drives PlayerFragment through MainActivity under Robolectric: each test taps a row of the loaded
 * list or calls playSong, then checks the player's texts, the button icon, the seek bar and the
 * fragment's private MediaPlayer. Each audio URL on the stub server is registered with
 * ShadowMediaPlayer as a 2000 ms clip, so playback advances only as the test moves the main
 * looper's clock. Lyrics and covers come from the stub server on background threads, so several
 * checks poll with idleUntil instead of asserting at once.
 */
package com.example.musicplayerapp

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.musicplayerapp.fragment.PlayerFragment
import com.example.musicplayerapp.model.Song
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Created along with the test instance, before launch runs, so music.base.url already points
     * here when the activity loads its songs.
     */
    private val server = StubServer()
    private lateinit var activity: MainActivity
    private lateinit var fragment: PlayerFragment
    private lateinit var player: View

    @Before
    fun launch() {
        // The host's part on a device: creating Picasso's provider and playing the audio files.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // MediaInfo(2000, 0) gives each clip a 2000 ms duration and no preparation delay.
        for (title in listOf("moonlight", "sunrise", "rainfall")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio(title)), ShadowMediaPlayer.MediaInfo(2000, 0))
        }
        activity = launchAndLoad()
        // single fails unless the fragment manager holds exactly one PlayerFragment.
        fragment = activity.supportFragmentManager.fragments.filterIsInstance<PlayerFragment>().single()
        player = fragment.requireView()
    }

    @After
    fun stopServer() = server.close()

    private fun audio(title: String) = "${server.url}/$title/song.wav"
    private fun text(id: Int) = player.findViewById<TextView>(id).text.toString()
    private fun playButton() = player.findViewById<ImageButton>(R.id.btn_play_pause)
    private fun icon() = shadowOf(playButton().drawable).createdFromResId
    /**
     * Reads the private mediaPlayer field by reflection, so renaming that field or changing its
     * type breaks these tests.
     */
    private fun mediaPlayer() = PlayerFragment::class.java.getDeclaredField("mediaPlayer")
        .apply { isAccessible = true }.get(fragment) as MediaPlayer
    private fun tapRow(index: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.songs_recycler_view)
        // rows lays the list out, which creates the row views that getChildAt returns.
        rows(list)
        list.getChildAt(index).performClick()
        // Idling runs the pending transaction that shows the player tab.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tappingASongShowsItInThePlayerWithLyricsAndCover() {
        tapRow(1)
        assertTrue(player.isShown)
        assertEquals("sunrise", text(R.id.song_title))
        assertEquals("Chen Hai", text(R.id.song_artist))
        val lyrics = File("stubs/music/sunrise/lyrics.lrc").readText()
        // The lyrics arrive from the stub server off the main thread, so the check polls until the
        // shown text matches the file on disk.
        idleUntil { text(R.id.lyrics_text) == lyrics }
        idleUntil { "/sunrise/cover.png" in server.requests }
    }

    @Test
    fun playPauseResumeAndSeek() {
        tapRow(1)
        playButton().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.drawable.ic_pause, icon())
        assertTrue(mediaPlayer().isPlaying)
        assertEquals(DataSource.toDataSource(audio("sunrise")), shadowOf(mediaPlayer()).dataSource)
        assertEquals(2000, player.findViewById<SeekBar>(R.id.seek_bar).max)

        // Advancing the clock 500 ms moves the shadow player to at least 500 ms, which the pause
        // check relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        playButton().performClick()
        assertEquals(R.drawable.ic_play_arrow, icon())
        val pausedAt = mediaPlayer().currentPosition
        assertTrue(pausedAt >= 500)

        playButton().performClick()
        assertTrue(mediaPlayer().isPlaying)
        assertEquals(pausedAt, mediaPlayer().currentPosition)

        val seekBar = player.findViewById<SeekBar>(R.id.seek_bar)
        // fromUser is true, so this stands for a drag by the user, and the player is expected to
        // seek to 1500.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 1500, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1500, mediaPlayer().currentPosition)
    }

    @Test
    fun previousNextWrapAndTheEndOfASongMovesToTheNext() {
        tapRow(0)
        // With three songs, previous from index 0 gives (0 - 1).mod(3) = 2, rainfall, and next
        // then gives (2 + 1).mod(3) = 0, moonlight.
        player.findViewById<View>(R.id.btn_prev).performClick()
        assertEquals("rainfall", text(R.id.song_title))
        player.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("moonlight", text(R.id.song_title))

        playButton().performClick()
        // 2500 ms passes the end of the 2000 ms clip, so completion moves to index 1, sunrise, and
        // the icon is back to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals("sunrise", text(R.id.song_title))
        assertEquals(R.drawable.ic_play_arrow, icon())

        // The next song starts from its beginning, not where the last one ended.
        playButton().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DataSource.toDataSource(audio("sunrise")), shadowOf(mediaPlayer()).dataSource)
        assertEquals(0, mediaPlayer().currentPosition)
    }

    @Test
    fun removingThePlayerWhilePlayingAndLoadingLyricsDoesNotCrash() {
        val gate = CountDownLatch(1)
        // This server holds every request at the gate, so the lyrics download is still in flight
        // when the fragment is removed.
        StubServer(gate).use { slow ->
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${slow.url}/sunrise/song.wav"), ShadowMediaPlayer.MediaInfo(2000, 0))
            tapRow(1)
            playButton().performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(mediaPlayer().isPlaying)
            idleUntil { "/sunrise/lyrics.lrc" in slow.requests }
            // Finds the background thread whose stack is inside PlayerFragment code, the one
            // waiting on the lyrics; single fails on zero or several such threads.
            val loader = Thread.getAllStackTraces().keys.single { thread ->
                thread.stackTrace.any { it.className.startsWith(PlayerFragment::class.java.name) }
            }
            var crash: Throwable? = null
            // An exception thrown on that thread after the fragment is gone lands here, so the
            // assertion below can see it.
            loader.setUncaughtExceptionHandler { _, e -> crash = e }

            // A device throws when a released player is used.
            shadowOf(mediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)

            // commitNow removes the fragment at once, so the player is released before the gate
            // lets the lyrics through.
            activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
            gate.countDown()
            loader.join()
            assertNull(crash)
            // The seek bar update that was pending when the player was released.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        }
    }

    @Test
    fun missingLyricsFileShowsTheLoadFailure() {
        activity.playSong(Song(9, "sunrise", "Chen Hai", "cover.png", "song.wav", "missing.lrc"))
        // The stub server answers 404 for the missing file, and the lyrics view is expected to
        // show the load failure text.
        idleUntil { text(R.id.lyrics_text) == "歌词加载失败" }
    }
}
