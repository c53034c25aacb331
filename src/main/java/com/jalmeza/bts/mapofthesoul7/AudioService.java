/*
 * Keeps the last playlist that PlaylistManager loaded fresh and the last one it expanded, in
 * volatile static fields so any thread reads the newest.
 */
package com.jalmeza.bts.mapofthesoul7;

/**
 * Stand-in for the audio player, which is not part of this project: its two hooks only keep the
 * playlist that the playlist manager hands them.
 */
public class AudioService {
	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}
