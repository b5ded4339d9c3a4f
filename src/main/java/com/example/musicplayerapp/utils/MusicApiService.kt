/*
 * Fetches catalogue data over HTTP from a base URL read on each call. One fetch reads a top-level
 * JSON array of names, the other reads an array of song objects under a title-named path, and the
 * URL builder composes file addresses under that same path. Both fetches open a GET connection,
 * read the body line by line, then close the reader and disconnect in a finally block before
 * parsing. Any exception is printed and the list built so far is returned, so callers get an empty
 * or partial list rather than an error.
 */
package com.example.musicplayerapp.utils

import com.example.musicplayerapp.model.Song
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class MusicApiService {
    companion object {
        // The Java system property music.base.url points the app at another server, such as the
        // stand-in in stubs/; it is read on every call.
        private val BASE_URL: String get() = System.getProperty("music.base.url", "https://music.example")
        /**
         * Also a getter, so it rebuilds from the current property each time it is read.
         */
        private val SONGS_LIST_URL: String get() = "$BASE_URL/songs.json"
    }

    /**
     * 服务器的 songs.json 内容像这样：
     *    [
     *      "music_1",
     *      "music_2",
     *      "music_3"
     *    ]
     */
    fun getAllSongs(): List<String> {
        val songs = mutableListOf<String>()
        try {
            val url = URL(SONGS_LIST_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connect()

            val response = StringBuilder()
            // HttpURLConnection throws IOException from inputStream on error status codes, which
            // the outer catch turns into an empty list.
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            try {
                // readLine strips line breaks, so the lines are joined with no separator; JSON
                // treats line breaks between tokens as whitespace, so parsing is unaffected.
                while (reader.readLine().also { line = it } != null) response.append(line)
            } finally {
                reader.close()
                connection.disconnect()
            }

            val jsonArray = JSONArray(response.toString())
            for (i in 0 until jsonArray.length()) {
                songs.add(jsonArray.getString(i))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return songs
    }

    /**
     * 服务器的 <title>/songs.json 是歌曲对象数组，
     * 每项包含 id、title、artist、cover、audio、lyrics 字段
     */
    fun getSongsByTitle(title: String): List<Song> {
        val songs = mutableListOf<Song>()
        try {
            val url = URL("$BASE_URL/$title/songs.json")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connect()

            val response = StringBuilder()
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            try {
                while (reader.readLine().also { line = it } != null) response.append(line)
            } finally {
                reader.close()
                connection.disconnect()
            }

            val jsonArray = JSONArray(response.toString())
            for (i in 0 until jsonArray.length()) {
                val item: JSONObject = jsonArray.getJSONObject(i)

                // Arguments are positional, so they must follow Song's constructor order: id,
                // title, artist, cover, audio, lyrics.
                songs.add(
                    Song(
                        item.getInt("id"),
                        item.getString("title"),
                        item.getString("artist"),
                        item.getString("cover"),
                        item.getString("audio"),
                        item.getString("lyrics")
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return songs
    }

    /**
     * 构建音乐文件的完整URL
     * @param title 音乐名
     * @param fileName 文件名（如 song.mp3）
     * @return 文件的完整URL
     */
    fun buildMusicFileUrl(title: String, fileName: String): String {
        return "$BASE_URL/$title/$fileName"
    }
}
