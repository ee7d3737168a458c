package com.brivalor.stdapp;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.stubs.StubServer;
import com.brivalor.tritonapp.player.PlayerService;
import com.brivalor.tritonapp.tracking.TrackingService;
import com.brivalor.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as it starts: the stand-in server answers its requests and the sample streams play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.HandlerResultReceiver.class)
public abstract class AppTestBase
{
    /** Android hands a ResultReceiver's result to its handler's thread; Robolectric's own shadow runs it on the sender's. */
    @Implements(ResultReceiver.class)
    public static class HandlerResultReceiver
    {
        @RealObject
        private ResultReceiver mReceiver;

        @Implementation
        protected void send(final int resultCode, final Bundle resultData) {
            // Reads the receiver's private handler by name. A receiver made without a handler has
            // none, and then the result is delivered at once.
            final Handler handler = ReflectionHelpers.getField(mReceiver, "mHandler");
            Runnable result = new Runnable() {
                @Override
                public void run() {
                    // onReceiveResult is protected, so it is called through reflection.
                    ReflectionHelpers.callInstanceMethod(mReceiver, "onReceiveResult",
                            ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
                }
            };
            if (handler == null) {
                result.run();
            } else {
                handler.post(result);
            }
        }
    }

    /**
     * Each mount is registered as a playable stream by registerStreams.
     */
    public static final String[] MOUNTS = {"ROCKFM", "JAZZFM", "NEWSFM"};
    public static final String PRIVACY_POLICY_VERSION = "2024-01";

    protected ActivityController<MainActivity> mController;

    /** The app's services, created as Android would on their first bind or start. */
    private static final Map<Class<?>, Service> sServices = new HashMap<>();

    @Before
    public void setUpHost() {
        StubServer.start();
        registerStreams();
        // LocalBroadcastManager keeps one static instance, bound to the first test's application and holding the
        // receivers of earlier tests; each test gets its own, as each start of the app does.
        try {
            // The private static field is found by name, and a rename fails every test with
            // IllegalStateException.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Must run before bindOnCreate, which creates new service instances through service().
        sServices.clear();
        // Robolectric's package manager gives every app its default adaptive icon; Android loads the manifest's.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.ic_launcher));
        bindOnCreate(PlayerService.class);
        bindOnCreate(TrackingService.class);
    }

    /** Closes the app and ends its services as Android does, so late answers don't reach the next test's app. */
    @After
    public void tearDownHost() {
        // Skips an activity that the test has already destroyed.
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
        for (Service service : sServices.values()) {
            // The services were built outside any lifecycle, so they are ended here by calling
            // onDestroy directly.
            service.onDestroy();
        }
        // This static state outlives the test, so it is cleared here.
        StubServer.REPLACED.clear();
        // Runs the work that teardown posted now, rather than in the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets bindService reach the service, creating it first as BIND_AUTO_CREATE does. */
    private static void bindOnCreate(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        // Creating the service is needed to get the binder that bindService will hand out.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service(serviceClass).onBind(intent));
    }

    /** The running instance of an app service, created on first use. */
    @SuppressWarnings("unchecked")
    public static <S extends Service> S service(Class<S> serviceClass) {
        Service service = sServices.get(serviceClass);
        if (service == null) {
            // create() runs the service's onCreate, as a first bind or start would.
            service = Robolectric.buildService(serviceClass).create().get();
            sServices.put(serviceClass, service);
        }
        return (S) service;
    }

    /** Hands every intent given to startService to its service, as Android does. */
    public static void deliverStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so services started from inside onStartCommand are
        // delivered in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Every start is passed flags 0 and startId 1.
                service(serviceClass).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Registers the sample streams and podcast episodes with Robolectric's media player. */
    public static void registerStreams() {
        for (String mount : MOUNTS) {
            // Each stream lasts an hour (3600000 ms) and takes 10 ms to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example/" + mount + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(3600000, 10));
        }
        for (int i = 1; i <= 3; i++) {
            // Each episode lasts 10 minutes (600000 ms).
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.example/podcast/episode-" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(600000, 10));
        }
    }

    /** Marks the privacy policy of the sample config as accepted, as a user did on an earlier start. */
    public static void acceptPrivacyPolicy() {
        // The file name and key must match the dialog's own. commit() writes synchronously, so the
        // value is stored before the launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(Log.makeTag("PrivacyPolicyDialog"), Context.MODE_PRIVATE)
                .edit().putString("PrivacyPolicyVersion", PRIVACY_POLICY_VERSION).commit();
    }

    /** Starts MainActivity with the given intent (null: the launcher's) and waits until the app has loaded. */
    protected MainActivity launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        // setClass replaces any component already set on the given intent.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity activity = mController.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also returns as soon as any dialog, such as a gate, is shown.
                return isMainUiShown(activity) || findDialog(activity) != null;
            }
        });
        return activity;
    }

    /** Starts the app past its gates, on its first station. */
    protected MainActivity launchMainUi() {
        acceptPrivacyPolicy();
        return launch(null);
    }

    /** Starts the app past its gates on the given station. */
    protected MainActivity launchOn(String stationId) {
        acceptPrivacyPolicy();
        return launch(new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_STATION_ID, stationId));
    }

    /** The service connections bound now that the class's code made. */
    public static int boundConnections(Class<?> owner) {
        int count = 0;
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Only connections whose class is declared inside the owner are counted. Top-level
            // connection classes never count.
            if (connection.getClass().getEnclosingClass() == owner) {
                count++;
            }
        }
        return count;
    }

    /** The app has loaded: its splash is gone. */
    public static boolean isMainUiShown(MainActivity activity) {
        // Throws if the activity has no splash view.
        return activity.findViewById(R.id.stdApp_splash).getVisibility() == android.view.View.GONE;
    }


    /** A laid out text view with exactly this text (the drawer's views are laid out while it is closed). */
    public static TextView findText(View view, String text) {
        // A GONE view hides its whole subtree. INVISIBLE views are still searched.
        if (view == null || view.getVisibility() == View.GONE) {
            return null;
        }
        // The match is exact and case-sensitive.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Fragment findDialog(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first dialog fragment at the activity level. Child fragment managers are
            // not searched.
            if (fragment instanceof android.support.v4.app.DialogFragment) {
                return fragment;
            }
        }
        return null;
    }

    /** The drawer syncs its alarm and sleep toggles with their services as it resumes, and that late answer overrides a change made before it: this lets it come first. */
    public static void waitForDrawerSync() {
        // Waits one second of wall-clock time while waitFor keeps running the looper.
        final long synced = System.currentTimeMillis() + 1000;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > synced;
            }
        });
    }

    /** Runs the main looper, letting the app's background work and the stand-in server answer, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        // Fails after 15 seconds of real time.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                // The pause gives background threads and the server time to answer.
                Thread.sleep(20);
                deliverStartedServices();
                // Android's clock goes on as the real one does, so delayed work and frames run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        } catch (RuntimeException | Error e) {
            // Assertion failures pass through unchanged. Checked exceptions from the condition are
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
