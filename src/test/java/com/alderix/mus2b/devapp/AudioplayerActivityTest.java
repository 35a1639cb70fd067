/*
 * Tests AudioplayerActivity through AppHarness, which opens the activity and runs it until a
 * condition holds. A ShadowMediaPlayer create listener collects every player's shadow, so
 * awaitPlaying() can check the newest player's data source. The tests cover playlist save and
 * reload, playing a track from its URL and then from its downloaded file, the offline load error,
 * and the track info dialog or toast.
 */
package com.alderix.mus2b.devapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * In creation order; the last entry is the player the app made most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AppHarness harness;
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws Exception {
        this.harness = new AppHarness();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.players.add(shadow));
    }

    @After
    public void tearDown() {
        this.harness.close();
    }

    private ActivityController<AudioplayerActivity> open() {
        final ActivityController<AudioplayerActivity> controller = this.harness.open();
        this.activity = controller.get();
        // The opened screen is usable only once its list shows three tracks.
        this.harness.await(() -> tracks().getCount() == 3);
        return controller;
    }

    private ListView tracks() {
        return this.activity.findViewById(R.id.tracks);
    }

    private String nowPlaying() {
        return ((TextView) this.activity.findViewById(R.id.now_playing)).getText().toString();
    }

    private String url(int position) {
        return this.activity.tracks.get(position).path;
    }

    private void tap(int position) {
        // A click with no view, with the position also passed as the item id.
        tracks().performItemClick(null, position, position);
    }

    private void awaitPlaying(String path) {
        // Playing counts only when the latest player's data source is this path, so a cached track
        // must be played from its file and not from its URL.
        this.harness.await(() -> AudioService.isPlaying()
                && this.players.get(this.players.size() - 1).getDataSource().equals(DataSource.toDataSource(path)));
    }

    private void choose(int menuItemId, int position) {
        // Feeds the activity a context-menu item that AppHarness builds for this menu id and list
        // position.
        this.activity.onContextItemSelected(AppHarness.menuItem(menuItemId, position));
    }

    @Test
    public void opensWithTheExpandedTracksAndThenWithTheSavedOnes() {
        // Runs the whole lifecycle; closing must write the playlist file and leave the status
        // SAVED.
        open().pause().stop().destroy();
        assertTrue(this.activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.loadStatus(this.activity));

        open();
        // Opening again from the saved playlist sets the status back to FRESH, with "Sunrise"
        // first.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.loadStatus(this.activity));
        assertEquals("Sunrise", tracks().getItemAtPosition(0));
    }

    @Test
    public void playsATrackAndItsCachedFileOnceDownloadedUntilTheDownloadIsDeleted() {
        open();
        tap(0);
        awaitPlaying(url(0));
        this.harness.await(() -> nowPlaying().contains(this.activity.tracks.get(0).title));

        choose(AudioplayerActivity.MENU_DOWNLOAD, 0);
        this.harness.await(() -> this.harness.audioCache.isDownloaded(url(0)));
        final String file = this.harness.audioCache.getFilePath(url(0));
        assertTrue(new File(file).exists());
        this.harness.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Downloaded"));
        // After the download, tapping the same track must play the cached file.
        tap(0);
        awaitPlaying(file);

        choose(AudioplayerActivity.MENU_DELETE_DOWNLOAD, 0);
        this.harness.await(() -> !new File(file).exists() && !this.harness.audioCache.isDownloaded(url(0)));
    }

    @Test
    public void offlineAnUncachedTrackShowsTheLoadError() {
        open();
        final ConnectivityManager connectivity =
                (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network simulates losing the connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(1);
        this.harness.await(() -> this.activity.getString(R.string.offline_not_downloaded).equals(nowPlaying()));
        assertFalse(AudioService.isPlaying());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheTitleAndPathOrTheReadError() {
        open();
        choose(AudioplayerActivity.MENU_TRACK_INFO, 1);
        this.harness.await(() -> this.activity.trackInfoShown);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // Before any download, track 2's info has empty artist and album fields and ends with the
        // track's URL.
        assertTrue(message, message.startsWith("Artist: \nAlbum: \n") && message.endsWith("Path: " + url(1)));
        ShadowDialog.getLatestDialog().dismiss();

        choose(AudioplayerActivity.MENU_DOWNLOAD, 0);
        choose(AudioplayerActivity.MENU_DOWNLOAD, 2);
        this.harness.await(() -> this.harness.audioCache.isDownloaded(url(0))
                && this.harness.audioCache.isDownloaded(url(2)));
        choose(AudioplayerActivity.MENU_TRACK_INFO, 0);
        this.harness.await(() -> this.activity.trackInfoShown);
        message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // Once downloaded, track 1's info shows its tags from AppHarness.TAGS: the first entry as
        // artist, the fourth as genre.
        assertTrue(message, message.startsWith("Artist: " + AppHarness.TAGS.get("sunrise.mp3")[0]));
        assertTrue(message, message.contains("Genre: " + AppHarness.TAGS.get("sunrise.mp3")[3]));

        // Track 3 is downloaded too, yet its info fails and shows a toast instead of a dialog.
        choose(AudioplayerActivity.MENU_TRACK_INFO, 2);
        this.harness.await(() -> this.activity.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
