package com.beltetra.matrixcall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.beltetra.matrixcall.entity.ServerAddress;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.global.NET;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server on free ports and points the app's stored server list at it. */
public class TestSupport {
    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer(NET.OPENVIDU_SECRET);
        server.start(0, 0);
        ServerAddress address = new ServerAddress();
        address.setID("0");
        address.setIPADDRESS("127.0.0.1");
        address.setPORT(String.valueOf(server.getPort()));
        address.setExtra("stand-in");
        address.setSELECTED(true);
        MySharedPreference.setServerList(Collections.singletonList(address), app());
        NET.initNetService("127.0.0.1", String.valueOf(server.getPort()), 0);
        NET.OPENVIDU_PORT = String.valueOf(server.getOpenviduPort());
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as answers arrive from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
