package com.example.musicplayerapp.model

/**
 * Property names match the JSON keys used by the local cache and server.
 */
data class Song(
    val id: Int,
    val title: String,          // 歌名
    val artist: String,         // 演唱者
    val cover: String,          // 封面 URL
    val audio: String,          // .mp3（音频URL）
    val lyrics: String          // .lrc（歌词URL）
)
