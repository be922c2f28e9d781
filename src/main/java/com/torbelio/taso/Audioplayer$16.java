package com.torbelio.taso;

/**
 * Passes an AudioLoader result for one AudioItem back to the owning Audioplayer.
 */
final class Audioplayer$16 implements AudioLoader.Listener
{

    @Override
    public final void onLoaded(AudioSource audiosource)
    {
        outer.onAudioSourceLoaded(item, audiosource);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message. All other codes are dropped.
        if (i == -3 || i == -1)
        {
            outer.lastErrorMessage = s;
        }
    }

    private final AudioItem item;
    final Audioplayer outer;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
