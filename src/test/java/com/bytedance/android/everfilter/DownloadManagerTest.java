/*
 * Exercises the download queue end to end against a local FilterBackend. Each test enqueues
 * through DownloadManager, then pumps the main looper until the Recorder listener has seen a start
 * event and one end event. It then checks those events, the progress counters and the bytes on
 * disk. The settings endpoint doubles as a known file, since its body must equal
 * stubs/settings.json.
 */
package com.bytedance.android.everfilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.android.everfilter.backend.FilterBackend;
import com.bytedance.android.everfilter.utils.download.DownloadInfo;
import com.bytedance.android.everfilter.utils.download.DownloadListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private final OkHttpClient client = new OkHttpClient();
    private final String folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads").getPath();
    private HttpServer backend;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; base is built from the port the server
        // actually got.
        backend = FilterBackend.start(0);
        base = "http://127.0.0.1:" + backend.getAddress().getPort();
    }

    @After
    public void tearDown() {
        backend.stop(0);
    }

    /** Records what the queue reports, in order. */
    static class Recorder implements DownloadListener {
        final List<String> events = new ArrayList<>();
        long written;
        long total;

        @Override public void preDownload() {
            events.add("pre");
        }

        /**
         * Keeps only the latest values, so after the last progress update both should equal the
         * body length.
         */
        @Override public void updateProcess(DownloadInfo downloadInfo) {
            written = downloadInfo.getDownloadedSize();
            total = downloadInfo.getTotalSize();
        }

        @Override public void finishDownload(DownloadInfo downloadInfo, File file) {
            events.add("finish " + file.getName());
        }

        @Override public void errorDownload(int code) {
            events.add("error " + code);
        }
    }

    private Recorder enqueue(String url, String name) throws InterruptedException {
        Recorder recorder = new Recorder();
        assertTrue(DownloadManager.getInstance(RuntimeEnvironment.getApplication()).enqueue(client, url, folder, name, recorder, true));
        // Two events means the start event plus one end event, either finish or error. await idles
        // the main looper so that onPostExecute can run.
        ShinKaiActivityTest.await(() -> recorder.events.size() == 2);
        return recorder;
    }

    @Test
    public void downloadsEachFileWholeWithProgress() throws Exception {
        byte[] settings = Files.readAllBytes(Paths.get("stubs", "settings.json"));
        // Downloading two files in turn checks that one manager serves successive downloads, each
        // landing whole under its own name.
        for (String name : new String[]{"a.json", "b.json"}) {
            Recorder recorder = enqueue(base + "/settings", name);
            assertEquals(List.of("pre", "finish " + name), recorder.events);
            assertEquals(settings.length, recorder.written);
            // The backend states the body length, so the total equals the byte count instead of
            // -1.
            assertEquals(settings.length, recorder.total);
            assertArrayEquals(settings, Files.readAllBytes(Paths.get(folder, name)));
        }
    }

    @Test
    public void reportsErrorsAndRefusesBadArguments() throws Exception {
        assertEquals(List.of("pre", "error 404"), enqueue(base + "/results/none.jpg", "none.jpg").events);

        int closed;
        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String code = enqueue("http://127.0.0.1:" + closed + "/settings", "c.json").events.get(1);
        // The event reads like "error -1"; substring(6) drops "error" and the following space
        // before the number is parsed.
        assertTrue(code, Integer.parseInt(code.substring(6)) < 0);

        DownloadManager manager = DownloadManager.getInstance(null);
        // A string that is not a URL makes the DownloadInfo constructor throw, and enqueue is
        // expected to answer false.
        assertFalse(manager.enqueue(client, "not a url", folder, "d.json", new Recorder(), true));
        File plainFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain");
        assertTrue(plainFile.createNewFile());
        // A folder beneath a plain file cannot be made, which the constructor reports as
        // FileNotFoundException; enqueue must again answer false.
        assertFalse(manager.enqueue(client, base + "/settings", new File(plainFile, "sub").getPath(), "e.json", new Recorder(), true));
    }
}
