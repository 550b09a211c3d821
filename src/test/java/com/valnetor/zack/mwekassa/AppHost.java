package com.valnetor.zack.mwekassa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part in running this app, as `adb push` and `am startservice` would do it. Robolectric
 * records a service that the app starts but does not create it; this host creates each one (one
 * instance per class, as Android keeps a started service alive), hands it its intent, and lets the
 * workers and the main thread run until nothing is left. It records every local broadcast the app
 * sends back.
 *
 * Run: mvn -B -q test -Dtest=AppHost -Dapp.push=FILE,... -Dapp.commands='SERVICE -a ACTION
 * [--es|--ez|--ei|--el KEY VALUE]... ; ...' (an --ei value @array/NAME is that resource's id).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Only these actions are recorded, each with the package prefix added when the filter is
     * built.
     */
    private static final String[] BROADCASTS = {
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR",
            "AudioCache.broadcast.STATUS_CHANGE", "Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.PLAYLIST_LOADED",
            "Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            "Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.PLAYLIST_SAVED",
            "Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            "Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Background tasks still running; drain waits until this is zero.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Raised before each delivery, so start ids begin at 1 and never repeat within one host.
     */
    private int startId;

    public AppHost() {
        // Background tasks run on threads of their own, counted until they are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the thread starts, so drain can never see zero while a task is queued
            // but not yet running.
            runningTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still lets drain finish.
                    runningTasks.decrementAndGet();
                }
            }).start();
        });
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction("com.valnetor.zack.mwekassa." + action);
        }
        // A broadcast carrying the default category matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts the intent's service and all that follows from it; returns that service.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        deliver(intent);
        drain();
        // Unchecked cast: asking for the wrong service type fails at the caller with
        // ClassCastException.
        return (T) services.get(intent.getComponent().getClassName()).get();
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // The first intent for a class creates the service; later ones reach the same instance, as
        // on a device.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                // A name that matches no class is reported as an illegal argument.
                throw new IllegalArgumentException(name, e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the services' worker threads, background tasks and the main thread, and creates each
     * service the app starts, until none of them has anything left to do.
     */
    void drain() {
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is run below; loopers of threads that have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Spins until every background task ends, so a task that never returns hangs drain.
            while (runningTasks.get() > 0) {
                Thread.yield();
            }
            // Read before idling: if the main thread had work, it may have queued more for the
            // workers, so another pass follows.
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Each service started meanwhile is delivered, and the loop goes round again for the
            // work it queues.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
                deliver(next);
            }
        }
    }

    @Test
    public void run() throws Exception {
        // An unset property yields one empty entry, which is skipped.
        for (String path : System.getProperty("app.push", "").split(",")) {
            if (!path.isEmpty()) {
                // Copied by base name into the files directory, replacing a file already there.
                Files.copy(Paths.get(path), new File(app.getFilesDir(), new File(path).getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (String command : System.getProperty("app.commands", "").split(";")) {
            String[] words = command.trim().split("\\s+");
            // A blank command, as after a trailing ";", is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            Intent intent = new Intent().setClassName(app, "com.valnetor.zack.mwekassa." + words[0]);
            for (int n = 1; n < words.length; n++) {
                String flag = words[n];
                // -a takes one word; every other flag takes a key and a value, and a missing word
                // throws.
                if (flag.equals("-a")) {
                    intent.setAction(words[++n]);
                    continue;
                }
                String key = words[++n];
                String value = words[++n];
                if (flag.equals("--ez")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (flag.equals("--ei")) {
                    // "@array/NAME" resolves in the app's package; an unknown name gives id 0.
                    intent.putExtra(key, value.startsWith("@") ? app.getResources().getIdentifier(
                            value.substring(1), null, app.getPackageName()) : Integer.parseInt(value));
                } else if (flag.equals("--el")) {
                    intent.putExtra(key, Long.parseLong(value));
                } else {
                    // --es and any flag not listed store the value as a string.
                    intent.putExtra(key, value);
                }
            }
            System.out.println("> " + command.trim());
            start(intent);
            for (Intent broadcast : broadcasts) {
                StringBuilder line = new StringBuilder(broadcast.getAction());
                for (String key : broadcast.getExtras().keySet()) {
                    line.append("\n    ").append(key).append('=').append(broadcast.getExtras().get(key));
                }
                System.out.println(line);
            }
            // Cleared so each command prints only the broadcasts it caused.
            broadcasts.clear();
        }
        // Ends by listing every file left in the files directory.
        Files.walk(app.getFilesDir().toPath()).filter(Files::isRegularFile).forEach(System.out::println);
    }
}
