/*
 * Checks when ControllerKeyMapManager reads the key map from its local file and when it downloads
 * one, against a local server whose responses are files written under the temporary folder.
 * serve() writes the server's update-time answer and map body, map() builds map XML with a chosen
 * time, device and size, and await() idles the main looper until a condition holds or 20 seconds
 * pass. The manager singleton is reset and the server started before each test, and both undone
 * after, so every test starts with no loaded map.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.controller.ControllerFiles;
import com.brisato.lib.controller.ControllerServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.LocalServer;

/** The key map is loaded from its file or downloaded from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeyMapTest {
    /**
     * Root of the files the local server answers with.
     */
    @Rule public TemporaryFolder root = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Main-thread handler passed to getInstance; the tests idle the main looper so work it
     * receives runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File local;

    @Before public void setUp() throws Exception {
        ControllerKeyMapManager.getInstance(app, null).exit(); // a fresh singleton in any order
        LocalServer.start(root.getRoot());
        // The path the manager keeps its map at; tests write it to seed a local map and read it to
        // check downloads.
        local = new File(ControllerFiles.getKeyMapDir(app), ControllerFiles.keyMapFileName);
    }

    @After public void tearDown() {
        ControllerKeyMapManager.getInstance(app, null).exit();
        LocalServer.stop();
    }

    /** A map with one device of driver type 4, padded to size bytes when size > 0 (else past 20000). */
    private static String map(long time, String device, int size) {
        // The first device has driver type 4 and maps key 188 to 96; "Pad Two" has driver type 2
        // and no keys.
        String xml = "<keymap time=\"" + time + "\" version=\"3\">"
                + "<device name=\"" + device + "\" driver=\"4\"><key from=\"188\" to=\"96\"/></device>"
                + "<device name=\"Pad Two\" driver=\"2\"/><!--";
        // Spaces inside the trailing comment pad the text to exactly target characters, all ASCII,
        // so also target bytes: size 20000 gives the 20000-byte file smallFileRejected asserts,
        // size 0 gives 20100. Text already longer than target is left unpadded.
        int target = size > 0 ? size : 20100;
        StringBuilder out = new StringBuilder(xml);
        while (out.length() < target - "--></keymap>".length()) out.append(' ');
        return out.append("--></keymap>").toString();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * checkTime is the map time the server reports; the tests pair it with a local map's time
     * attribute to choose between replacing and keeping the file.
     */
    private void serve(long checkTime, String mapText) throws Exception {
        write(new File(root.getRoot(), "Api/app/CheckControllerKeyMapUpdateTimeAction"),
                "{\"controllerKeyMapTime\":" + checkTime + "}");
        write(new File(root.getRoot(), "Api/app/loadControllerKeyMap"), mapText);
    }

    /**
     * Fails with a plain assertion if the condition still does not hold after 20 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void serviceLoadsMapFromServer() throws Exception {
        serve(2000, map(2000, "Gamepad X", 0));
        // Registering a controller service is enough to start the load; the test never calls
        // loadKeyMap itself.
        new ControllerServiceImpl(false, app).register();
        ControllerKeyMapManager keyMaps = ControllerKeyMapManager.getInstance(app, handler);
        await(() -> keyMaps.findDevice("Gamepad X") != null);
        // The lookup matches although the name has spaces around it.
        assertEquals(96, keyMaps.findDevice(" Gamepad X ").getMappedKey(188));
        assertNull(keyMaps.findDevice("Pad Two")); // only driver type 4 is looked up
        // The downloaded map was saved to the local file, past the 20000-byte limit.
        assertTrue(local.length() > 20000);
    }

    /** A map file of 20000 bytes is deleted unread and the server's map is loaded instead. */
    @Test public void smallFileRejected() throws Exception {
        write(local, map(2000, "Small Pad", 20000));
        assertEquals(20000, local.length());
        serve(2000, map(2000, "Gamepad X", 0));
        ControllerKeyMapManager keyMaps = ControllerKeyMapManager.getInstance(app, handler);
        keyMaps.loadKeyMap(false);
        await(() -> keyMaps.findDevice("Gamepad X") != null);
        // The 20000-byte file was never parsed, so its device is unknown.
        assertNull(keyMaps.findDevice("Small Pad"));
    }

    /**
     * Server time 2000 is newer than the file's 1000, so the file is replaced by the download and
     * its device disappears.
     */
    @Test public void newerServerTimeReplacesFile() throws Exception {
        write(local, map(1000, "Local Pad", 0));
        serve(2000, map(2000, "Gamepad X", 0));
        ControllerKeyMapManager keyMaps = ControllerKeyMapManager.getInstance(app, handler);
        keyMaps.loadKeyMap(false);
        await(() -> keyMaps.findDevice("Gamepad X") != null);
        assertNull(keyMaps.findDevice("Local Pad"));
    }

    @Test public void olderServerTimeLeavesFile() throws Exception {
        String text = map(2000, "Local Pad", 0);
        write(local, text);
        serve(1000, map(1000, "Gamepad X", 0));
        ControllerKeyMapManager keyMaps = ControllerKeyMapManager.getInstance(app, handler);
        keyMaps.loadKeyMap(false);
        // Waits for both the local map to load and the check time to be stored in the
        // "brisato_sdk" preferences, which shows the server was asked.
        await(() -> keyMaps.findDevice("Local Pad") != null && app.getSharedPreferences("brisato_sdk",
                Context.MODE_PRIVATE).getLong("check_keymap_time", 0) != 0);
        Thread.sleep(1000); // a download, had one started, takes milliseconds here
        shadowOf(Looper.getMainLooper()).idle();
        // Server time 1000 is older than the file's 2000, so the file stays byte for byte as
        // written.
        assertEquals(text, new String(Files.readAllBytes(local.toPath()), "UTF-8"));
        assertNotNull(keyMaps.findDevice("Local Pad"));
    }
}
