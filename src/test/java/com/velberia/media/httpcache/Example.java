/*
 * Plays the URL from the url system property twice through a proxy with default settings, printing
 * log events, cache percentages and each play's byte count. It then prints the cache file path.
 * The second play can be served from the file that the first play cached.
 */
package com.velberia.media.httpcache;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class Example {
    @Test
    public void play() throws Exception {
        String url = System.getProperty("url");
        CacheManager manager =
                new CacheManager(RuntimeEnvironment.getApplication(), new CacheConfig());
        manager.addLogEventListener(message -> System.out.println("log event: " + message));
        manager.addCacheStatusListener(url, (target, total, percent) ->
                System.out.println("cached " + percent + "% of " + total + " bytes"));
        manager.start();
        for (int i = 1; i <= 2; i++) {
            try (InputStream in = new URL(manager.getProxyUrl(url)).openStream()) {
                System.out.println("play " + i + ": " + in.readAllBytes().length + " bytes");
            }
        }
        // Waits, then idles the main looper so status callbacks posted there are printed before
        // stop().
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("cache file: " + manager.getConfig().getCachePath(url));
        manager.stop();
    }
}
