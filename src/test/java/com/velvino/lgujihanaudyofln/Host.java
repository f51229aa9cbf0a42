package com.velvino.lgujihanaudyofln;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part under Robolectric, which records the services that the app starts but
 * runs none: each start goes to the running instance of its service, or to a new one, as on a
 * device, and an IntentService is destroyed once it has stopped itself after its last start. The
 * IntentServices work on their own threads.
 */
final class Host {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<Service, Integer> lastStart = new HashMap<>();
    private static final List<Looper> paused = new ArrayList<>();
    private static Application application;
    private static int startId;

    private Host() {
    }

    static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            // a new test: the services and receivers of the last one are gone with its application
            application = current;
            running.clear();
            lastStart.clear();
            paused.clear();
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return current;
    }

    /** Destroys the running instance of the service, as stopService does. */
    static void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) controller.destroy();
    }

    /**
     * Hands the intent to its service. A new IntentService's queue waits until the next deliver has
     * handed over every start asked for so far.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
            if (controller.get() instanceof IntentService) {
                Looper looper = worker(controller.get());
                shadowOf(looper).pause();
                paused.add(looper);
            }
        }
        lastStart.put(controller.get(), ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        return (T) controller.get();
    }

    private static Looper worker(Service service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean finished(Service service) {
        return service instanceof IntentService && shadowOf(service).getStopSelfId() == lastStart.get(service);
    }

    /** True when every service start has been handed over and every IntentService is done. */
    static boolean settled() {
        deliver();
        return running.values().stream().noneMatch(c -> c.get() instanceof IntentService);
    }

    /**
     * Destroys the IntentServices that are done, then hands over every service start that the app
     * asked for.
     */
    static void deliver() {
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
            if (finished(controller.get())) {
                running.values().remove(controller);
                controller.destroy();
            }
        }
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) start(next);
        for (Looper looper : paused) shadowOf(looper).unPause();
        paused.clear();
    }

    /** Runs the app's services and main thread until the condition holds; fails after 10 s. */
    static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the local broadcasts of the given actions, as the app's receivers see them. */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs until a broadcast of the action has been received, and returns it. */
    static Intent await(List<Intent> received, String action) {
        until(() -> find(received, action) != null);
        return find(received, action);
    }

    /** The texts that a view and its descendants show, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) return intent;
        }
        return null;
    }
}
