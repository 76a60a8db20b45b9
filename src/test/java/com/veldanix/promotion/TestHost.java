/*
 * Prepares each test's environment. start copies example/server into a new temporary folder and
 * serves it. It publishes the server's url through a system property, makes a fresh activity the
 * current Unity activity, and resets helper statics by reflection. stop and startServer let a test
 * take the server down or restart it on the same folder. waitFor lets background work finish while
 * main-looper tasks run.
 */
package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import promotionserver.PromotionServer;

/**
 * The hosts' part for a test: the server stand-in on a copy of the example's inputs, a fresh
 * activity as Unity's, and fresh singletons, which outlive a test in Robolectric's class loader.
 */
class TestHost {
    static final String BUNDLE = "com.veldanix.promotion";
    static File folder;
    static PromotionServer server;
    static Activity activity;

    static void start(boolean appOpenEnabled) throws Exception {
        // A new folder per start, so tests can edit or delete served files without touching
        // example/server.
        folder = Files.createTempDirectory("server").toFile();
        try (Stream<Path> files = Files.walk(Path.of("example/server"))) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = folder.toPath().resolve(Path.of("example/server").relativize(path).toString());
                // Files.walk lists a directory before its contents, so each parent exists before
                // its files are copied.
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        startServer(appOpenEnabled);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // New managers bound to this test's activity replace those left in Unity3dHelper by an
        // earlier test.
        setStatic(Unity3dHelper.class, "pm", new PromotionManager(activity));
        setStatic(Unity3dHelper.class, "sm", new SquareManager(activity));
        // Cleared so the next use of these helpers cannot see an earlier test's instance or pop-up
        // data.
        setStatic(GdprHelper.class, "instance", null);
        setStatic(GdprHelper.class, "popUpWindowDto", null);
        setStatic(CallbackHandler.class, "instance", null);
    }

    static void startServer(boolean appOpenEnabled) throws Exception {
        server = new PromotionServer(folder, appOpenEnabled);
        // URLHelper.SERVER_PROPERTY gets this server's url, so a restarted server replaces the old
        // address.
        System.setProperty(URLHelper.SERVER_PROPERTY, server.url());
    }

    static void stop() {
        server.stop();
    }

    /** A file of the server's folder. */
    static File served(String path) {
        return new File(folder, path);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs the main looper's queued tasks; background threads keep running during
            // the 10 ms sleep between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // After 10000 ms without the condition holding, the test fails with "timed out".
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows writing private fields, and the null target is accepted because the
        // fields are static.
        field.setAccessible(true);
        field.set(null, value);
    }
}
