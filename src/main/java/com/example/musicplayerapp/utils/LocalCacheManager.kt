/*
 * Keeps a list of Song records in one JSON file in the app's internal files directory and reads it
 * back. Saving turns each song into an object with six keys and replaces the file, and loading
 * parses the same file with the same keys, so the two key sets must change together. The existence
 * check and the delete resolve the same path, so the four methods share only this file and the
 * Context's filesDir.
 */
package com.example.musicplayerapp.utils

import android.content.Context
import android.util.Log
import com.example.musicplayerapp.model.Song
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes song data as JSON and stores it in the app's files directory
 */
class LocalCacheManager(private val context: Context) {

    companion object {
        private const val TAG = "LocalCacheManager"
        /**
         * All four methods resolve this name inside context.filesDir, so renaming it leaves any
         * earlier file unread.
         */
        private const val CACHE_FILE_NAME = "songs_cache.json"
    }

    /**
     * 缓存歌曲列表
     */
    fun saveSongsToCache(songs: List<Song>) {
        try {
            val jsonArray = JSONArray()
            for (song in songs) {
                val item = JSONObject().apply {
                    put("id", song.id)
                    put("title", song.title)
                    put("artist", song.artist)
                    put("cover", song.cover)
                    put("audio", song.audio)
                    put("lyrics", song.lyrics)
                }
                jsonArray.put(item)
            }
            context.filesDir.let { dir ->
                val file = File(dir, CACHE_FILE_NAME)
                // FileOutputStream opens without append, so each save replaces the whole file;
                // saving an empty list writes an empty JSON array. toByteArray and readText both
                // default to UTF-8, so the encoding matches on load.
                FileOutputStream(file).use { fos ->
                    fos.write(jsonArray.toString().toByteArray())
                }
            }
        } catch (e: IOException) {
            // Write failures are only logged, so callers cannot tell that the file may still hold
            // the previous list.
            Log.e(TAG, "Error saving songs to cache", e)
        }
    }

    /**
     * 从缓存加载歌曲列表
     */
    fun loadSongsFromCache(): List<Song> {
        return try {
            val file = File(context.filesDir, CACHE_FILE_NAME)
            // A missing file gives the same empty list as a corrupt one, so callers cannot tell
            // the two apart.
            if (!file.exists()) return emptyList()

            val jsonString = file.readText()
            val jsonArray = JSONArray(jsonString)

            val songs = mutableListOf<Song>()
            for (i in 0 until jsonArray.length()) {
                // getJSONObject, getInt and getString throw JSONException on a missing key or
                // wrong type; the catch below then discards every song already parsed.
                val item = jsonArray.getJSONObject(i)

                songs.add(
                    Song(
                        id = item.getInt("id"),
                        title = item.getString("title"),
                        artist = item.getString("artist"),
                        cover = item.getString("cover"),
                        audio = item.getString("audio"),
                        lyrics = item.getString("lyrics")
                    )
                )
            }
            songs
        } catch (e: Exception) {
            Log.e(TAG, "Error loading songs from cache", e)
            emptyList()
        }
    }

    /**
     * Whether there is cached data
     */
    fun hasCache(): Boolean {
        return File(context.filesDir, CACHE_FILE_NAME).exists()
    }

    /**
     * Clear the cache
     */
    fun clearCache() {
        val file = File(context.filesDir, CACHE_FILE_NAME)
        if (file.exists()) {
            file.delete()
        }
    }
}
