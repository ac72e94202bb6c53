package com.example.prototype;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.JsonRPC.ApiFuseKt;
import com.example.prototype.Service.vpn.CaptureState;
import com.example.prototype.Service.vpn.ProxyVpnService;
import com.example.prototype.Service.vpn.VpnWatchdog;
import com.example.prototype.UI.BrowserActivity;
import com.example.prototype.UI.View_UI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.AccountServer;
import stubs.DnsResolver;
import stubs.StoreServer;

/**
 * Plays Android's part around the app under Robolectric: starts the stub servers, launches the launcher
 * activity, and creates what the app asks for (started services, started activities, the bind of
 * CoreService), idling the main looper until the app settles. The start example and the job tests share it.
 */
public class AppHost {
    /**
     * The closer is stored under this key in the JVM-wide system properties, because each
     * Robolectric sandbox has its own copy of the statics below.
     */
    private static final String STUBS_KEY = "prototype.stubs";
    public static AccountServer account;
    private static StoreServer store;
    private static DnsResolver dns;

    public CoreService core;
    public ProxyVpnService vpn;
    public View_UI ui;
    public ActivityController<View_UI> ui_controller;
    public BrowserActivity browser;
    /** Started activities that belong to other apps (settings, installers, the VPN consent dialog). */
    public final List<Intent> other_activities = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int start_id = 0;

    /**
     * Starts the stubs once per Robolectric sandbox; the app's resource strings name their loopback addresses.
     * Stubs that another sandbox of this JVM started are stopped first, through a closer kept where both see it.
     */
    public static synchronized void startStubs() throws Exception {
        // A non-null account means this sandbox already started the stubs; later calls, including
        // those from createAccount, reuse them.
        if (account != null) return;
        Object running = System.getProperties().get(STUBS_KEY);
        // The check is against AutoCloseable, a JDK type that every sandbox shares, so a closer
        // made by another sandbox still matches and its servers free their ports before these
        // bind.
        if (running instanceof AutoCloseable) ((AutoCloseable) running).close();
        account = new AccountServer();
        account.start();
        store = new StoreServer();
        store.start();
        dns = new DnsResolver();
        dns.start();
        // The closer captures these exact instances, so it stops the servers this call started,
        // whatever the fields hold later.
        AccountServer started_account = account;
        StoreServer started_store = store;
        DnsResolver started_dns = dns;
        System.getProperties().put(STUBS_KEY, (AutoCloseable) () -> {
            started_account.stop();
            started_store.stop();
            started_dns.stop();
        });
    }

