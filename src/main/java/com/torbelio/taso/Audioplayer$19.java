package com.torbelio.taso;

import android.widget.Toast;

/**
 * Drops dialog 3 and reports the failure as a toast. 1 equals Toast.LENGTH_LONG.
 */
final class Audioplayer$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer outer;

    Audioplayer$19(Audioplayer audioplayer)
    {
        outer = audioplayer;
    }
}
