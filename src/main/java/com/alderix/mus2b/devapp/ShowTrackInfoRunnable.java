package com.alderix.mus2b.devapp;

/**
 * Shows the track info dialog with only title and source, clearing the other fields, for when no
 * details are available.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1612976977_14c0e81102 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audioplayer_1612976977_14c0e81102 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Audioplayer_1612976977_14c0e81102.access$4500(this.activity);
        Audioplayer_1612976977_14c0e81102.access$4700(this.activity);

        this.activity.trackInfoTitle = item.title;

        this.activity.trackInfoHeading = "";
        this.activity.trackInfoSubheading = "";
        this.activity.trackInfoDetails = "";

        this.activity.trackInfoNote = "";
        this.activity.trackInfoSource = item.source;

        Audioplayer_1612976977_14c0e81102.access$4300(this.activity);

        // The ready flag must be set before showDialog(2) so the dialog uses these fields.
        this.activity.trackInfoReady = true;

        this.activity.showDialog(2);
    }
}
