package com.torbelio.taso;

/**
 * Fills the track info fields from item and the loaded details, then shows dialog 2.
 */
final class Audioplayer$17 implements TrackDetailsListener
{

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.infoTitle = item.title;
        // With null details, artist, album and genre are blank, while title and path still come
        // from item.
        if (trackdetails != null)
        {
            outer.infoArtist = trackdetails.artist;
            outer.infoAlbum = trackdetails.album;
            outer.infoGenre = trackdetails.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoExtra = "";
        outer.infoPath = item.path;
        outer.onTrackInfoChanged();
        outer.trackInfoShown = true;
        outer.refreshViews();
        // Runs last, so the dialog is shown after every info field, trackInfoShown and the views
        // are updated.
        outer.showDialog(2);
    }

    private final AudioItem item;
    final Audioplayer outer;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
