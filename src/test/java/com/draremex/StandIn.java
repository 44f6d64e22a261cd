package com.draremex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.draremex.client.ServiceAction;
import com.draremex.data.Global_vars;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;
import dispatch.DispatchState;

/**
 * The stand-in dispatch server with one driver, and the app's Global_vars pointed at it as if the
 * saved settings had passed their key check. The host's part: it runs the service that the app
 * starts, and turns the main looper while background threads talk to the server.
 */
public final class StandIn {
    public static final String LOGIN = "driver1", PASS = "1111";
    public final DispatchServer server;
    public final DispatchState state;
    public final Global_vars gv;
    public final String token;
    private ServiceController<ServiceAction> service;

    public StandIn() throws Exception {
        // One certificate for every test of the JVM: its default TLS context keeps the trust store it saw first.
        server = DispatchServer.start(0, Paths.get("target", "dispatch-test"));
        System.setProperty("javax.net.ssl.trustStore", DispatchServer.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", DispatchServer.trustStorePassword());
        state = server.state();
        token = state.addDriver(LOGIN, PASS, "17", "Driver One", "1");
        state.setDriverSetting(LOGIN, 39, "1");
        gv = (Global_vars) RuntimeEnvironment.getApplication();
        gv.setS_ip_address(server.address());
        gv.setS_login(LOGIN);
        gv.setS_pass(PASS);
        gv.setRequest_timer("1");
    }

    /** Runs the service the app asked for (or, with none asked for, as a screen's watchdog would). */
    public ServiceAction runService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started == null) {
            gv.setURL_login("&log_in=1");
            started = new Intent(RuntimeEnvironment.getApplication(), ServiceAction.class);
        }
        service = Robolectric.buildService(ServiceAction.class, started).create().startCommand(0, 1);
        return service.get();
    }

    /** Turns the main looper until the condition holds, for at most 20 s. */
    public void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Stops the service and every screen still started, so no tick outlives the test. */
    public void stop() {
        if (service != null) service.destroy();
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED})
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        try {
            Thread.sleep(100); // their last ticks
        } catch (InterruptedException ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
