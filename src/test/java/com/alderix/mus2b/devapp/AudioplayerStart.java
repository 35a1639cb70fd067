/*
 * Runs the app in Robolectric through AppHarness and plays out the user steps named in the "steps"
 * system property. After opening and after each step, it prints the numbered track list, the
 * now-playing text and button, what the player is sounding, open dialogs, any new toast and the
 * notifications seen. Each step triggers the activity through a list click, a context-menu item,
 * the play/pause button or a network change. settle() then waits until that step's condition
 * holds, plus some extra rounds. Throughout these waits, watchNotifications() gathers
 * notifications, which show() prints and then clears.
 */
package com.alderix.mus2b.devapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The app's start: opens the player screen in Robolectric and takes a user's steps from
 * -Dsteps, printing what the screen shows after each. Run it with
 * mvn -q test -Dtest=AudioplayerStart -Dsteps="tap 1, download 1, info 1, delete 1"
 * Steps: tap N, info N, download N, delete N (N counts tracks from 1), pause, offline, online.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {
    /**
     * Kept in a field so settle() can wait through the harness opened in start().
     */
    private AppHarness harness;
    private AudioplayerActivity activity;
    /**
     * The toast count already printed; a higher count means a new toast.
     */
    private int shownToasts;
    /**
     * Shadow of the player created most recently, used by show() to read its data source.
     */
    private ShadowMediaPlayer player;
    /**
     * Keeps the order notifications were first seen in and drops repeats until show() clears it.
     */
    private final Set<String> notificationsSeen = new LinkedHashSet<>();

    @Test
    public void start() throws Exception {
        // Used when no steps are given on the command line.
        final String steps = System.getProperty("steps", "tap 1, download 1, tap 1, info 1, info 2, delete 1");
        try (AppHarness harness = new AppHarness()) {
            this.harness = harness;
            ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = shadow);
            this.activity = harness.open().get();
            harness.await(() -> tracks().getCount() > 0);
            final ConnectivityManager connectivity =
                    (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Kept before any step runs, so "online" can restore the network that "offline"
            // removed.
            final NetworkInfo network = connectivity.getActiveNetworkInfo();
            show("open");
            for (String step : steps.split(",")) {
                final String[] words = step.trim().split("\\s+");
                // Numbers count from 1, so "tap 2" is position 1; a step without a number uses
                // position 0.
                final int position = words.length > 1 ? Integer.parseInt(words[1]) - 1 : 0;
                // Read for every step, including those without a number, so the list must hold at
                // least one track.
                final String url = this.activity.tracks.get(position).path;
                switch (words[0]) {
                    case "tap":
                        tracks().performItemClick(null, position, position);
                        // A tap is done once playback starts or the activity records a load error.
                        settle(() -> AudioService.isPlaying() || this.activity.lastErrorMessage != null);
                        break;
                    case "info":
                        this.activity.onContextItemSelected(AppHarness.menuItem(AudioplayerActivity.MENU_TRACK_INFO, position));
                        // Info ends either with the track info dialog or with a new toast.
                        settle(() -> this.activity.trackInfoShown || ShadowToast.shownToastCount() > this.shownToasts);
                        break;
                    case "download":
                        this.activity.onContextItemSelected(AppHarness.menuItem(AudioplayerActivity.MENU_DOWNLOAD, position));
                        // A download counts as done at its next toast.
                        settle(() -> ShadowToast.shownToastCount() > this.shownToasts);
                        break;
                    case "delete":
                        this.activity.onContextItemSelected(AppHarness.menuItem(AudioplayerActivity.MENU_DELETE_DOWNLOAD, position));
                        settle(() -> !harness.audioCache.isDownloaded(url));
                        break;
                    case "offline":
                    case "online":
                        // The device loses or regains its connection.
                        shadowOf(connectivity).setActiveNetworkInfo(words[0].equals("online") ? network : null);
                        // Network changes wait for nothing, but settle still gives the app its
                        // extra rounds.
                        settle(() -> true);
                        break;
                    case "pause":
                        this.activity.findViewById(R.id.play_pause).performClick();
                        settle(() -> true);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown step: " + step + " (steps: tap N, info N, download N, delete N, pause, offline, online)");
                }
                show(step.trim());
            }
        }
    }

    private ListView tracks() {
        return this.activity.findViewById(R.id.tracks);
    }

    /** Lets the app run until the step is done, and one screen refresh more. */
    private void settle(BooleanSupplier done) {
        this.harness.await(() -> watchNotifications() && done.getAsBoolean());
        final int[] rounds = {0};
        this.harness.await(() -> watchNotifications() && ++rounds[0] > 10);
    }

    private boolean watchNotifications() {
        final NotificationManager notifications =
                (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification present is read on each check, so progress text seen between two
        // show() calls is kept.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            final CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            final int max = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            // Title, then ": text" when the text is not empty, then " progress/max" when max is
            // above 0; a max of 100000 at 5000 adds " 5000/100000".
            this.notificationsSeen.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (text != null && text.length() > 0 ? ": " + text : "")
                    + (max > 0 ? " " + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : ""));
        }
        // Always true, so it only gathers notifications and never changes the condition it is
        // joined to.
        return true;
    }

    private void show(String step) {
        final StringBuilder out = new StringBuilder("\n> " + step + "\n");
        final ListView tracks = tracks();
        for (int i = 0; i < tracks.getCount(); i++) {
            // Tracks are numbered from 1, matching the step numbers.
            out.append("  ").append(i + 1).append(". ").append(tracks.getItemAtPosition(i)).append('\n');
        }
        final TextView nowPlaying = this.activity.findViewById(R.id.now_playing);
        out.append("  [").append(nowPlaying.getText()).append("]  (")
                .append(((TextView) this.activity.findViewById(R.id.play_pause)).getText()).append(")\n");
        // What the device's speaker plays: the track's URL, or its downloaded file.
        for (AudioItem track : this.activity.tracks) {
            final String file = this.harness.audioCache.getFilePath(track.path);
            if (AudioService.isPlaying() && this.player.getDataSource().equals(DataSource.toDataSource(track.path))) {
                out.append("  sound: ").append(track.path).append('\n');
            } else if (AudioService.isPlaying() && file.length() > 0
                    && this.player.getDataSource().equals(DataSource.toDataSource(file))) {
                out.append("  sound: ").append(file).append('\n');
            }
        }
        // Robolectric's removeDialog does not dismiss, so only the screen's current dialogs count.
        for (int id : new int[] {3, 2}) {
            final Dialog dialog = shadowOf(this.activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                out.append("  dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append("\n    ")
                        .append(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).replace("\n", "\n    "))
                        .append('\n');
                if (id == 2) {
                    dialog.dismiss();
                }
            }
        }
        // A toast is printed only once, after the step that raised the count.
        if (this.shownToasts < ShadowToast.shownToastCount()) {
            this.shownToasts = ShadowToast.shownToastCount();
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (String notification : this.notificationsSeen) {
            out.append("  notification: ").append(notification).append('\n');
        }
        // Cleared after printing, so each step lists only the notifications seen since the
        // previous one.
        this.notificationsSeen.clear();
        System.out.print(out);
    }
}
