/*
 * Exercises the server list screen and its detail screen, checking results in the list stored
 * through MySharedPreference rather than only on screen. The list is opened with a whereActivity
 * extra: 0 in most tests, and 1 when a bound socket service is involved. Detail screens and
 * restarts are caught as started intents and, where needed, built by hand. The stored list starts
 * with one server, which the size assertions count on.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.bar;
import static com.beltetra.matrixcall.TestSupport.confirm;
import static com.beltetra.matrixcall.TestSupport.toast;
import static com.beltetra.matrixcall.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.beltetra.matrixcall.entity.ServerAddress;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.websocketclient.JWebSocketClientService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetSettingsActivityTest extends TestSupport {

    private NetSettingsActivity open(int whereActivity) {
        Intent intent = new Intent(app(), NetSettingsActivity.class).putExtra("whereActivity", whereActivity);
        return Robolectric.buildActivity(NetSettingsActivity.class, intent).setup().get();
    }

    private static List<ServerAddress> stored() {
        return MySharedPreference.getServerList(app());
    }

    /** Fills the detail screen the list opened, presses OK, and hands its end back to the list. */
    private NetSettingsDetailActivity detail(NetSettingsActivity list, String ip, String port, String extra) {
        // The list only records the detail screen as started, so it is built from that intent, and
        // its fields are filled before OK so validation sees them.
        Intent intent = nextStarted(list);
        NetSettingsDetailActivity detail = Robolectric.buildActivity(NetSettingsDetailActivity.class, intent).setup().get();
        ((TextView) detail.findViewById(R.id.netsettings_txt_ip)).setText(ip);
        ((TextView) detail.findViewById(R.id.netsettings_txt_port)).setText(port);
        ((TextView) detail.findViewById(R.id.netsettings_txt_extra)).setText(extra);
        bar(detail, R.id.btn_actionbar_ok).performClick();
        return detail;
    }

    /** Swipes a row to the left and taps its menu item (0 delete, 1 edit). */
    private void swipeMenu(NetSettingsActivity activity, int row, int index) {
        SwipeMenuListView list = activity.findViewById(R.id.list_netsettings);
        View child = list.getChildAt(row);
        // Touches down 5 px from the right edge at the row's vertical centre and lifts 5 px from
        // the left, a leftward swipe that opens the row's menu. After idling, child 0 of the row
        // is its content and the menu items follow, hence 1 + index.
        float y = child.getTop() + child.getHeight() / 2f;
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 5, y, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) list.getChildAt(row)).getChildAt(1 + index).performClick();
    }

    @Test
    public void addsAServerAndRefusesEmptyFields() {
        NetSettingsActivity list = open(0);
        list.findViewById(R.id.btn_addnew).performClick();
        NetSettingsDetailActivity detail = detail(list, "", "9000", "x");
        toast(R.string.IP地址不能为空);
        bar(detail, R.id.btn_actionbar_ok).performClick();
        ((TextView) detail.findViewById(R.id.netsettings_txt_ip)).setText("10.0.0.2");
        ((TextView) detail.findViewById(R.id.netsettings_txt_port)).setText("");
        bar(detail, R.id.btn_actionbar_ok).performClick();
        toast(R.string.端口不能为空);
        assertEquals(1, stored().size());

        ((TextView) detail.findViewById(R.id.netsettings_txt_port)).setText("9000");
        bar(detail, R.id.btn_actionbar_ok).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(2, stored().size());
        assertEquals("10.0.0.2", stored().get(1).getIPADDRESS());
        assertFalse(stored().get(1).isSELECTED());
        shadowOf(list).receiveResult(new Intent(list, NetSettingsDetailActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(2, ((SwipeMenuListView) list.findViewById(R.id.list_netsettings)).getAdapter().getCount());
    }

    @Test
    public void editsAServerAfterConfirmation() {
        NetSettingsActivity list = open(0);
        // Editing row 0 asks for confirmation before the new port and extra are written back to
        // the store.
        swipeMenu(list, 0, 1);
        detail(list, "127.0.0.1", "9001", "edited");
        confirm();
        assertEquals("9001", stored().get(0).getPORT());
        assertEquals("edited", stored().get(0).getExtra());
    }

    @Test
    public void deletesAServerButNeverTheLast() {
        ServerAddress second = new ServerAddress();
        second.setID("1");
        second.setIPADDRESS("10.0.0.2");
        second.setPORT("9000");
        second.setExtra("second");
        List<ServerAddress> servers = stored();
        servers.add(second);
        MySharedPreference.setServerList(servers, app());

        NetSettingsActivity list = open(0);
        swipeMenu(list, 1, 0);
        confirm();
        assertEquals(1, stored().size());
        swipeMenu(list, 0, 0);
        toast(R.string.至少要有一个服务器信息);
        assertEquals(1, stored().size());
    }

    @Test
    public void selectAndSaveRestartsTheApp() throws Exception {
        ServerAddress address = new ServerAddress();
        // fromJSON reads the keys id, ip, port and extra into the fields a stored server needs.
        address.fromJSON(new JSONObject("{\"id\":\"1\",\"ip\":\"10.0.0.2\",\"port\":\"9000\",\"extra\":\"second\"}"));
        assertEquals("10.0.0.2", address.getIPADDRESS());
        MySharedPreference.setServerList(Arrays.asList(stored().get(0), address), app());
        // audio_sdk is set to 1 so that saving can be seen resetting it to 0.
        MySharedPreference.setIntParameter("audio_sdk", 1, app());

        NetSettingsActivity list = open(0);
        SwipeMenuListView view = list.findViewById(R.id.list_netsettings);
        ((ViewGroup) view.getChildAt(1)).findViewById(R.id.chk_sel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving after ticking row 1 moves the selection from the first server to the second,
        // keeps its extra, and restarts through WelcomeActivity.
        bar(list, R.id.btn_actionbar_ok).performClick();
        assertFalse(stored().get(0).isSELECTED());
        assertTrue(stored().get(1).isSELECTED());
        assertEquals("second", stored().get(1).getExtra());
        assertEquals(0, MySharedPreference.getIntParameter("audio_sdk", app()));
        assertEquals(WelcomeActivity.class.getName(), nextStarted(list).getComponent().getClassName());
    }

    @Test
    public void savingFromInsideTheAppClosesTheSocketFirst() {
        JWebSocketClientService service = Robolectric.buildService(JWebSocketClientService.class).create().startCommand(0, 1).get();
        // Registers the running service's binder, so the list's bind request connects to this
        // instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), JWebSocketClientService.class), service.onBind(null));
        NetSettingsActivity list = open(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.jWebSClientService);
        bar(list, R.id.btn_actionbar_ok).performClick();
        confirm();
        // After confirmation, saving from inside the app leaves the service's client null and
        // marks the list saved.
        assertNull(service.client);
        assertTrue(list.saved);
    }
}
