/*
 * Each Game first starts or reuses the server, then makes the activity, the MediaPlayer info
 * provider and the recording callback. Only then does it make the plug-in, which gets the activity
 * before its UnityProxy. Events flow from the plug-in through the proxy into events, where next
 * takes them out one at a time; awaitLog reads log lines from ShadowLog and hands each out once.
 * Every wait steps the main looper's clock, so posted and delayed main-thread work runs only while
 * a test is inside run, next or awaitLog.
 */
package com.daldara.sdk.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Does the part of the Unity game that loads the plug-in, for the tests and the Example: makes
 * the plug-in, hands it an activity and a UnityProxy around a callback that prints and keeps
 * every event, and runs the main looper while the game waits. It also plays the device's part for
 * MediaPlayer (the length of the file it is handed) and starts the ad network's stand-in
 * (stubs/AdNetwork.java) when nothing listens on port 443 yet.
 */
public class Game {
    /** Each event the plug-in sent to the game: its method's name, then its arguments. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public final Activity activity;
    public final PluginInstance plugin;
    public final UnityProxy.GenericJavaInterface callback;
    /**
     * Keyed by identity, so two log lines with the same text stay distinct and each can be
     * returned once.
     */
    private final Set<ShadowLog.LogItem> seenLogs = Collections.newSetFromMap(new IdentityHashMap<>());

    public Game() throws Exception {
        startStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ShadowMediaPlayer asks this provider for the length of each data source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        callback = (UnityProxy.GenericJavaInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {UnityProxy.GenericJavaInterface.class},
                (proxy, method, args) -> {
                    // Calls such as toString or hashCode on the proxy go to the events list and
                    // are not recorded as events.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(events, args);
                    }
                    List<Object> event = new ArrayList<>(List.of(method.getName()));
                    if (args != null) {
                        event.addAll(Arrays.asList(args));
                    }
                    events.add(event.toArray());
                    // toArray already made the stored copy, so buffers stay in events and only the
                    // printed line shows them as byte counts, such as "3 bytes".
                    event.replaceAll(a -> a instanceof ByteBuffer ? ((ByteBuffer) a).remaining() + " bytes" : a);
                    System.out.println("game got " + event);
                    return null;
                });
        plugin = new PluginInstance();
        plugin.receiveUnityActivity(activity);
        plugin.setUnityProxy(new UnityProxy(callback));
    }

    /** Runs the main looper, its clock following real time, for the given seconds. */
    public void run(double seconds) throws InterruptedException {
        // Looper clock and real time both advance about 100 ms per step, so run(3) gives delayed
        // main-thread work and background network threads about 3 s alike; run(0) returns at once.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Runs the main looper until the plug-in logs a new line holding the text, and gives that line. */
    public String awaitLog(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // ShadowLog keeps every line logged so far and add fails for a line already
                // returned, so awaiting the same text twice needs two lines.
                if (item.msg.contains(text) && seenLogs.add(item)) {
                    return item.msg;
                }
            }
            step();
        }
        throw new AssertionError("no log line with " + text + " within 20 s");
    }

    /** Runs the main looper until the game gets the named event, takes it, and gives its arguments. */
    public Object[] next(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Object[] event : events) {
                // CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop is
                // allowed; remove matches the array by identity and takes only this event.
                if (event[0].equals(name) && events.remove(event)) {
                    return Arrays.copyOfRange(event, 1, event.length);
                }
            }
            step();
        }
        throw new AssertionError("no " + name + " within 20 s; got " + events.size() + " other events");
    }

    /** A tenth of a second of the main looper's clock, in less time than that. */
    private static void step() throws InterruptedException {
        // 100 ms of looper clock per 20 ms of sleep runs it five times faster than real time, so a
        // 3 s delay passes in about 0.6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        for (File file : activity.getFilesDir().listFiles()) {
            if (DataSource.toDataSource(file.getAbsolutePath()).equals(source)) {
                try (AudioInputStream audio = AudioSystem.getAudioInputStream(file)) {
                    return new ShadowMediaPlayer.MediaInfo(
                            (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()), 0);
                } catch (Exception e) {
                    throw new IllegalArgumentException("not audio: " + file, e);
                }
            }
        }
        // Sources outside the files directory get no info.
        return null;
    }

    private static void startStandIn() throws Exception {
        for (int tries = 0; tries < 300; tries++) {
            // A connection that succeeds means a server already listens, from an earlier Game or
            // started by hand, and it is reused.
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (java.io.IOException notYet) {
                // Only the first failure launches the server, through the JDK's source launcher
                // and a path relative to the working directory, so the tests must run from the
                // project's root.
                if (tries == 0) {
                    Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                            "stubs/AdNetwork.java").redirectErrorStream(true).start();
                    // The hook ends the child process when this JVM exits, and the daemon printer
                    // won't keep the JVM alive.
                    Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
                    Thread printer = new Thread(() -> new BufferedReader(new InputStreamReader(standIn.getInputStream()))
                            .lines().forEach(line -> System.out.println("[stand-in] " + line)));
                    printer.setDaemon(true);
                    printer.start();
                }
                // 300 tries 100 ms apart give the server about 30 s to come up.
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in did not start on port 443");
    }
}
