/*
 * Runs real HTTP downloads through AudioCacheService against a loopback HttpServer that serves an
 * audio body and an HTML page. Each download goes through onStartCommand, then Host runs whatever
 * services were started and collects the DOWNLOADED, ALREADY_IN_CACHE and ERROR local broadcasts.
 * The server is started before the service is created. Teardown destroys the service, unregisters
 * the receiver and stops the server, in that order.
 */
package com.torbelio.taso;

import static com.torbelio.taso.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.torbelio.taso.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Body served for /song.mp3, compared byte for byte with the file the download writes.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};

    /**
     * Registered as each test instance is built, and unregistered in tearDown so receivers do not
     * pile up across tests.
     */
    private final Host host = new Host(BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR);
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/song.mp3", "audio/mpeg", AUDIO);
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        service = controller.create().get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.close();
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length equals the body length, so the client receives exactly these
            // bytes and the response ends there.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String url) {
        // The service is driven directly with start id 1, then every service it started is run so
        // the download completes.
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url), 0, 1);
        host.runStartedServices();
    }

    @Test
    public void downloadLandsInTheCacheFolderOnce() throws Exception {
        String url = url("/song.mp3");
        download(url);

        // The path from the DOWNLOADED broadcast must hold the served bytes, sit directly in the
        // cache directory, and match the recorded item.
        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        CacheItem item = service.getItem(url);
        assertEquals(path, item.path);
        assertTrue(item.downloaded);
        assertEquals(CacheStatus.DOWNLOADED, item.status);

        // A second request for the same URL answers ALREADY_IN_CACHE with the same path, and
        // leaves the service out of the foreground.
        download(url);
        assertEquals(path, host.await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnErrorAndLeavesNoFile() {
        String url = url("/page.html");
        download(url);

        Intent error = host.await(BROADCAST_ERROR);
        // The failing URL travels in an extra whose key is written out literally here.
        assertEquals(url, error.getStringExtra("com.torbelio.taso.extra.FILE"));
        String message = error.getStringExtra(EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getItem(url).status);
        // The rejected response must leave no file at the path the item was given.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertNull(host.find(BROADCAST_DOWNLOADED));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = url("/song.mp3");
        // The download is started while userA is the current cache file, then the service switches
        // to userB before the started work runs.
        service.switchToFile("userA", false);
        service.download(url);
        service.switchToFile("userB", false);
        host.runStartedServices();

        // peekNextStartedService looks without removing, so the updater intent is still there for
        // runStartedServices to run.
        Host.until(() -> shadowOf(host.app).peekNextStartedService() != null);
        Intent update = shadowOf(host.app).peekNextStartedService();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        host.runStartedServices();

        String path = host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        AudioCacheMap userA = new AudioCacheMap();
        // A fresh map loaded from storage shows the result was written to userA's file, while the
        // service now on userB does not track the URL.
        userA.load(host.app, "userA", new CancelToken());
        assertEquals(path, userA.getItemPath(url));
        assertTrue(userA.hasCachedFile(url));
        assertFalse(service.isTracked(url));
    }
}
