/*
 * Stands in for Android in Robolectric tests. The constructor registers a recorder for the given
 * local broadcast actions. start() and runNext() turn intents that the code under test passed to
 * startService into running services, keeping one instance per class. await() pumps the main
 * looper while polling a condition, and serve() publishes byte bodies over a loopback HTTP server.
 * A test must call close() afterwards to unregister the recorder, destroy the services and stop
 * the server, since all three outlive any single call.
 */
package com.jalmeza.bts.mapofthesoul7;

import static org.junit.Assert.assertNotNull;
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

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: starts the services declared in the manifest, one instance a
 * class, runs the services that they start, and records the local broadcasts of the given actions.
 */
class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /** Requests that the HTTP server answered. */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Keyed by class, so a second start intent for the same service reaches the instance that is
     * already running instead of creating another.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Pre-incremented before each startCommand, so start ids begin at 1 and never repeat within
     * one host.
     */
    private int startId;

    AndroidHost(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts that add the default category would go unrecorded without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** Starts the service of the intent's component, or hands the intent to its running instance. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException {
        // Fails the test when the manifest declares no service for the intent, instead of letting
        // Robolectric build an undeclared one.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveService(intent, 0));
        final Class<T> serviceClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
        if (null == controller) {
            // create() runs onCreate once, on the first start only; later intents go straight to
            // startCommand on the kept controller.
            controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        // withIntent replaces the controller's intent, so onStartCommand sees this call's extras
        // and action rather than the ones it was built with.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Waits for the next service that the code started, then starts it as Android would. */
    <T extends Service> T runNext() throws Exception {
        // Peeking leaves the intent queued while polling; the get on the next line then removes
        // it, so each started intent is run once.
        await(() -> null != shadowOf(app).peekNextStartedService());
        return start(shadowOf(app).getNextStartedService());
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Idling before each check runs work posted to the main thread, and the 5 ms sleep gives
        // background threads time to post their results.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** The first recorded broadcast of the action, waited for. */
    Intent awaitBroadcast(String action) throws InterruptedException {
        await(() -> null != find(action));
        return find(action);
    }

    /**
     * Returns the earliest matching broadcast, or null; the list only grows until a test clears
     * it.
     */
    Intent find(String action) {
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) return intent;
        return null;
    }

    /** Serves the body as the content type at the path on 127.0.0.1, and gives its URL. */
    String serve(String path, String contentType, byte[] body) throws IOException {
        if (null == server) {
            // Port 0 lets the system pick a free port; the server is created on first use and
            // reused, with each call adding one more path.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length sent is exactly the body length, and closing the body stream ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Ends what the test started, so that no service of it hears the next test's broadcasts. */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        if (null != server) server.stop(0);
        server = null;
    }
}
