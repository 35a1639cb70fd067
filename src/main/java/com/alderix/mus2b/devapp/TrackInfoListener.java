/*
 * Receives one track's tags; the implementations here accept a null info.
 */
package com.alderix.mus2b.devapp;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
