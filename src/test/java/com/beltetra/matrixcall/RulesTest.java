/*
 * Checks rules that need no server: how WebSocketMessageManager builds and parses name:json
 * messages, how Channel loads and clears JSON, how GLOBAL chooses a channel from CHANNEL_DATA, and
 * how AdapterCycle jumps away from its end pages.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.beltetra.matrixcall.entity.Channel;
import com.beltetra.matrixcall.global.AdapterCycle;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.websocketclient.WebSocketMessageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Each type number maps to one message name, with the given values placed under that type's
     * keys in a fixed order. Types 0 and 13 build nothing and return null.
     */
    @Test
    public void messagesAreBuiltWithTheirKeys() {
        assertEquals("login:{\"phone_number\":\"1\",\"auth_code\":\"2\"}", WebSocketMessageManager.getWebSocketMessage(1, Arrays.asList("1", "2")));
        assertEquals("logout:", WebSocketMessageManager.getWebSocketMessage(2, null));
        assertEquals("send_msg:{\"CONF_ID\":\"1\",\"MSG_CONTENT\":\"2\"}", WebSocketMessageManager.getWebSocketMessage(3, Arrays.asList("1", "2")));
        assertEquals("start_channel_talk:{\"PHONE_NUMBER\":\"1\",\"CHANNEL\":\"2\"}", WebSocketMessageManager.getWebSocketMessage(4, Arrays.asList("1", "2")));
        assertEquals("stop_channel_talk:{\"PHONE_NUMBER\":\"1\",\"CHANNEL\":\"2\"}", WebSocketMessageManager.getWebSocketMessage(5, Arrays.asList("1", "2")));
        assertEquals("play_busy_audio:{}", WebSocketMessageManager.getWebSocketMessage(6, Collections.emptyList()));
        assertEquals("stop_all_talk:{\"phone_number\":\"1\"}", WebSocketMessageManager.getWebSocketMessage(8, Arrays.asList("1")));
        assertEquals("want_change_role:{\"phone_number\":\"1\"}", WebSocketMessageManager.getWebSocketMessage(9, Arrays.asList("1")));
        assertEquals("change_user_role:{\"phone_number\":\"1\",\"role\":\"2\"}", WebSocketMessageManager.getWebSocketMessage(10, Arrays.asList("1", "2")));
        assertEquals("allow_change_role:{\"phone_number\":\"1\",\"result\":\"2\"}", WebSocketMessageManager.getWebSocketMessage(11, Arrays.asList("1", "2")));
        assertEquals("data_sync:{\"phone_number\":\"1\"}", WebSocketMessageManager.getWebSocketMessage(12, Arrays.asList("1")));
        assertNull(WebSocketMessageManager.getWebSocketMessage(0, null));
        assertNull(WebSocketMessageManager.getWebSocketMessage(13, null));
    }

    /**
     * Parsing leaves the type and parameters in the manager instead of returning them, so both are
     * read back at once and the parameters copied into a new list.
     */
    static List<String> parse(String message, int type) {
        WebSocketMessageManager.parseWebSocketMessage(message);
        assertEquals(type, WebSocketMessageManager.getMessageType());
        return new ArrayList<>(WebSocketMessageManager.getMessageParams());
    }

    @Test
    public void messagesAreParsedIntoTypeAndParameters() {
        // Only values come back, in the order listed for each case. A want_change_role without
        // user_name simply yields the shorter list, as the last case shows.
        assertEquals(Arrays.asList("1", "n"), parse("want_change_role:{\"phone_number\":\"1\",\"user_name\":\"n\"}", 9));
        assertEquals(Arrays.asList("1", "2"), parse("change_user_role:{\"is_main\":\"1\",\"main_userid\":\"2\"}", 10));
        assertEquals(Arrays.asList("1"), parse("allow_change_role:{\"result\":\"1\"}", 11));
        assertEquals(Arrays.asList("r", "a:b", "p", "n", "e"), parse("start_channel_talk:{\"ROOMNAME\":\"r\",\"MEMBERS\":\"a:b\","
                + "\"INITIATOR_PHONE\":\"p\",\"INITIATOR_REALNAME\":\"n\",\"INITIATOR_EXTRA\":\"e\"}", 4));
        assertEquals(Arrays.asList("c", "s", "1"), parse("send_msg:{\"MSG_CONTENT\":\"c\",\"SENDER_NAME\":\"s\",\"CONF_ID\":\"1\"}", 3));
        assertEquals(Arrays.asList("0", "2"), parse("data_sync:{\"is_main\":\"0\",\"main_userid\":\"2\"}", 12));
        // A bare name with no body, and an unknown name, both give no parameters; the unknown name
        // is type 0.
        assertEquals(Arrays.asList(), parse("stop_channel_talk:", 5));
        assertEquals(Arrays.asList(), parse("something_else:{}", 0));
        assertEquals(Arrays.asList("1"), parse("want_change_role:{\"phone_number\":\"1\"}", 9));
    }

    static JSONObject channel(String title, String... phones) throws Exception {
        // Builds channel JSON with channel_id 1 and one member per phone, each realname being n
        // followed by the phone; for example, "12" gives realname n12.
        StringBuilder members = new StringBuilder();
        for (String p : phones) {
            members.append(members.length() > 0 ? "," : "").append("{\"id\":\"").append(p).append("\",\"realname\":\"n")
                    .append(p).append("\",\"phone_number\":\"").append(p).append("\",\"extra\":\"\"}");
        }
        return new JSONObject("{\"channel_id\":1,\"id\":\"x\",\"title\":\"" + title + "\",\"members\":[" + members + "]}");
    }

    @Test
    public void channelDataFillsAndClearsASlot() throws Exception {
        Channel channel = new Channel();
        channel.setData(channel("Team", "11", "12"));
        assertEquals("Team", channel.getTitle());
        assertEquals(Arrays.asList("11", "12"), channel.getMembers());
        assertEquals("n12", channel.getPerfect_members().get(1).getUsername());
        // Passing null clears the slot: id and members both become null.
        channel.setData(null);
        assertNull(channel.getId());
        assertNull(channel.getMembers());
    }

    @Test
    public void theBestChannelIsTheClosestMatch() throws Exception {
        // CHANNEL_DATA is shared global state, so every slot is cleared before the test and again
        // after it.
        for (Channel c : GLOBAL.CHANNEL_DATA) c.setData(null);
        GLOBAL.CHANNEL_DATA[3].setData(channel("B", "B"));
        GLOBAL.CHANNEL_DATA[5].setData(channel("BC", "B", "C"));
        GLOBAL.CHANNEL_DATA[7].setData(channel("CDE", "C", "D", "E"));
        // Empty segments between colons are not counted: "a::b:" has two phones.
        assertEquals(2, GLOBAL.getPhoneCount("a::b:"));
        // Results are the slot index plus one. B matches slot 3, giving 4, and B:C matches slot 5,
        // giving 6. X matches nothing and falls back to 1. The second argument drives the match:
        // X:Y with C:D picks slot 7 (CDE) and gives 8, while X:Y with X:Y gives 1.
        assertEquals(4, GLOBAL.findBestChannel("B", "B"));
        assertEquals(6, GLOBAL.findBestChannel("B:C", "B:C"));
        assertEquals(1, GLOBAL.findBestChannel("X", "X"));
        assertEquals(8, GLOBAL.findBestChannel("X:Y", "C:D"));
        assertEquals(1, GLOBAL.findBestChannel("X:Y", "X:Y"));
        for (Channel c : GLOBAL.CHANNEL_DATA) c.setData(null);
    }

    @Test
    public void aCyclingPagerJumpsFromItsEnds() {
        ViewPager pager = new ViewPager(app());
        List<View> pages = Arrays.asList(new View(app()), new View(app()), new View(app()), new View(app()));
        pager.setAdapter(new AdapterCycle(app(), pager, pages));
        // With four pages, landing on item 3 jumps to 1 and landing on item 0 jumps to 2, so the
        // end pages are never kept. A single page stays at 0.
        pager.setCurrentItem(3, false);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        assertEquals(2, pager.getCurrentItem());

        ViewPager single = new ViewPager(app());
        single.setAdapter(new AdapterCycle(app(), single, Collections.singletonList(new View(app()))));
        single.setCurrentItem(0, false);
        assertEquals(0, single.getCurrentItem());
    }
}
