package com.example.zb.hongdu;

import android.Manifest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Engine;
import com.bumptech.glide.load.engine.executor.Prioritized;
import com.example.zb.hongdu.activity.HomeFragment;
import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.activity.MeFragment;
import com.example.zb.hongdu.activity.RoomFragment;
import com.example.zb.hongdu.common.DeskGarden;
import com.example.zb.hongdu.tool.MyTimer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import hdserver.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server on the port R.string.url names and launches MainActivity through the
 * manifest's HDApplication, as the app is joined on a device. The app keeps its state in statics,
 * so each launch first puts them back to their starting values.
 */
public final class AppHarness {

    private static StandInServer server;
    private static final Map<Field, Object> startValues = new HashMap<>();
    private static final List<String> setByApplication = Arrays.asList("hdContext", "sharedPreferences", "hdApplication");
    private static int phoneCounter = 0;

    private AppHarness() {
    }

    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort();
            server = new StandInServer(port).start();
            for (Class<?> c : new Class<?>[]{HDApplication.class, HomeFragment.class, RoomFragment.class,
                    MeFragment.class, DeskGarden.class, MyTimer.class}) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !setByApplication.contains(f.getName())) {
                        f.setAccessible(true);
                        startValues.put(f, f.get(null));
                    }
                }
            }
        }
        return server;
    }

    /** The app's statics back at their starting values, then MainActivity launched and settled. */
    public static MainActivity launch() throws Exception {
        server();
        cancelPictureLoads();
        // background work a former test left running (e.g. a picture's palette) ends under its statics
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil("a former test's background work", () -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
        idle();
        for (Map.Entry<Field, Object> e : startValues.entrySet()) {
            Object start = e.getValue();
            if (start instanceof ArrayList) {
                start = new ArrayList<>();
            } else if (start instanceof HDApplication.CurrentNotesDataAndIndex) {
                start = new HDApplication.CurrentNotesDataAndIndex();
            }
            e.getKey().set(null, start);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        RoomSteps.countRequests(); // so that a settle() right after the launch waits for its requests
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and lets background requests finish) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    public static void waitForToast(String text) {
        waitUntil("toast \"" + text + "\" (latest: " + ShadowToast.getTextOfLatestToast() + ")",
                () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void tap(MainActivity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id));
        }
        v.performClick();
        idle();
    }

    public static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(MainActivity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    public static String newPhone() {
        return String.format("139%08d", ++phoneCounter);
    }

    /** Registers a new reader through the Me tab (code texted, typed back, 注册); returns the phone. */
    public static String register(MainActivity activity) {
        String phone = newPhone();
        tap(activity, R.id.tab_me);
        tap(activity, R.id.btnRegYourself);
        type(activity, R.id.etRegPhoneNumber, phone);
        tap(activity, R.id.btnSendVerificationCodeReg);
        type(activity, R.id.etVerificationCodeReg, HDApplication.verificationCode);
        tap(activity, R.id.btnReg);
        waitForToast("注册成功");
        return phone;
    }

    /**
     * Glide keeps its engine in a static, so picture loads a former test left running would land
     * on this test's screens; they are cancelled before each launch.
     */
    private static void cancelPictureLoads() throws Exception {
        Field engine = Glide.class.getDeclaredField("engine");
        engine.setAccessible(true);
        Field jobs = Engine.class.getDeclaredField("jobs");
        jobs.setAccessible(true);
        Map<?, ?> running = (Map<?, ?>) jobs.get(engine.get(Glide.get(RuntimeEnvironment.getApplication())));
        for (Object job : new ArrayList<>(running.values())) {
            Method cancel = job.getClass().getDeclaredMethod("cancel");
            cancel.setAccessible(true);
            cancel.invoke(job);
        }
        running.clear();
    }

    /**
     * Holds back every picture load (Glide's one disk-cache thread is kept busy) until the returned
     * latch is counted down, or 20 s pass: the screen can change while loads are still running.
     */
    public static CountDownLatch holdPictureLoads() throws Exception {
        Field engine = Glide.class.getDeclaredField("engine");
        Field factory = Engine.class.getDeclaredField("engineJobFactory");
        Field disk = factory.getType().getDeclaredField("diskCacheService");
        for (Field f : new Field[]{engine, factory, disk}) {
            f.setAccessible(true);
        }
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        class Hold implements Runnable, Prioritized {
            public int getPriority() {
                return 0;
            }

            public void run() {
                held.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        ((ExecutorService) disk.get(factory.get(engine.get(Glide.get(RuntimeEnvironment.getApplication())))))
                .submit(new Hold());
        held.await(20, TimeUnit.SECONDS);
        return release;
    }

    /** Logs the reader out through the Me tab (注销). */
    public static void logout(MainActivity activity) {
        tap(activity, R.id.tab_me);
        tap(activity, R.id.btnLoginInOrOut);
        waitForToast("注销成功");
    }

    /** Logs in with a password through the Me tab. */
    public static void login(MainActivity activity, String phone, String password) {
        tap(activity, R.id.tab_me);
        tap(activity, R.id.btnLoginInOrOut);
        type(activity, R.id.etLoginPhoneNumber, phone);
        type(activity, R.id.etLoginPwd, password);
        tap(activity, R.id.btnLogin);
        waitForToast("登录成功");
    }
}
