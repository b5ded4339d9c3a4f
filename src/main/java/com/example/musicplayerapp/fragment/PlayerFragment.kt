/*
 * Shows and plays one song at a time: the host activity calls updateSong to fill in title, artist,
 * cover and lyrics and reset playback state, and the audio itself is only fetched when play is
 * pressed. The first press after a song change prepares the audio asynchronously; later presses
 * pause and resume that same prepared player. Previous, next and track completion are handed to
 * MainActivity. A main-looper handler moves the seek bar once a second while audio plays, and
 * lyrics are downloaded on a background thread and posted back to the UI. The flags isPlaying and
 * isPrepared are shared by all these paths.
 */
package com.example.musicplayerapp.fragment

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.example.musicplayerapp.MainActivity
import com.example.musicplayerapp.R
import com.example.musicplayerapp.model.Song
import com.example.musicplayerapp.utils.MusicApiService
import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL

class PlayerFragment : Fragment() {

    private lateinit var albumCover: ImageView
    private lateinit var songTitle: TextView
    private lateinit var songArtist: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnPrev: ImageButton
    private lateinit var btnNext: ImageButton
    private lateinit var lyricsText: TextView

    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var handler: Handler
    private lateinit var musicApiService: MusicApiService

    private var currentSong: Song? = null
    /**
     * Tracks what this fragment last started or paused; togglePlayPause reads this flag, not
     * mediaPlayer.isPlaying.
     */
    private var isPlaying = false
    // Set once the current song's audio is prepared, so play after pause resumes instead of reloading.
    private var isPrepared = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_player, container, false)

        // 初始化视图
        initializeViews(view)

        // 初始化媒体播放器
        initializeMediaPlayer()

        // updateSong uses this service and the views, so it must not be called before onCreateView
        // has run, or a lateinit access throws.
        musicApiService = MusicApiService()

        // 设置按钮点击监听器
        btnPlayPause.setOnClickListener {
            togglePlayPause()
        }

        btnPrev.setOnClickListener {
            (activity as? MainActivity)?.playPreviousSong()
        }

        btnNext.setOnClickListener {
            (activity as? MainActivity)?.playNextSong()
        }

        // 设置进度条拖动监听
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is in milliseconds because max is set from the player's duration. The
                // once-a-second progress updates also fire this callback, but with fromUser false,
                // so they do not loop back into seekTo.
                if (fromUser) mediaPlayer.seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 初始化 handler
        handler = Handler(Looper.getMainLooper())

        return view
    }

    private fun initializeViews(view: View) {
        albumCover = view.findViewById(R.id.album_cover)
        songTitle = view.findViewById(R.id.song_title)
        songArtist = view.findViewById(R.id.song_artist)
        seekBar = view.findViewById(R.id.seek_bar)
        btnPlayPause = view.findViewById(R.id.btn_play_pause)
        btnPrev = view.findViewById(R.id.btn_prev)
        btnNext = view.findViewById(R.id.btn_next)
        lyricsText = view.findViewById(R.id.lyrics_text)
    }

    private fun initializeMediaPlayer() {
        try {
            // 如果已经初始化过 mediaPlayer，先释放资源
            if (::mediaPlayer.isInitialized) {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                }
                mediaPlayer.reset()
                mediaPlayer.release()
            }

            // 创建新的 MediaPlayer 实例
            mediaPlayer = MediaPlayer()

            // On completion the icon goes back to play and the activity is asked to advance to the
            // next track.
            mediaPlayer.setOnCompletionListener {
                isPlaying = false
                btnPlayPause.setImageResource(R.drawable.ic_play_arrow)
                (activity as? MainActivity)?.playNextSong()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // 如果出现错误，重新创建 MediaPlayer
            mediaPlayer = MediaPlayer()

            mediaPlayer.setOnCompletionListener {
                isPlaying = false
                btnPlayPause.setImageResource(R.drawable.ic_play_arrow)
                (activity as? MainActivity)?.playNextSong()
            }
        }
    }

    private fun togglePlayPause() {
        // Before any updateSong call there is no song, so the button does nothing.
        if (currentSong == null) return

        if (isPlaying) {
            pauseMusic()
        } else {
            playMusic()
        }
    }

    private fun playMusic() {
        if (currentSong == null) return

        try {
            // updateSong clears isPrepared. The first play after a song change therefore resets
            // the player and loads the new URL. Later plays resume from the paused position.
            if (!isPrepared) {
                // 重置 MediaPlayer
                mediaPlayer.reset()

                // 获取完整的音乐文件URL
                val musicUrl = musicApiService.buildMusicFileUrl(currentSong!!.title, currentSong!!.audio)

                // 设置数据源
                mediaPlayer.setDataSource(musicUrl)

                // prepareAsync returns at once. The prepared callback is delivered later on the
                // main looper, so the listener set just below is in place before it fires.
                mediaPlayer.prepareAsync() // 使用异步准备，避免阻塞UI线程

                // 监听准备完成事件
                mediaPlayer.setOnPreparedListener { player ->
                    isPrepared = true
                    // Replaces the placeholder maximum with the real duration in milliseconds, so
                    // progress maps one-to-one to currentPosition.
                    seekBar.max = player.duration
                    player.start()
                    isPlaying = true
                    btnPlayPause.setImageResource(R.drawable.ic_pause)
                    updateSeekBar()
                }

            } else {
                mediaPlayer.start()
                isPlaying = true
                btnPlayPause.setImageResource(R.drawable.ic_pause)
                updateSeekBar()
            }
        } catch (e: IOException) {
            // A failure from setting the source or preparing leaves isPlaying false and shows the
            // error message in a toast.
            e.printStackTrace()
            Toast.makeText(context, "播放失败: ${e.message}", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "播放失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pauseMusic() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
            isPlaying = false
            btnPlayPause.setImageResource(R.drawable.ic_play_arrow)
        }
    }

    /**
     * This method reschedules itself while audio plays. Once the player stops or pauses, the chain
     * ends, and the next playMusic call starts a new one. For example, at 42 seconds in, progress
     * becomes 42000.
     */
    private fun updateSeekBar() {
        if (mediaPlayer.isPlaying) {
            seekBar.progress = mediaPlayer.currentPosition
        }

        if (mediaPlayer.isPlaying) {
            handler.postDelayed({ updateSeekBar() }, 1000)
        }
    }

    /**
     * Only shows the song and clears state; playback waits for the user to press play.
     */
    fun updateSong(song: Song) {
        currentSong = song
        songTitle.text = song.title
        songArtist.text = song.artist

        // 使用Picasso加载专辑封面
        val coverUrl = musicApiService.buildMusicFileUrl(song.title, song.cover)
        // Picasso loads the cover in the background and sets it into the view when it arrives.
        Picasso.get()
            .load(coverUrl)
            .into(albumCover)

        // 异步加载歌词
        loadLyrics(song)

        // Progress is in milliseconds to match currentPosition; 300000 ms (5 minutes) stands until
        // the audio is prepared and its real duration is known.
        seekBar.max = 300000 // 设置一个默认最大值
        seekBar.progress = 0

        // 重置播放器状态
        if (mediaPlayer.isPlaying) {
            // Only a playing player is reset here. A paused one is left as it is, but because
            // isPrepared is now false, the next play call resets it anyway.
            mediaPlayer.stop()
            mediaPlayer.reset()
        }
        isPlaying = false
        isPrepared = false
        btnPlayPause.setImageResource(R.drawable.ic_play_arrow)
    }

    private fun loadLyrics(song: Song) {
        // 获取歌词文件URL
        val lyricsUrl = musicApiService.buildMusicFileUrl(song.title, song.lyrics)

        // 在后台线程下载歌词
        Thread {
            // Each call starts its own thread. The whole response body, read with the platform
            // default charset, becomes the lyrics text.
            try {
                val url = URL(lyricsUrl)
                val connection = url.openConnection()
                val reader = BufferedReader(InputStreamReader(connection.getInputStream()))
                // use closes the reader even if reading fails.
                val lyrics = reader.use { it.readText() }

                // Views may only be touched on the main thread; if the fragment is no longer
                // attached when the download finishes, the lyrics are dropped.
                activity?.runOnUiThread {
                    lyricsText.text = lyrics
                }
            } catch (e: Exception) {
                // Any network or read failure shows a fixed failure message in place of the
                // lyrics.
                activity?.runOnUiThread {
                    lyricsText.text = "歌词加载失败"
                }
                e.printStackTrace()
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending seek-bar updates are removed first, so none of them runs against the player
        // after it is released.
        handler.removeCallbacksAndMessages(null)
        if (mediaPlayer.isPlaying) {
            mediaPlayer.stop()
        }
        mediaPlayer.release()
    }
}
