package com.alderix.mus2b.devapp;

import android.widget.Toast;

final class Audioplayer_1612976844_e6729d9a0d$19 implements Runnable {
    final Audioplayer_1612976844_e6729d9a0d this$0;

    Audioplayer_1612976844_e6729d9a0d$19(Audioplayer_1612976844_e6729d9a0d activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first so it does not stay on screen behind the toast; duration 1 is
        // Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
