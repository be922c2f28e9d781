package com.torbelio.taso;

/**
 * Gives the same result as Audioplayer$17 with null details: only title and path come from item.
 * refreshViews here runs before the fields change.
 */
final class Audioplayer$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.refreshViews();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoExtra = "";
        outer.infoPath = item.path;
        outer.onTrackInfoChanged();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    private final AudioItem item;
    final Audioplayer outer;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
