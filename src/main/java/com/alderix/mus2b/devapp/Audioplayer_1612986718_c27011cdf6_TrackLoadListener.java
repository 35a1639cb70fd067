/*
 * Forwards one AudioLoader outcome to the activity: onLoaded passes the AudioItem stored at
 * construction, with the result, to onAudioLoaded, and onLoadFailed only ever writes
 * lastErrorMessage.
 */
package com.alderix.mus2b.devapp;

final class Audioplayer_1612986718_c27011cdf6_TrackLoadListener implements AudioLoader.AudioLoadListener {
    final Audioplayer_1612986718_c27011cdf6 activity;
    final AudioItem item;
    
    Audioplayer_1612986718_c27011cdf6_TrackLoadListener(Audioplayer_1612986718_c27011cdf6 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onLoaded(AudioResult audioResult) {
        this.activity.onAudioLoaded(this.item, audioResult);
    }
    
    @Override
    public final void onLoadFailed(String message, int code) {
        // Codes -3 and -1 fall through to the same store; any other code matches no case and is
        // ignored.
        switch(code) {
            case -3:
            case -1:
                this.activity.lastErrorMessage = message;
                break;
        }
    }
}
