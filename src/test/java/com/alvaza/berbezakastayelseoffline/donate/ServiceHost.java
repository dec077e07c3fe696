/*
 * Test helper shared by the service tests. It starts and tracks AudioCacheService instances,
 * registers local receivers, and drives the main looper while starting every service the code
 * under test asked for. Tests call runUntil, or Recorder.await, which wraps it, to let broadcasts,
 * posted work and started services run. They call finish in their teardown so that services are
 * destroyed and receivers unregistered before the next test.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: hands each started service its intent, as Android would,
 * runs the main looper, and records local broadcasts.
 */
final class ServiceHost {
    private ServiceHost() {
    }

    /**
     * LocalBroadcastManager is a process-wide instance that outlives each test's application, so
     * what a test registers with it is unregistered when the test finishes.
     */
    private static final List<BroadcastReceiver> registered = new ArrayList<>();
    /**
     * These are the controllers of cache services started through startCacheService, and they are
     * destroyed in finish.
     */
    private static final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AudioCacheService startCacheService() {
        // The service is built with ACTION_START and start id 1, as Android would deliver its
        // first start.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
        started.add(controller);
        return controller.get();
    }

    /** The entries of a cache file in the app's private files. */
    static AudioCacheMap readCacheFile(String name) throws IOException {
        // Reads into a map that is not attached to a running service, and any IOException, such as
        // one for a missing file, goes to the caller.
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app().openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    static void register(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        registered.add(receiver);
    }

    static void finish() {
        // Services are destroyed before the receivers are removed, and both lists are cleared so
        // the next test starts empty.
        for (ServiceController<AudioCacheService> controller : started) controller.destroy();
        for (BroadcastReceiver receiver : registered) LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        started.clear();
        registered.clear();
    }

    /**
     * Starts every service that was asked for, each in a new instance, until there are none left.
     */
    @SuppressWarnings("unchecked")
    static void handOnStartedServices() {
        Intent intent;
        // Drains the queue of started services, and each intent must name its component. A new
        // instance each time means start id 1 every time. Services started by these services join
        // the queue and run in the same loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A component class that cannot be found fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper and hands on started services until done, for at most ten seconds.
     */
    static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round idles the looper, starts queued services and only then checks done, so a
            // condition that is already true still runs one round.
            shadowOf(Looper.getMainLooper()).idle();
            handOnStartedServices();
            if (done.getAsBoolean()) return;
            // The deadline is checked only after done, so a condition met on the last round still
            // passes, and the 5 ms sleep gives background work time between rounds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static final class Recorder extends BroadcastReceiver {
        /**
         * Intents are kept in arrival order, and tests clear the list between steps so that first
         * and await see only new broadcasts.
         */
        final List<Intent> received = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            // Intents that carry the default category match only if the filter lists it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            register(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) actions.add(intent.getAction());
            return actions;
        }

        Intent first(String action) {
            // Returns the earliest match, or null if none has arrived.
            for (Intent intent : received) if (action.equals(intent.getAction())) return intent;
            return null;
        }

        void await(String action) {
            // Returns at once if the action is already recorded, even from an earlier step.
            runUntil(() -> first(action) != null);
        }
    }
}
