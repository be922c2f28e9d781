package com.torbelio.taso;

/**
 * One playable audio file: its title and its path on the device.
 */
public class AudioItem {
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
