/*
 * Listener for one AudioLoader request: a loaded result is forwarded to onAudioLoaded with its
 * AudioItem, while a failure shows nothing and at most updates lastErrorMessage.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612976844_e6729d9a0d_TrackLoadListener implements AudioLoader.AudioLoadListener {
    final Audioplayer_1612976844_e6729d9a0d activity;
    final AudioItem audioItem;

    Audioplayer_1612976844_e6729d9a0d_TrackLoadListener(Audioplayer_1612976844_e6729d9a0d activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        // The item stored at construction is passed along, which ties the result to the track that
        // was requested.
        this.activity.onAudioLoaded(this.audioItem, result);
    }

    @Override
    public final void onLoadFailed(String message, int code) {
        // keep the message reported with codes -3 and -1
        if ((code == -3) || (code == -1))
            activity.lastErrorMessage = message;
    }
}
