/*
 * Base class for main-screen tests. It registers accounts on the server, builds channels, opens
 * the chosen MainActivity subclass with JWebSocketClientService wired in by hand, and connects
 * other phones. Call register for each number first, since start and phone read the code it saved
 * in codes. start then waits until the server reports the user online. setUp resets the static
 * GLOBAL call state and the shared voice engine, and tearDown closes every OtherPhone and the
 * service's connection.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.MotionEvent;
import android.view.View;

import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.gvoice.GvoiceManager;
import com.beltetra.matrixcall.websocketclient.JWebSocketClientService;

import com.tencent.gcloud.voice.GCloudVoiceEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main screen opened as the app's user after login, against the stand-in server. */
public abstract class MainScreenHarness extends TestSupport {
    static final String ME = "13800000001", OTHER = "13800000002", THIRD = "13800000003";
    final Map<String, String> codes = new HashMap<>();
    final List<OtherPhone> phones = new ArrayList<>();
    /**
     * Subclasses may replace this before calling start.
     */
    Class<? extends MainActivity> screen = QQMainActivity.class;
    ActivityController<? extends MainActivity> controller;
    MainActivity main;
    ServiceController<JWebSocketClientService> host;
    JWebSocketClientService service;

    @Before
    public void setUp() throws Exception {
        GLOBAL.CURRENT_STATE = 0;
        GLOBAL.CURRENT_CHANNEL = 0;
        GLOBAL.CLICKED_CHANNEL = 0;
        GLOBAL.CURRENT_ROOMNAME = null;
        GLOBAL.CURRENT_ISPARTY = false;
        GLOBAL.RMK_PRESSED = false;
        GLOBAL.ACTIVITY_ORIENTATION = 0;
        GLOBAL.DISTURB_SETTING = 0;
        GLOBAL.HANDFREE_SETTING = 0;
        // The engine is held by GvoiceManager's static instance and lives for the whole process,
        // so room and micOpen would carry over between tests unless cleared here.
        engine().room = null;
        engine().micOpen = false;
    }

    @After
    public void tearDown() throws Exception {
        for (OtherPhone phone : phones) phone.close();
        if (service != null) service.closeConnect();
    }

    String register(String phone) throws Exception {
        String code = new JSONObject(NET.register(phone).execute().body().string()).getString("authcode");
        // A balance of 100 lets login pass without the low-balance dialog.
        server.setBalance(phone, 100);
        codes.put(phone, code);
        return code;
    }

    OtherPhone phone(String number) throws Exception {
        OtherPhone phone = new OtherPhone(number, codes.get(number));
        phones.add(phone);
        waitFor(() -> server.online(number));
        return phone;
    }

    void channel(String owner, int channel, String title, String... members) throws Exception {
        StringBuilder numbers = new StringBuilder("[");
        // Members OTHER and THIRD give
        // [{"phone_number":"13800000002"},{"phone_number":"13800000003"}]; a comma is added only
        // once something follows the opening bracket.
        for (String m : members) numbers.append(numbers.length() > 1 ? "," : "").append("{\"phone_number\":\"").append(m).append("\"}");
        NET.add_channel_member(owner, String.valueOf(channel), title, numbers.append("]").toString()).execute();
    }

    /** Opens the main screen as the app's user after login, and does the host's part for the socket service. */
    void start(String phone, int isMain) {
        GLOBAL.PHONE_NUMBER = phone;
        GLOBAL.AUTHCODE = codes.get(phone);
        GLOBAL.IS_MAINUSER = isMain;
        controller = Robolectric.buildActivity(screen).setup();
        main = controller.get();
        host = Robolectric.buildService(JWebSocketClientService.class).create();
        service = host.get();
        // Tells Robolectric which binder to hand out when the activity binds the service.
        // startCommand then runs onStartCommand with flags 0 and startId 1.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), JWebSocketClientService.class), service.onBind(null));
        host.startCommand(0, 1);
        waitFor(() -> server.online(phone));
    }

    View slot(int id) {
        return main.findViewById(id);
    }

    /** Whether a live thread is running code of one of the class's inner classes, such as a timer task. */
    static boolean running(Class<?> type) {
        // Matches frames whose class name starts with the type's name plus "$", meaning its inner
        // and anonymous classes. A periodic task counts only if it is mid-run when the check is
        // made.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(type.getName() + "$")));
    }

    GCloudVoiceEngine engine() {
        return GvoiceManager.getInstance().getVoiceEngine();
    }

    /** Presses (ACTION_DOWN) or releases (ACTION_UP) the RMK button. */
    void holdRmk(int action) {
        View rmk = main.findViewById(R.id.main_btn_rmk);
        // Sends one event at (1, 1) with down and event time 0; a press stays held until a later
        // call sends ACTION_UP.
        rmk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }
}
