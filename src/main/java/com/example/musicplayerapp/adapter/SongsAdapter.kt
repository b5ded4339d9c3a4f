/*
 * Builds one SongViewHolder per row from item_song, keeping its title and artist TextViews so
 * binding does not look them up again. onBindViewHolder then fills those views from the song at
 * that position and points the row's click at that song, so a tap reaches the owner through
 * onClick.
 */
package com.example.musicplayerapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.musicplayerapp.R
import com.example.musicplayerapp.model.Song

/**
 * Shows the very list it is given, one item_song row a song; the owner refills that list in place
 * and calls notifyDataSetChanged.
 */
class SongsAdapter(
    private val songs: List<Song>,
    private val onClick: (Song) -> Unit
) : RecyclerView.Adapter<SongsAdapter.SongViewHolder>() {

    class SongViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.song_title)
        val artist: TextView = view.findViewById(R.id.song_artist)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder =
        SongViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false))

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val song = songs[position]
        holder.title.text = song.title
        holder.artist.text = song.artist
        // The listener captures the song bound now, so a recycled holder that is rebound later
        // calls onClick with its new song.
        holder.itemView.setOnClickListener { onClick(song) }
    }

    override fun getItemCount(): Int = songs.size
}
