/*
 * Base for Robolectric tests of AudioCacheService. Before each test it clears static state,
 * creates the service with a START intent and records every service broadcast in the order sent.
 * Subclasses then send intents with start and hand any services the service started to
 * runStartedServices. They drive the main looper with idle or waitFor before checking broadcasts.
 * One startId counter numbers every startCommand, both for the service and for the services it
 * starts.
 */
package com.syrotix.koumail;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts AudioCacheService as Android does and plays Android for the services it starts, which
 * Robolectric only records.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHarness {
    /**
     * Prefixes to which a name is appended to form the service's action, broadcast and extra keys.
     */
    static final String ACTION = "com.syrotix.koumail.AudioCache.action.";
    static final String BROADCAST = "com.syrotix.koumail.AudioCache.broadcast.";
    static final String EXTRA = "com.syrotix.koumail.extra.";
    static final String A = "http://example.test/a.mp3";
    static final String B = "http://example.test/b.mp3";

    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Controllers for started services, keyed by class name, so each service is created once and
     * later intents go to the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every broadcast matching the filter built in startService, in arrival order; broadcasts
     * reads from it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Incremented before each startCommand, so ids start at 1 and never repeat within a test.
     */
    private int startId;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void startService() throws Exception {
        // Both are static and would carry one test's receivers and maps into the next.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            // A null target sets the static field.
            field.set(null, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // create runs onCreate; the START intent is then delivered through startCommand.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create();
        controller.startCommand(0, ++startId);
        service = controller.get();
        receive(filter, received);
    }

    List<Intent> receive(String action) {
        List<Intent> intents = new ArrayList<>();
        receive(new IntentFilter(action), intents);
        return intents;
    }

    private void receive(IntentFilter filter, final List<Intent> intents) {
        // Every category an intent carries must be in the filter, so DEFAULT is added to match
        // broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
    }

    /**
     * The service's broadcasts named BROADCAST + name, in the order sent.
     */
    List<Intent> broadcasts(String name) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    void start(Intent intent) {
        // Replaces the controller's intent and delivers it to the same service instance.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Creates each started service once, as Android does, and hands it every intent it was
     * started with.
     */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Loops until Robolectric has no more recorded starts, so services started while an intent
        // is handled are run in the same call.
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> started = running.get(name);
            if (started == null) {
                // The recorded intent names the class, and the first intent for that class is also
                // the one passed to create.
                started = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, started);
            }
            started.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: helpers and deletes reply from other threads.
     */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds with a 25 ms sleep give roughly ten seconds before the test fails.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    File cachedFile(String uri, String fileName) throws IOException {
        // Marks the URI cached under the given name, then writes three bytes to the path the
        // service reports for it, creating the cache directory if needed.
        service.currentMap.setFileName(uri, fileName);
        service.setItemCached(uri, true);
        File file = new File(service.getItemPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }
}
