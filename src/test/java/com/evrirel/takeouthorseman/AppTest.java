/*
 * Base class for Robolectric app tests. Before each test it moves the clock on, starts and resets
 * the stub backend, loads the backend's bags into the simulated BagLock set, grants the listed
 * permissions and clears the payment and auth stubs. After each test it lets pending answers land
 * and destroys every activity it opened. Screens open through ActivityController so they can later
 * be recreated, closed or cycled. Helpers drive the main looper, sign riders in and call the
 * backend over HTTP as the app would.
 */
package com.evrirel.takeouthorseman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.alipay.sdk.app.OpenAuthTask;
import com.alipay.sdk.app.PayTask;
import com.evrirel.takeouthorseman.db.SharedPreferencesDB;
import com.evrirel.takeouthorseman.ui.MainActivity;
import com.evrirel.takeouthorseman.ui.SplashActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.device.BagLock;

/**
 * Runs each test against a fresh backend replacement and fresh simulated bag locks, and closes
 * every screen it opened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Static, so it counts across the whole run: the first test moves the clock 1 h on, the second
     * 2 h, so each test starts past what the one before did within its first hour.
     */
    private static int testsRun;
    protected BackendServer server;
    protected Application app;
    /**
     * Every controller made by open, in order; closeScreens destroys the live ones, and
     * controllerOf looks activities up here.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startBackend() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // the clock starts anew each test: moved on past the last test's taps, which BaseActivity remembers
        ShadowSystemClock.advanceBy(Duration.ofHours(++testsRun));
        server = BackendServer.start();
        // reset follows start so every test sees the backend's initial data, whatever an earlier
        // test changed.
        server.reset();
        BagLock.clear();
        // Each bag the backend knows gets a simulated lock with the same MAC and battery, so the
        // server's records and the Bluetooth side agree.
        for (BackendServer.BagData bag : server.bags()) {
            BagLock.add(bag.mac, bag.battery);
        }
        // a rider who granted what the app asks for before; a test revokes what it needs missing
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The payment and auth stubs begin unpaid and without an auth code; a test that needs
        // success sets them itself.
        PayTask.setPaid(false);
        OpenAuthTask.setAuthCode(null);
    }

    @After
    public void closeScreens() throws IOException {
        BackendServer.start();
        settle(); // answers still on their way reach the screens that asked, not the next test
        for (ActivityController<?> controller : controllers) {
            // Screens a test already destroyed, for example through close, are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Runs whatever the destruction posted to the main looper.
        idle();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(new Intent(app, type));
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must name an explicit
            // activity; an unknown class name fails the test.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start, postCreate, resume and visible, so the returned activity
            // is already on screen.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app launched by a signed-in rider: the splash screen, then the main screen. */
    protected MainActivity startApp() {
        // setFirst(false) is stored before the splash screen opens; follow then requires that the
        // splash screen started MainActivity.
        SharedPreferencesDB.getInstance(app).setFirst(false);
        return follow(open(SplashActivity.class), MainActivity.class);
    }

    /** Opens the screen that activity started last, as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // A missing intent or one for another class fails, and the message gives the expected name
        // and the intent found.
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return open(next);
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run (and server answers arrive) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Mixes two clocks. Each round moves the looper 10 ms of simulated time, then sleeps 10 ms
        // of real time so backend answers from other threads can arrive. After 10 real seconds the
        // test fails and names the latest toast.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
    }

    /** Lets the main thread run for a moment of real time, for answers that should change nothing. */
    protected static void settle() {
        // Unlike waitFor, this checks nothing: it spends 400 ms of real time running due looper
        // tasks, so late answers are handled before a test asserts that nothing changed. Simulated
        // time does not move.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        // The controller now returns the recreated instance, so later calls to close or
        // leaveAndReturn with that instance still find it.
        return (T) controllerOf(activity).recreate().get();
    }

    /** The rider closes the screen. */
    protected void close(Activity activity) {
        // Destroys the screen at once; closeScreens then skips it.
        controllerOf(activity).pause().stop().destroy();
    }

    /** The rider leaves the screen for another app and comes back. */
    protected void leaveAndReturn(Activity activity) {
        // Runs the same lifecycle the system runs when a stopped screen comes back to the front.
        controllerOf(activity).pause().stop().restart().start().resume();
        idle();
    }

    /**
     * Matches by identity; an activity not opened through open fails the test.
     */
    private ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not opened here: " + activity);
    }

    /** Bluetooth on, location service on with a fix at the given place. */
    protected void enableBluetoothAndLocation(double latitude, double longitude) {
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so LocationUtil can find GPS
        // enabled and read this fix as its last known location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** A rider with a paid lease of `leased` bags and these bags activated, all through the server. */
    protected String riderWithBags(String phone, int leased, String... macs) throws IOException {
        String token = signIn(phone, "张三");
        // The pledge is 99.0 per bag: two bags post cashPledge=198.0.
        post("/servers/appLeaseRecord/add", "deviceNmuber=" + leased + "&cashPledge=" + 99.0 * leased, token);
        // The lease is marked paid directly on the backend, without the app's payment flow.
        server.markLeasesPaid(phone);
        for (String mac : macs) {
            // Each MAC is bound with electricity=80, whatever battery its simulated lock was
            // given.
            post("/servers/merchantsRederFacility/facilityBound", "electricity=80&facilityId=" + mac, token);
        }
        return token;
    }

    /** A person's tap: a moment after the last one, then whatever it sets going on the main thread. */
    protected static void tap(View view) {
        // One simulated second passes first, longer than OnMultiClickListener's 500 ms gap, so the
        // tap is never dropped as a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performClick returns false when the view has no click listener.
        if (!view.performClick()) {
            throw new AssertionError("nothing listens to " + view);
        }
        idle();
    }

    protected void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of type Wi-Fi or mobile; NetworkUtils.isWifi reads exactly this
        // active info.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Signs a rider in through the server's SMS login, as LoginActivity does, and stores it. */
    protected String signIn(String phone, String name) throws IOException {
        // Requests a code first, then reads that same code back from the stub backend to finish
        // the login.
        post("/app/common/sendSmsForPhoneCode", "phone=" + phone, null);
        JsonObject login = post("/app/rider/riderSignBySmscode",
                "telephone=" + phone + "&smsCode=" + server.lastSmsCode(phone), null).getAsJsonObject("data");
        String token = login.get("token").getAsString();
        SharedPreferencesDB sp = SharedPreferencesDB.getInstance(app);
        sp.setToken(token);
        sp.setUserId(login.get("id").getAsString());
        sp.setPhone(phone);
        // A null name skips profile completion, so the rider stays without name and sex on the
        // backend.
        if (name != null) {
            HttpURLConnection c = connect("/servers/appRider/completion", token);
            c.setRequestProperty("Content-Type", "application/json");
            write(c, "{\"name\":\"" + name + "\",\"sex\":1}");
            // The response is read and thrown away, because HttpURLConnection only completes the
            // exchange once the response is read.
            read(c);
        }
        return token;
    }

    protected JsonObject post(String path, String form, String token) throws IOException {
        HttpURLConnection c = connect(path, token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        write(c, form);
        // Every answer is expected to be a JSON object; anything else throws from the parser or
        // from getAsJsonObject.
        return JsonParser.parseString(read(c)).getAsJsonObject();
    }

    private HttpURLConnection connect(String path, String token) throws IOException {
        // The base address is the app's own request_url resource, so the tests reach the same
        // backend the app's requests go to.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.request_url) + path).openConnection();
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        // setDoOutput turns the request into a POST with a body.
        c.setDoOutput(true);
        return c;
    }

    private static void write(HttpURLConnection c, String body) throws IOException {
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            // A status of 400 or more makes getInputStream throw IOException, which fails the
            // calling test.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
