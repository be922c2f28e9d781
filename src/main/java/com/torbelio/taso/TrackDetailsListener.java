package com.torbelio.taso;

/**
 * Hears the details read for a track; null when there were none.
 */
public interface TrackDetailsListener {
    void onTrackDetails(TrackDetails trackDetails);
}
