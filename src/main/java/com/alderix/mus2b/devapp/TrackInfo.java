/*
 * Holds the artist, album, year and genre read for one track, fixed at construction.
 */
package com.alderix.mus2b.devapp;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
