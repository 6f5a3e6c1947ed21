package com.solnorel.setan.impor1.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the services the app has started, as the host would: one instance of a service class at a
 * time, created on its first start or bind and handed each start intent with a new start id; an
 * IntentService's worker and the main looper run until nothing is left, and a service that
 * stopped itself, or was stopped with stopService, is destroyed. Each test's application starts
 * as a new process would: no services, no local broadcast receivers, no registered cache maps.
 */
public final class StartedServices {

    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private static final List<Thread> stopping = new ArrayList<>();
    private static Application application;
    private static int startId;

    private StartedServices() {
    }

    /**
     * Creates the service, unless it runs, and lets bindService reach it with its binder: call it
     * before the code under test binds.
     */
    public static <T extends Service> T bind(Class<T> type) {
        Service service = controller(type).get();
        Intent intent = new Intent(application, type);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, type), service.onBind(intent));
        return type.cast(service);
    }

    /**
     * Records the local broadcasts of these actions, in the order they are delivered.
     */
    public static List<Intent> record(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        startProcess();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    /**
     * Hands every intent started so far to its service, without waiting for the work it queues.
     */
    public static void startAll() {
        startProcess();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // bindService records its intent here too; a bind starts nothing. The app's starts
            // all carry an action or extras.
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue;
            }
            Class<? extends Service> type = type(intent);
            // One that stopped itself with its last start id after runAll looked is gone too.
            if (running.containsKey(type) && Integer.valueOf(shadowOf(running.get(type).get())
                    .getStopSelfId()).equals(lastStartIds.get(type))) {
                destroy(type);
            }
            lastStartIds.put(type, ++startId);
            Service service = controller(type).get();
            service.onStartCommand(intent, 0, startId);
            // stopSelf() destroys the service at once; its worker ends the message at hand.
            if (shadowOf(service).isStoppedBySelf()) {
                destroy(type);
            }
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            destroy(type(intent));
        }
    }

    /**
     * Starts, runs the workers, the file tasks and the main looper, until no service has work.
     */
    public static void runAll() {
        do {
            startAll();
            for (Class<?> type : new ArrayList<>(running.keySet())) {
                Service service = running.get(type).get();
                if (service instanceof IntentService) {
                    shadowOf(looper(service)).idle();
                }
                if (Integer.valueOf(shadowOf(service).getStopSelfId()).equals(lastStartIds.get(type))) {
                    destroy(type);
                }
            }
            for (Thread worker : stopping) {
                try {
                    worker.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            stopping.clear();
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch tasks = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            await(tasks);
        } while (shadowOf(application).peekNextStartedService() != null
                || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    static void await(CountDownLatch latch) {
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Class<? extends Service> type(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new application is a new process: no services, receivers or registered cache maps.
     */
    private static void startProcess() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            lastStartIds.clear();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        }
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> type) {
        startProcess();
        if (!running.containsKey(type)) {
            running.put(type, Robolectric.buildService(type).create());
        }
        return running.get(type);
    }

    private static void destroy(Class<?> type) {
        ServiceController<? extends Service> controller = running.remove(type);
        if (controller != null) {
            controller.destroy();
            if (controller.get() instanceof IntentService) {
                stopping.add(looper(controller.get()).getThread());
            }
        }
    }

    private static Looper looper(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

}
