/*
 * Exercises NetworkClient's request queue and download tasks against a local server started on the
 * test's temporary folder, where serve writes the files that requests fetch. setUp wires two
 * callbacks that append text lines to the shared list seen. Each test triggers work, then await
 * polls the main looper until seen reaches the expected size, and the assertions compare its
 * entries. The range test instead runs RangeDownloadTask directly against one-reply socket servers
 * and then inspects the file and the process's open descriptors.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.LocalServer;

/** Requests and downloads through NetworkClient against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestDownloadTest {
    /**
     * TemporaryFolder gives each test a fresh directory that is deleted afterwards; both the
     * server root and the range test's file live in it.
     */
    @Rule public TemporaryFolder root = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Assertions compare these strings exactly, so the line formats built in setUp must match the
     * expected text.
     */
    private final List<String> seen = new ArrayList<String>();
    private NetworkClient client;

    @Before public void setUp() throws Exception {
        LocalServer.start(root.getRoot());
        client = NetworkClient.create(new Handler(Looper.getMainLooper()), app);
        // Joins type, token, state and the request's result with spaces; a check-install answer,
        // for example, gives "8 check:install 0 {"open":1}".
        client.addTaskCallback((type, token, state, request) ->
                seen.add(type + " " + token + " " + state + " " + request.getResult()));
        client.addUpdateCallback((type, state, task) -> {
            // Only state 103 or a negative state is recorded, so progress updates do not raise the
            // size that await counts.
            if (state == 103 || state < 0) seen.add(task.token + " " + state);
        });
    }

    @After public void tearDown() {
        client.release();
        LocalServer.stop();
    }

    /**
     * The path is relative to the server root and parent folders are created; the returned file
     * lets a test hash exactly the bytes served.
     */
    private File serve(String path, byte[] data) throws Exception {
        File file = new File(root.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Gives up after 20 s; on timeout the assertion message shows what seen holds.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Work queued on the main looper runs only when the test idles it, so callbacks
            // delivered through the client's Handler need this; the sleep gives background threads
            // time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("waited for " + seen, done.getAsBoolean());
    }

    /** A server of the test's own that answers every request with this reply and closes. */
    private static String rawServer(String reply) throws Exception {
        // Port 0 picks a free port; the socket is bound to loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Skips request lines up to the blank line that ends the headers; at stream
                    // end readLine returns null, which throws and ends the thread through the
                    // catch.
                    while (!request.readLine().isEmpty()) {
                    }
                    // The reply is sent verbatim and the socket then closes, so the client sees
                    // the connection end right after it.
                    socket.getOutputStream().write(reply.getBytes("UTF-8"));
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so a thread blocked in accept does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The request path is ignored; every request gets the same reply.
        return "http://127.0.0.1:" + server.getLocalPort() + "/1.apk";
    }

    /** A block fails, leaving the file as it was and closed, when the server sends the whole file or breaks off. */
    @Test public void blockFailsOnAWrongOrBrokenReply() throws Exception {
        File file = root.newFile("1.apk");
        // Ten zero bytes, so any write by a failing task would show up in the comparison below.
        Files.write(file.toPath(), new byte[10]);
        // A ranged request answered with 200 and the whole body must be rejected rather than
        // written.
        RangeDownloadTask whole = new RangeDownloadTask(1, 10,
                rawServer("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n0123456789"), file, 5, 10);
        whole.run();
        assertTrue(whole.failed);
        assertArrayEquals(new byte[10], Files.readAllBytes(file.toPath()));
        RangeDownloadTask broken = new RangeDownloadTask(1, 10, rawServer("HTTP/1.1 206 Partial Content\r\n"
                + "Transfer-Encoding: chunked\r\n\r\n2\r\nab\r\n"), file, 0, 4);
        broken.run();
        assertTrue(broken.failed);
        String path = file.getCanonicalPath();
        // On Linux each open descriptor of the process is a symlink under /proc/self/fd; none
        // pointing at the file's canonical path means the task closed it.
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> path.equals(target(fd))));
        }
    }

    /**
     * A descriptor that vanished or cannot be read gives null, which never equals the path.
     */
    private static String target(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return null;
        }
    }

    @Test public void requestAnswerReachesDownloadControl() throws Exception {
        serve("PushService/checkIsOpen", "{\"open\":1}".getBytes("UTF-8"));
        client.checkInstall(app);
        await(() -> seen.size() == 1);
        assertEquals("8 check:install 0 {\"open\":1}", seen.get(0));
    }

    /** Requests run one at a time; a failed one (404) reports -1 and the queue moves on. */
    @Test public void failedRequestMovesQueueOn() throws Exception {
        // Only the keymap endpoint is served, so checkInstall fails while checkKeymap still runs
        // after it.
        serve("Api/app/CheckControllerKeyMapUpdateTimeAction", "{}".getBytes("UTF-8"));
        client.checkInstall(app);
        client.checkKeymap();
        await(() -> seen.size() == 2);
        // A failed request reports a null result.
        assertEquals("8 check:install -1 null", seen.get(0));
        assertEquals("11 check:keymap 0 {}", seen.get(1));
    }

    @Test public void blockDownloadChecksMd5() throws Exception {
        byte[] data = new byte[4321];
        // Seed 7 yields the same bytes on every run.
        new Random(7).nextBytes(data);
        File served = serve("apk/1.apk", data);
        String md5 = FileHasher.computeHash(served);
        File dir = new File(app.getFilesDir(), "apk");
        String url = "http://push.server-one.example:8080/apk/1.apk";
        MultiDownloadTask good = new MultiDownloadTask(3, url, dir.getPath(), "good.apk", 0, md5);
        good.token = "apk:good";
        // This task is given a hash other than the served file's, so it must fail and leave no
        // file.
        MultiDownloadTask bad = new MultiDownloadTask(3, url + "?bad", dir.getPath(), "bad.apk", 0,
                "0123456789abcdef0123456789abcdef");
        bad.token = "apk:bad";
        // Both tasks must be accepted before either runs.
        assertTrue(client.addDownloadTask(good) && client.addDownloadTask(bad));
        await(() -> seen.size() == 2);
        // The two tasks may finish in either order, so the check uses contains instead of indexes.
        assertTrue(seen.toString(), seen.contains("apk:good 103") && seen.contains("apk:bad -3"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "good.apk").toPath()));
        assertFalse(new File(dir, "bad.apk").exists());
        assertEquals(1, dir.list().length); // no block or temp files left
    }
}
