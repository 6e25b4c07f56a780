package com.lanleza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Plays the part of Android's activity and service managers for the tests and the start command:
 * activities the app starts are created and stacked, results go back to their callers, started
 * services are created and can be bound, and the main looper and clock move while real threads
 * (HTTP, database) work.
 */
public final class Device {

    public static final int PORT = 18080;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    private final java.util.Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

    /** Each test is a new process: the app's process-wide singletons start empty. */
    public Device() {
        ReflectionHelpers.setStaticField(com.lanleza.taxi.OrderParsingService.class, "instanceParserOrdersTask", null);
        ReflectionHelpers.setStaticField(com.cytebex.datalayer.http.NetworkConnectivityListener.class, "instance", null);
        ReflectionHelpers.setStaticField(com.cytebex.datalayer.http.DeviceUuidFactory.class, "instance", null);
        ReflectionHelpers.setStaticField(com.google.android.gms.gcm.GoogleCloudMessaging.class, "instance", null);
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Intents the app started that are not its own screens (browser, dialer, chooser, ...). */
    public final List<Intent> outside = new ArrayList<>();
    /** Every screen that was shown, in order. */
    public final List<Activity> shown = new ArrayList<>();
    public ScreenListener listener;

    public interface ScreenListener {
        void onScreen(Activity activity);
    }

    /** Starts the backend stand-in on this machine (once) with the state of its data file. */
    public static void backend() {
        try {
            BackendServer.start(PORT);
            BackendServer.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets Robolectric's media player play the app's bundled sounds (it refuses sources it has no info on). */
    public static void sounds() {
        for (int raw : new int[]{com.lanleza.taxi.R.raw.audio, com.lanleza.taxi.R.raw.notify_individual_order,
                com.lanleza.taxi.R.raw.notify_change_order}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), com.lanleza.taxi.IQRingtoneCenter.getUrlFromRawResource(raw)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A GPS fix at the given place, as the phone's location manager would report it. */
    public static void gps(double lat, double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix(lat, lng));
    }

    public static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Another app installed on the phone: what it sends carries its own package, not the app's. */
    public static Context otherApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
        try {
            return app().createPackageContext(info.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the phone: the top screen takes the new configuration, or is made anew where its manifest entry does not handle it. */
    public void rotate() {
        Configuration config = new Configuration(app().getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        int width = config.screenWidthDp;
        config.screenWidthDp = config.screenHeightDp;
        config.screenHeightDp = width;
        stack.peek().controller.configurationChange(config);
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(app(), cls));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        return (T) open(intent, -1, null);
    }

    /** From the start (a GPS fix at the place, IndexActivity) to the log-in screen, where driver 101 of the data file logs in. */
    public void logIn(double lat, double lng) {
        gps(lat, lng);
        launch(com.lanleza.activity.IndexActivity.class);
        Activity enter = waitFor(com.lanleza.activity.EnterActivity.class, 20000);
        ((TextView) enter.findViewById(com.lanleza.taxi.R.id.EditTextPhoneNumber)).setText("291111111");
        ((TextView) enter.findViewById(com.lanleza.taxi.R.id.EditTextPass)).setText("1111");
        enter.findViewById(com.lanleza.taxi.R.id.imageButtonEnter).performClick();
    }

    public Activity top() {
        Screen screen = stack.peek();
        return screen == null ? null : screen.controller.get();
    }

    /** Moves the app on until the top screen is of the given class, and returns it. */
    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
        if (!until(() -> cls.isInstance(top()), timeoutMs)) {
            throw new AssertionError("expected " + cls.getSimpleName() + " but the top screen is "
                    + (top() == null ? "none" : top().getClass().getSimpleName() + ": " + texts(top())));
        }
        return cls.cast(top());
    }

    /** Moves the app on until the condition holds or the time is up. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(15);
        }
    }

    /** Moves the app on for a while of real time. */
    public void run(long ms) {
        until(() -> false, ms);
    }

    /** One turn: the main looper runs 50 ms of clock, then started services and screens, and finished screens, are handled. */
    public void step() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Application app = app();
        startServices();
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            stopService(stopped);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopService(new Intent().setClassName(app, name));
            }
        }
        ShadowInstrumentation instrumentation = ReflectionHelpers.callInstanceMethod(shadowOf(app), "getShadowInstrumentation");
        ShadowActivity.IntentForResult popped;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        while ((popped = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            shadowOf(app).getNextStartedActivity();
            started.add(0, popped); // the shadow hands out the newest first: they are opened in the order they were started
        }
        for (ShadowActivity.IntentForResult next : started) {
            Intent intent = next.intent;
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())
                    && intent.getComponent().getClassName().startsWith("com.")) {
                Activity top = top();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top != null && !top.isFinishing()
                        && top.getClass().getName().equals(component.getClassName())) {
                    stack.peek().controller.newIntent(intent); // single top: the screen on top gets the intent
                } else {
                    open(intent, next.requestCode, top);
                }
            } else {
                outside.add(intent);
            }
        }
        closeFinished();
        rebind();
    }

    private int unbinds;
    private boolean unboundBefore;

    /** A client that binds again after a client unbound: Android calls onRebind (the services here return true from onUnbind). */
    private void rebind() {
        int bound = shadowOf(app()).getBoundServiceConnections().size(), unbound = shadowOf(app()).getUnboundServiceConnections().size();
        unboundBefore |= unbound > unbinds;
        unbinds = unbound;
        if (unboundBefore && bound > 0) {
            unboundBefore = false;
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.rebind();
            }
        }
    }

    private Activity open(Intent intent, int requestCode, Activity caller) {
        Screen below = stack.peek();
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.pause();
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.push(new Screen(controller, intent, requestCode, caller));
            controller.create().start();
            // services it started now, so that its binds (answered once it is visible) reach them
            startServices();
            controller.postCreate(null).resume().visible().topActivityResumed(true);
            Activity activity = controller.get();
            shown.add(activity);
            if (listener != null) {
                listener.onScreen(activity);
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void closeFinished() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Screen screen : new ArrayList<>(stack)) {
                Activity activity = screen.controller.get();
                if (!activity.isFinishing()) {
                    continue;
                }
                changed = true;
                boolean wasTop = screen == stack.peek();
                stack.remove(screen);
                screen.controller.pause().stop().destroy();
                if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isFinishing()) {
                    int resultCode = shadowOf(activity).getResultCode();
                    Intent data = shadowOf(activity).getResultIntent();
                    ReflectionHelpers.callInstanceMethod(Activity.class, screen.caller, "onActivityResult",
                            ReflectionHelpers.ClassParameter.from(int.class, screen.requestCode),
                            ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                            ReflectionHelpers.ClassParameter.from(Intent.class, data));
                }
                Screen top = stack.peek();
                if (wasTop && top != null && !top.controller.get().isFinishing()) {
                    top.controller.resume();
                }
            }
        }
    }

    private void startServices() {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            startService(started);
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // created as create() does, but with no turn of the main looper before its binder is known
            controller.get().onCreate();
            services.put(name, controller);
            IBinder binder = controller.get().onBind(intent);
            // binds made before the service existed were handed the default: they reach this service
            ShadowInstrumentation instrumentation = ReflectionHelpers.callInstanceMethod(shadowOf(app()), "getShadowInstrumentation");
            Object pending = ReflectionHelpers.getField(instrumentation, "defaultServiceConnectionData");
            ReflectionHelpers.setField(pending, "componentNameForBindService", intent.getComponent());
            ReflectionHelpers.setField(pending, "binderForBindService", binder);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()), intent.getComponent(), binder);
            shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
            listRunningServices();
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    private void stopService(Intent intent) {
        ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
        if (controller != null) {
            controller.destroy();
            listRunningServices();
        }
    }

    public Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : controller.get();
    }

    private void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), name);
            info.started = true;
            info.pid = android.os.Process.myPid();
            running.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Leaves the app: every screen and service is destroyed. */
    public void close() {
        while (!stack.isEmpty()) {
            Screen screen = stack.pop();
            try {
                if (!screen.controller.get().isFinishing()) {
                    screen.controller.get().finish();
                }
                screen.controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that fails while closing does not stop the others
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
                // as above
            }
        }
        services.clear();
        // The app's requests still under way end now, and their answers reach this test's looper, not the next one's.
        BackendServer.stop();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> !threadsBefore.contains(t) && t.isAlive() && t.getName().startsWith("Thread-"))) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a screen shows, one per visible text view, joined by " | ". */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                if (out.length() > 0) {
                    out.append(" | ");
                }
                out.append(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
