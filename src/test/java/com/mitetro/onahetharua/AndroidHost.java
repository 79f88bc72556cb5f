package com.mitetro.onahetharua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part under Robolectric: runs the services the app starts and
 * hands out their binders; also records local broadcasts and serves files on 127.0.0.1.
 */
public class AndroidHost extends ExternalResource {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final Set<ComponentName> bound = new HashSet<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private HttpServer server;
    /** Every served answer waits until this opens. */
    CountDownLatch gate = new CountDownLatch(0);
    private int startId;

    @Override
    protected void before() {
        // AsyncTask work runs where it is executed, its result on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    protected void after() {
        for (ActivityController<? extends Activity> controller : activities) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Creates the service if it is not running and binds it, also for the app's bindService. */
    IBinder bind(Class<? extends Service> cls) {
        final Intent intent = new Intent(app, cls);
        final IBinder binder = controller(intent).get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        bound.add(intent.getComponent());
        return binder;
    }

    void destroy(Class<? extends Service> cls) {
        running.remove(new ComponentName(app, cls)).destroy();
    }

    /** Starts the activity, then runs what it starts. */
    <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        runAll();
        return controller;
    }

    /** Hands each started intent to its service, without waiting for the services' workers. */
    void deliverStarted() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records bindService among the starts: a bound service's intent without an action
            if (next.getAction() != null || !bound.contains(next.getComponent())) {
                controller(next).withIntent(next).startCommand(0, ++startId);
            }
        }
    }

    /** Runs started services and their workers, and delivers what they post, until nothing is left. */
    void runAll() {
        do {
            runWorkers();
            for (ComponentName name : new ArrayList<>(running.keySet())) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    running.remove(name).destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Runs started services and their workers; what they post to the main thread waits. */
    void runWorkers() {
        deliverStarted();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        ServiceController<? extends Service> controller = running.get(intent.getComponent());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(intent.getComponent(), controller);
        }
        return controller;
    }

    /** The local broadcasts of these actions, as they arrive. */
    List<Intent> record(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return intents;
    }

    static List<String> actions(List<Intent> intents) {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** Serves the body under path on 127.0.0.1 and returns its URL. */
    String serve(String path, int code, String contentType, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
