package com.lannoren.appmakerstorenative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.octo.android.robospice.SpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

import stubserver.StubServer;

/**
 * The host's part of running the app under Robolectric, for the tests and the Launcher: the stub
 * server on 127.0.0.1 (api.domain points at it), the RoboSpice services bound as the system would
 * bind them, services that the app starts run, and the main looper idled while requests finish.
 */
public final class AppHost {

    private static StubServer sServer;
    /** The app's run (one per start) and the worker loopers of the IntentServices it started. */
    private static volatile int sRun;
    private static final List<Looper> sWorkers = new ArrayList<>();

    private AppHost() {
    }

    /** The stub server, started once per class loader; api.domain is set before the app starts. */
    public static synchronized StubServer server() {
        if (sServer == null) {
            try {
                sServer = StubServer.start(Paths.get(System.getProperty("app.json", "stubs/server/app.json")), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("api.domain", sServer.url());
        return sServer;
    }

    /** Call before the app's first activity: a fresh backend and the manifest's RoboSpice services bound. */
    public static StubServer start() {
        StubServer server = server();
        server.store().reset();
        // a fresh device: the Realm stand-in keeps its data for the JVM, so both realms are emptied
        for (Realm realm : new Realm[] {Realm.getDefaultInstance(), RealmUtils.getUserRealm()}) {
            realm.executeTransaction(Realm::deleteAll);
            realm.close();
        }
        UserToken.init();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<?> type = Class.forName(info.name);
                if (!SpiceService.class.isAssignableFrom(type)) continue;
                Intent intent = new Intent(app, type);
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /**
     * The previous run's app process ends: its IntentServices finish the intents they are handling
     * (so they write nothing into this run's realms) and stop; their results are dropped. Called
     * by Robolectric (EndPreviousRun) before each test's setup resets the loopers.
     */
    private static void endPreviousRun() {
        for (Looper worker : sWorkers) {
            worker.quitSafely();
            try {
                worker.getThread().join(60000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        sWorkers.clear();
        sRun++;
    }

    /** Runs the services the app has started (the system's part), one step of the main looper. */
    public static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                deliverOnTheirHandlers(started);
                // an IntentService handles the intent on its own worker thread
                Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
                if (service instanceof IntentService) sWorkers.add(ReflectionHelpers.getField(service, "mServiceLooper"));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's ResultReceiver.send calls onReceiveResult on the sender's thread; the system
     * posts it to the Handler the receiver was built with. So the service gets, for each receiver
     * the intent carries, one that hands the result over there.
     */
    private static void deliverOnTheirHandlers(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        for (String key : extras.keySet()) {
            if (!(extras.get(key) instanceof ResultReceiver)) continue;
            ResultReceiver receiver = (ResultReceiver) extras.get(key);
            Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
            int run = sRun;
            intent.putExtra(key, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // a result of an earlier run of the app never reaches this one
                    Runnable send = () -> {
                        if (run == sRun) receiver.send(resultCode, resultData);
                    };
                    if (handler == null) send.run(); else handler.post(send);
                }
            });
        }
    }

    /** Idles the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 30000);
    }

    /** Registered in META-INF/services: Robolectric calls it at the start of each test's setup. */
    public static final class EndPreviousRun implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            endPreviousRun();
        }
    }
}
