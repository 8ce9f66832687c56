/*
 * Exercises CacheManager end to end under Robolectric. Each test plays URLs through the real proxy
 * against a stub server, which is given a folder holding a.mp4 (300000 random bytes) and collects
 * stats reports. play() acts as the player, returning the body or null and recording the status.
 * await() polls a condition while idling the main looper, so callbacks posted there can run.
 */
package com.velberia.media.httpcache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velberia.media.httpcache.file.CacheFile;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public final class CacheManagerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final byte[] source = new byte[300000];
    private final List<Integer> percents = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StubServer stub;
    private CacheManager manager;
    private String url;
    private String missing;
    private int status;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(source);
        File media = folder.newFolder();
        Files.write(new File(media, "a.mp4").toPath(), source);
        stub = new StubServer(0, media);
        String base = "http://localhost:" + stub.server.getAddress().getPort();
        url = base + "/a.mp4";
        // missing names no file in the media folder, so the tests expect its source to fail.
        missing = base + "/gone";
        CacheConfig config = new CacheConfig();
        config.cacheDir = folder.newFolder().getPath();
        config.statsUrl = base + "/stats";
        config.probeUrl = base + "/probe";
        manager = new CacheManager(RuntimeEnvironment.getApplication(), config);
        manager.addLogEventListener(events::add);
        manager.start();
    }

    @After
    public void tearDown() throws IOException {
        manager.stop();
        stub.server.stop(0);
    }

    @Test
    public void playCachesTheSourceAndReplaysItWithoutTheOrigin() throws Exception {
        assertArrayEquals(source, play(url, -1));
        assertArrayEquals(source, Files.readAllBytes(Paths.get(path())));
        // Opens a CacheFile with block size and timeout 1 only to ask whether the .done marker
        // exists.
        assertTrue(new CacheFile(path(), 1, url, 1).isComplete());
        // With the origin stopped, the second play can only come from the cache.
        stub.server.stop(0);
        assertArrayEquals(source, play(url, -1));
    }

    @Test
    public void rangeGets206FromItsStartUnlessRangeIsIgnored() throws Exception {
        assertArrayEquals(Arrays.copyOfRange(source, 1000, source.length), play(url, 1000));
        assertEquals(206, status);
        manager.setIgnoreRange(url, true);
        // With ignoreRange set, the same Range request returns the whole file with a 200.
        assertArrayEquals(source, play(url, 1000));
        assertEquals(200, status);
    }

    @Test
    public void concurrentPlaysShareOneDownload() throws Exception {
        manager.getConfig().resolver = new HostResolver() {
            @Override
            public Address resolve(String target) {
                LockSupport.parkNanos(500_000_000L); // both plays arrive before the source opens
                return super.resolve(target);
            }
        };
        Collections.nCopies(2, url).parallelStream().map(target -> play(target, -1))
                .forEach(played -> assertArrayEquals(source, played));
        // Two plays must make only one fetch from the origin.
        assertEquals(1, stub.mediaRequests.get());

        // Removing the marker makes the fully written cache file count as incomplete again.
        new File(path() + ".done").delete();
        CompletableFuture.runAsync(() -> play(url, -1));
        Thread.sleep(200);
        manager.reset(url); // its end must not stop the next play
        assertArrayEquals(source, play(url, -1));
    }

    @Test
    public void backgroundDownloadResumesWithRisingPercents() throws Exception {
        // One third of the source is cached beforehand, and 100000 * 100 / 300000 = 33, so every
        // reported percent must be above 33 and rising.
        Files.write(Paths.get(path()), Arrays.copyOf(source, 100000));
        manager.addCacheStatusListener(url, this::status);
        manager.startBackgroundDownload(url);
        manager.startBackgroundDownload(url); // only the second writes
        Thread.sleep(500);
        await(() -> percents.contains(100));
        for (int i = 0; i < percents.size(); i++) {
            assertTrue(percents.get(i) > (i == 0 ? 33 : percents.get(i - 1)));
        }
        assertArrayEquals(source, Files.readAllBytes(Paths.get(path())));
        assertTrue(new CacheFile(path(), 1, url, 1).isComplete());
    }

    @Test
    public void listenersGetCallbacksOnTheLooperUntilRemovedOrReset() throws Exception {
        // This listener fails the test if it is ever called, which proves that removal works.
        OnCacheStatusListener removed = (target, total, percent) -> fail();
        manager.addCacheStatusListener(url, this::status);
        manager.addCacheStatusListener(url, removed);
        manager.removeCacheStatusListener(url, removed);
        play(url, -1);
        await(() -> percents.contains(100));

        manager.addErrorListener(missing, errors::add);
        manager.startBackgroundDownload(missing);
        // A failed background download is expected to report 1005, and a failed play 1001.
        await(() -> errors.contains(ErrorCode.BACKGROUND_DOWNLOAD_ERROR.getErrCode()));
        play(missing, -1);
        await(() -> errors.contains(ErrorCode.SOURCE_ERROR.getErrCode()));
        errors.clear();
        // No error may arrive after reset, even once queued looper work has run, so the test
        // expects reset to drop the listeners.
        manager.reset(missing);
        play(missing, -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.isEmpty());
    }

    @Test
    public void sizeLimitEndsTheDownloadAndTheResponses() throws Exception {
        manager.setSizeLimit(url, 100000);
        assertArrayEquals(Arrays.copyOf(source, 100000), play(url, -1));
        // The cache file itself must stop at the limit, not just the response.
        assertEquals(100000, new File(path()).length());
    }

    @Test
    public void statsReachCollectorAndLogListenersUntilDisabled() throws Exception {
        play(url, -1);
        play(missing, -1);
        for (List<String> messages : Arrays.asList(events, stub.reports)) {
            await(() -> find(messages, "startCache", url) != null
                    && find(messages, "stopCache", url) != null
                    && find(messages, "error", missing) != null);
        }
        manager.setStatsEnabled(false);
        // The query gives a different cache key and file, so messages for this URL carry a
        // different cache id.
        String other = url + "?other";
        play(other, -1);
        await(() -> find(stub.reports, "stopCache", other) != null);
        // Disabling stats is expected to silence log listeners while the collector still gets the
        // stopCache report.
        assertFalse(String.join("", events).contains(manager.getCacheId(other)));
    }

    @Test
    public void probeReportCarriesClientDnsAndServerAddresses() throws Exception {
        play(url, -1);
        await(() -> find(events, "probe", url) != null);
        JSONObject probe = new JSONObject(find(events, "probe", url));
        // Everything runs on this machine, so client, server and domain resolve to loopback and
        // localhost.
        assertEquals("127.0.0.1", probe.getString("clientIp"));
        assertEquals(StubServer.localDnsIp(), probe.getString("ldnsIp"));
        assertEquals("127.0.0.1", probe.getString("serverIp"));
        assertEquals("localhost", probe.getString("domain"));
    }

    private String path() {
        return manager.getConfig().getCachePath(url);
    }

    private void status(String target, long total, int percent) {
        // Cache status callbacks must arrive on the main looper.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        percents.add(percent);
    }

    private byte[] play(String target, long from) {
        try {
            URL proxy = new URL(manager.getProxyUrl(target));
            HttpURLConnection connection = (HttpURLConnection) proxy.openConnection();
            if (from >= 0) {
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            status = connection.getResponseCode();
            return connection.getInputStream().readAllBytes();
        } catch (IOException e) {
            // An error status makes getInputStream throw, so play returns null while status keeps
            // that code.
            return null;
        }
    }

    /**
     * Matches the type as a quoted JSON string plus the target's cache id.
     */
    private String find(List<String> messages, String type, String target) {
        return messages.stream().filter(message -> message.contains("\"" + type + "\"")
                && message.contains(manager.getCacheId(target))).findFirst().orElse(null);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times 20 ms, about 10 seconds, idling the main looper each round so that
        // posted callbacks run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs callbacks posted just as the condition turned true, before the final
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
