package com.torbelio.taso;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Starts the player screen on the audio file given as -Daudio=PATH and prints what it shows.
 * Robolectric stands in for Android, and its ShadowMediaPlayer for the device's decoder: it takes
 * any existing file as playable. Surefire's default run leaves this class out; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    @Test
    public void start() {
        File file = new File(System.getProperty("audio", "")).getAbsoluteFile();
        DataSource source = DataSource.toDataSource(file.getPath());
        if (file.isFile()) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(0, 0));
        } else {
            ShadowMediaPlayer.addException(source, new FileNotFoundException(file + " is not a file"));
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/*");
        Audioplayer player = Robolectric.buildActivity(Audioplayer.class, view).setup().get();
        Host.until(() -> true);

        System.out.println("== " + player.getTitle() + " ==");
        print(player.findViewById(android.R.id.content));
        if (player.lastErrorMessage != null) {
            System.out.println("Error: " + player.lastErrorMessage);
        }
    }

    private static void print(View view) {
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
