package com.lanrovo.saber.robai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

// Robolectric records the services that the app starts: this runs each of them as Android would,
// idles the main looper and collects the local broadcasts that it is given.
class StartedServices {

    static final String BROADCAST = "com.lanrovo.saber.robai.AudioCache.broadcast.";
    static final String EXTRA = "com.lanrovo.saber.robai.extra.";

    final List<Intent> received = new ArrayList<Intent>();
    private final List<Service> running = new ArrayList<Service>();

    StartedServices(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Names containing a dot are taken as full actions; short names get the BROADCAST prefix.
        for (String action : actions) filter.addAction(action.contains(".") ? action : BROADCAST + action);
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    void run(Intent intent) throws Exception {
        // Builds the service class named in the intent and starts it with that intent, the way
        // Android would.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
    }

    // Runs the started services until the action is broadcast (and returns it), or with null until all is quiet.
    Intent await(String action) throws Exception {
        if (action != null && !action.contains(".")) action = BROADCAST + action;
        // Sum of received broadcasts and running services from the previous round. If it is
        // unchanged while all services are stopped and nothing new is started, await(null) treats
        // the run as quiet.
        int last = -1;
        // Gives up after 10 seconds and fails with the awaited action.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            boolean stopped = true;
            for (Service service : running) stopped &= shadowOf(service).isStoppedBySelf();
            // The serial AsyncTask queue is drained only after every started service has stopped
            // itself, so their results reach the looper idle below.
            if (stopped) finishTasks();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // A null action never matches, so await(null) returns only on quiet.
                if (intent.getAction().equals(action)) {
                    // Returns straight after removing, so the loop never continues over the
                    // changed list.
                    received.remove(intent);
                    return intent;
                }
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // At most one newly started service runs per round, in the order they were started.
            if (next != null) run(next);
            else if (stopped && action == null && last == received.size() + running.size()) return null;
            else Thread.sleep(10);
            last = received.size() + running.size();
        }
        throw new AssertionError("no " + action);
    }

    // AsyncTasks run one after another: once this one has run, those before it are done.
    static void finishTasks() throws InterruptedException {
        // Has no timeout: a task that never ends blocks here.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await();
    }
}