    public AppHost() throws Exception {
        startStubs();
        // Frames follow the looper's clock, so the app's endless animations do not keep idle() busy.
        ShadowChoreographer.setPaused(true);
        if (System.getenv("APP_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // The app keeps some state in statics that outlive one test's Android.
        CoreService.setStartOption(CoreService.START_OPTION_DEFAULT);
        // Observers left by an earlier test's activities would otherwise still be told of capture
        // changes.
        CaptureState.getInstance().deleteObservers();
        clearApiFuse();
        // The earlier test's timer keeps running its tasks until cancelled; clearing the field
        // lets the app make a new one.
        Timer watchdog_timer = (Timer) field(VpnWatchdog.class, "m_timer");
        if (watchdog_timer != null) watchdog_timer.cancel();
        setField(VpnWatchdog.class, "m_timer", null);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Launch watchdogs poll forever and would block apps of the next test's service.
            if (thread.getName().equals("AppLaunchWatchdog")) thread.interrupt();
        }
    }

    /** What the launcher does: starts StarterActivity with the given extras, then lets the app settle. */
    public AppHost launch(Intent extras) {
        Intent intent = new Intent(app, StarterActivity.class);
        if (extras != null) intent.putExtras(extras);
        Robolectric.buildActivity(StarterActivity.class, intent).setup();
        settle();
        return this;
    }

    public AppHost launch() {
        return launch(null);
    }

    /** Runs the app until it has been quiet for half a second. */
    public void settle() {
        // Every busy round moves quiet_since forward, so the 500 ms count starts again after the
        // last work.
        long quiet_since = System.currentTimeMillis();
        long end = quiet_since + 20000;
        // After 20 s it returns without failing even if the app is still busy.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet_since < 500) {
            if (pump()) quiet_since = System.currentTimeMillis();
            sleep(20);
        }
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    public void settleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pump();
            sleep(20);
        }
        // Work that follows the condition, such as a page switch, ends before the caller looks.
        settle();
    }

    /** Leaves the app (home key) and comes back to it. */
    public void leaveAndReturn() {
        ui_controller.pause().stop();
        settle();
        ui_controller.restart().resume();
        settle();
    }

    /** One round: runs what is due on the main looper, then what the app asked Android to start. */
    private boolean pump() {
        // Busy is judged before the looper runs, so a round that finds due work counts as busy.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || storageBusy();
        // This moves the looper clock on by 20 ms, matching the 20 ms of real time the caller
        // sleeps, so delayed posts come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication shadow_app = shadowOf(app);
        // Waiting service starts go before the next activity, as Android hands them on first; one activity a
        // round, so what it starts is handed on in order in the next.
        Intent intent;
        while ((intent = shadow_app.getNextStartedService()) != null) {
            busy = true;
            startService(intent);
        }
        if ((intent = shadow_app.getNextStartedActivity()) != null) {
            busy = true;
            startActivity(intent);
        }
        return busy;
    }

    /** The app loads and saves its state on threads of its own; a user sees their result once they end. */
    private static boolean storageBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.example.prototype.Service.State.StorageFacade$")) return true;
        }
        return false;
    }

    private void startService(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.equals(CoreService.class.getName())) {
            // Robolectric records View_UI's bindService among started services; the app starts CoreService
            // only with extras ("start_GUI"), and a bind starts no command.
            if (intent.getExtras() == null) return;
            if (core == null) {
                core = createService(CoreService.class, intent);
                // Later bindService calls for CoreService get the binder of this same instance.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.onBind(intent));
            }
            // start_id rises across both services, so every start command gets a new id.
            core.onStartCommand(intent, 0, ++start_id);
        } else if (name.equals(ProxyVpnService.class.getName())) {
            if (vpn == null) vpn = createService(ProxyVpnService.class, intent);
            vpn.onStartCommand(intent, 0, ++start_id);
            // A service that stopped itself is destroyed and forgotten, so the next start creates
            // a fresh one.
            if (shadowOf(vpn).isStoppedBySelf()) {
                services.remove(ProxyVpnService.class).destroy();
                vpn = null;
            }
        }
    }

    private <T extends android.app.Service> T createService(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        services.put(cls, controller);
        return controller.get();
    }

    private void startActivity(Intent intent) {
        // An implicit intent that the app's own manifest answers (the apc:// links) opens that activity.
        ResolveInfo own = intent.getComponent() == null ? app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) : null;
        // Only an answer from this app's own package is opened here; any other stays implicit and
        // ends up in other_activities.
        if (own != null && own.activityInfo.packageName.equals(app.getPackageName())) intent.setClassName(app, own.activityInfo.name);
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (name.equals(StarterActivity.class.getName())) {
            Robolectric.buildActivity(StarterActivity.class, intent).setup();
        } else if (name.equals(View_UI.class.getName())) {
            // A new View_UI covers the one in front; with CLEAR_TOP (the service's startGUI) it replaces it.
            if (ui != null && !ui.isDestroyed()) {
                // A finishing View_UI is not paused or stopped again, only destroyed; without
                // CLEAR_TOP the old one stays stopped behind the new one.
                if (!ui.isFinishing()) ui_controller.pause().stop();
                if (ui.isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) ui_controller.destroy();
            }
            ui_controller = Robolectric.buildActivity(View_UI.class, intent).setup();
            ui = ui_controller.get();
        } else if (name.equals(BrowserActivity.class.getName())) {
            browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        } else {
            other_activities.add(intent);
        }
    }

    /** The page View_UI shows (its m_active_page_state). */
    public int page() {
        return ui.m_active_page_state;
    }

    public void click(int id) {
        View view = ui.findViewById(id);
        if (view == null) throw new AssertionError("no view " + ui.getResources().getResourceEntryName(id) + " on page " + page());
        view.performClick();
        settle();
    }

    /** Clicks the shown view whose text is the given one (pager pages repeat their ids), once a frame shows it. */
    public void clickText(String text) {
        settleUntil("\"" + text + "\" on page " + page(), () -> findText(ui.getWindow().getDecorView(), text::equals) != null);
        findText(ui.getWindow().getDecorView(), text::equals).performClick();
        settle();
    }

    /** The first shown TextView under view whose text matches. */
    static TextView findText(View view, Predicate<String> match) {
        // A hidden view hides its whole subtree, so views on pager pages that are not shown never
        // match.
        if (!view.isShown()) return null;
        if (view instanceof TextView && match.test(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void type(int id, String text) {
        ((EditText) ui.findViewById(id)).setText(text);
    }

    /** Makes an account on the account stub, as the registration page would. */
    public static void createAccount(String email, String password) throws Exception {
        startStubs();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AccountServer.DEFAULT_PORT + "/api").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"id\":1,\"method\":\"register\",\"params\":[\"" + email + "\",\"" + password + "\"]}").getBytes("UTF-8"));
        // Reading the reply sends the request and waits for the stub to answer.
        connection.getInputStream().readAllBytes();
    }

    /** From the welcome slides through sign-in to the PIN setup (page 14). */
    public void signIn(String email, String password) {
        clickText("Get started");
        clickText("Sign in");
        type(R.id.userET, email);
        type(R.id.passwordET, password);
        click(R.id.SignInBtn);
        // A failed sign-in stays on its page, so a toast counts as the answer too.
        settleUntil("the answer to sign-in", () -> page() != View_UI.SIGN_IN_PAGE || ShadowToast.getLatestToast() != null);
    }

    /** Forgets the answers ApiFuse reuses for 60 s, as a minute's wait would. */
    static void clearApiFuse() throws ReflectiveOperationException {
        ((Map<?, ?>) field(ApiFuseKt.class, "last")).clear();
    }

    /** What the step and the threads it leaves behind throw uncaught, which on Android would end the app. */
    static List<Throwable> uncaughtDuring(Runnable step) {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Throws from threads without their own handler are collected only until the step returns;
        // after that they reach the restored handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            step.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return crashes;
    }

    static Object field(Object target, String name) throws ReflectiveOperationException {
        // A Class target means a static field, read with a null receiver.
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static void setField(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes unchecked and ends the waiting loop that called it.
            throw new RuntimeException(e);
        }
    }
}
