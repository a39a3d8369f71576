/*
 * Shows and drives the second block of ten talk channels, numbers 11 to 20, held at
 * GLOBAL.CHANNEL_DATA indices 10 to 19. refreshChannel rebuilds one ViewPager per slot from the
 * shared channel data and then reapplies the current talk state. Click, long-click and touch
 * handlers turn a button id back into a channel number. They then open a contact or member screen,
 * remove members, or start and stop talking through MainActivity. Talk state lives in GLOBAL
 * (CURRENT_STATE, CURRENT_CHANNEL, CLICKED_CHANNEL), shared with the host activity, while
 * LONG_PRESSED tracks push-to-talk holds across onLongClick, onTouch and onClick.
 */
package com.beltetra.matrixcall.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.beltetra.matrixcall.ContactActivity;
import com.beltetra.matrixcall.MainActivity;
import com.beltetra.matrixcall.MemberActivity;
import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.User;
import com.beltetra.matrixcall.global.AdapterCycle;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.global.Utils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainPage2 extends Fragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Base id for generated channel buttons; slot k (0 to 9) uses id 200 + k, so channel 11 maps
     * to 200 and channel 20 to 209.
     */
    public final int PAGE2_TALK_ID = 200;
    /**
     * Message.what value that makes the handler rebuild all channel slots.
     */
    public final int REFRESH_CHANNEL = 108;
    private Handler handler;
    Timer timer;
    /**
     * Parallel arrays indexed by slot (channel minus 11): the button id, ViewPager id and
     * FrameLayout id of one channel share an index, so all three must keep the same order and a
     * length of ten.
     */
    int[] CHANNEL_IDS = {PAGE2_TALK_ID, PAGE2_TALK_ID + 1, PAGE2_TALK_ID + 2,
            PAGE2_TALK_ID + 3, PAGE2_TALK_ID + 4, PAGE2_TALK_ID + 5,
            PAGE2_TALK_ID + 6, PAGE2_TALK_ID + 7, PAGE2_TALK_ID + 8,
            PAGE2_TALK_ID + 9};
    int[] PAGE_VIEWER_IDS = {R.id.page2_pageviewer1, R.id.page2_pageviewer2, R.id.page2_pageviewer3,
            R.id.page2_pageviewer4, R.id.page2_pageviewer5, R.id.page2_pageviewer6,
            R.id.page2_pageviewer7, R.id.page2_pageviewer8, R.id.page2_pageviewer9,
            R.id.page2_pageviewer10};
    int[] FRAMELAYOUT_IDS = {R.id.page2_framelayout1, R.id.page2_framelayout2, R.id.page2_framelayout3,
            R.id.page2_framelayout4, R.id.page2_framelayout5, R.id.page2_framelayout6,
            R.id.page2_framelayout7, R.id.page2_framelayout8, R.id.page2_framelayout9,
            R.id.page2_framelayout10};

    public MainPage2() {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment,
        // so REFRESH_CHANNEL messages run refreshChannel on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == REFRESH_CHANNEL) {
                    refreshChannel();
                }
            }
        };
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.e("sinboss", "fragment2 onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("sinboss", "fragment2 onCreateView");
        View view;
        // Orientation flag 0 selects the portrait layout, any other value the landscape one; both
        // layouts must contain every id in PAGE_VIEWER_IDS, FRAMELAYOUT_IDS and both arrows.
        if (GLOBAL.ACTIVITY_ORIENTATION == 0) {
            view = inflater.inflate(R.layout.fragment_page2_port, null);
        } else {
            view = inflater.inflate(R.layout.fragment_page2_land, null);
        }

        view.findViewById(R.id.arrow_up).setOnClickListener(this);
        view.findViewById(R.id.arrow_down).setOnClickListener(this);

        // A fresh view starts with no hold recorded on any slot, so a stale flag cannot swallow
        // the first click.
        for (int i = 0; i < LONG_PRESSED.length; i++) {
            LONG_PRESSED[i] = false;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("sinboss", "fragment2 onResume");
        // Rebuilding on every resume makes changes made in ContactActivity or MemberActivity
        // visible when the user returns.
        refreshChannel();
    }

    public void refreshChannel() {
        // Without a view there are no ViewPagers to fill; a handler message can arrive before
        // onCreateView or after the view is gone.
        if (getView() == null) {
            return;
        }
        // i walks CHANNEL_DATA indices 10 to 19; i - 10 is the slot index into the three id arrays
        // and i + 1 is the channel number.
        for (int i = 10; i < 20; i++) {
            if (GLOBAL.CHANNEL_DATA[i].getId() == null) {
                //空频道
                List<View> list = new ArrayList<View>();
                // An unconfigured slot gets a single "+" button, whose click opens ContactActivity
                // in onClick.
                Button btn = new Button(getActivity());
                btn.setText("+");
                btn.setTextSize(18);
                btn.setId(CHANNEL_IDS[i - 10]);
                btn.setOnClickListener(this);
                btn.setBackgroundColor(Color.TRANSPARENT);
                list.add(btn);
                // Replacing the adapter drops any speaker label that refreshButtonState wrote
                // earlier, which is why the talk state is drawn again at the end of this method.
                ViewPager vp = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[i - 10]);
                vp.removeAllViews();
                vp.setAdapter(new AdapterCycle(getActivity(), vp, list));
                vp.setCurrentItem(0);
                ((FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[i - 10])).setBackgroundResource(R.drawable.talk_button_selector);
            } else if (GLOBAL.CHANNEL_DATA[i].getMembers().size() > 1) {
                //多人频道
                List<View> list = new ArrayList<View>();
                ArrayList<User> users = GLOBAL.CHANNEL_DATA[i].getPerfect_members();
                //头部加入最后一个成员(CYCLE)
                //最前面
                Button head = new Button(getActivity());
                // Pages are [last user, title, each user, title]; with members A, B, C that gives
                // [C, title, A, B, C, title], six pages, where each end copies the page beside the
                // opposite end. users must not be empty here, or get(size - 1) throws.
                User lastUser = users.get(users.size() - 1);
                head.setText(lastUser.getUsername() + "\n" + lastUser.getExtra());
                head.setTextSize(18);
                // Every page of one slot carries the same id, so whichever page is showing, the
                // handlers resolve the same channel.
                head.setId(CHANNEL_IDS[i - 10]);
                head.setOnClickListener(this);
                head.setOnLongClickListener(this);
                head.setOnTouchListener(this);
                head.setBackgroundColor(Color.TRANSPARENT);
                list.add(head);
                //频道名
                Button channelName = new Button(getActivity());
                channelName.setText(GLOBAL.CHANNEL_DATA[i].getTitle());
                channelName.setId(CHANNEL_IDS[i - 10]);
                channelName.setTextSize(18);
                channelName.setOnClickListener(this);
                channelName.setOnLongClickListener(this);
                channelName.setOnTouchListener(this);
                channelName.setBackgroundColor(Color.TRANSPARENT);
                list.add(channelName);
                //中间部分
                for (int j = 0; j < users.size(); j++) {
                    User user = users.get(j);
                    Button btn = new Button(getActivity());
                    btn.setText(user.getUsername() + "\n" + user.getExtra());
                    btn.setTextSize(18);
                    btn.setId(CHANNEL_IDS[i - 10]);
                    btn.setOnClickListener(this);
                    btn.setOnLongClickListener(this);
                    btn.setOnTouchListener(this);
                    btn.setBackgroundColor(Color.TRANSPARENT);
                    list.add(btn);
                }
                //尾部再加入频道名(CYCLE)
                Button tail = new Button(getActivity());
                tail.setText(GLOBAL.CHANNEL_DATA[i].getTitle());
                tail.setTextSize(18);
                tail.setId(CHANNEL_IDS[i - 10]);
                tail.setOnClickListener(this);
                tail.setOnLongClickListener(this);
                tail.setOnTouchListener(this);
                tail.setBackgroundColor(Color.TRANSPARENT);
                list.add(tail);

                ViewPager vp = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[i - 10]);
                vp.removeAllViews();
                vp.setAdapter(new AdapterCycle(getActivity(), vp, list));
                // Page 1 is the first title page, so the slot opens on the channel name rather
                // than on the copied last member.
                vp.setCurrentItem(1);
                ((FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[i - 10])).setBackgroundResource(R.drawable.party_line_selector);
            } else {
                //1对1频道
                List<View> list = new ArrayList<View>();
                // One-to-one channel: a single title page, so the pager stays on page 0 without
                // setCurrentItem.
                Button name = new Button(getActivity());
                name.setId(CHANNEL_IDS[i - 10]);
                name.setText(GLOBAL.CHANNEL_DATA[i].getTitle());
                name.setTextSize(18);
                name.setOnClickListener(this);
                name.setOnLongClickListener(this);
                name.setOnTouchListener(this);
                name.setBackgroundColor(Color.TRANSPARENT);
                list.add(name);

                ViewPager vp = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[i - 10]);
                vp.removeAllViews();
                vp.setAdapter(new AdapterCycle(getActivity(), vp, list));
                ((FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[i - 10])).setBackgroundResource(R.drawable.talk_button_selector);
            }
        }
        //刷新频道状态
        if (GLOBAL.CURRENT_CHANNEL <= 20 && GLOBAL.CURRENT_CHANNEL > 10) {
            // Only channels 11 to 20 belong here; an anchor or audience state is drawn again with
            // CURRENT_INITIATOR as speaker, while idle needs nothing because the rebuild already
            // set the selector backgrounds.
            if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR) {
                refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_ANCHOR, GLOBAL.CURRENT_INITIATOR);
            } else if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_AUDIENCE) {
                refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_AUDIENCE, GLOBAL.CURRENT_INITIATOR);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The arrows move the host to page 0 or page 2 and skip channel handling.
        if (view.getId() == R.id.arrow_up) {
            ((MainActivity) getActivity()).gotoPage(0);
            return;
        } else if (view.getId() == R.id.arrow_down) {
            ((MainActivity) getActivity()).gotoPage(2);
            return;
        }
        //点击了哪个频道
        int channel = 0;
        // Reverse lookup: slot index i gives channel i + 11, e.g. id 203 gives channel 14, whose
        // data sits at CHANNEL_DATA[13].
        for (int i = 0; i < CHANNEL_IDS.length; i++) {
            if (view.getId() == CHANNEL_IDS[i]) {
                channel = i + 1 + 10;
                break;
            }
        }
        // With the RMK flag set, a click edits the channel instead of talking, and the flag is
        // cleared after this one click whether or not the slot was configured.
        if (GLOBAL.RMK_PRESSED) { //RMK按下
            // A configured multi-member channel opens MemberActivity; a one-member channel has its
            // members removed directly, passing "*" as the telephone argument.
            if (GLOBAL.CHANNEL_DATA[channel - 1].getId() != null) {
                if (GLOBAL.CHANNEL_DATA[channel - 1].getMembers().size() > 1) {
                    //进入成员管理页面
                    Intent intent = new Intent(getActivity(), MemberActivity.class);
                    intent.putExtra("channel", channel);
                    getActivity().startActivityForResult(intent, GLOBAL.REQUEST_FOR_MEMBER);
                } else {
                    //直接删除该频道成员
                    removeMember(String.valueOf(channel), "*");
                }
            }
            GLOBAL.RMK_PRESSED = false;
        } else {
            //跳转到联系人页面
            if (GLOBAL.CHANNEL_DATA[channel - 1].getId() == null) {
                // An empty slot opens ContactActivity with fromWhich 1 and the channel number; the
                // result returns to the host activity under REQUEST_FOR_MEMBER.
                Intent intent = new Intent(getActivity(), ContactActivity.class);
                intent.putExtra("fromWhich", 1);
                intent.putExtra("channel", channel);
                getActivity().startActivityForResult(intent, GLOBAL.REQUEST_FOR_MEMBER);
            } else {
                // After a hold, onTouch has already toggled back on ACTION_UP; the click Android
                // fires next is swallowed here and the flag cleared.
                if (LONG_PRESSED[channel - 11]) {
                    LONG_PRESSED[channel - 11] = false;
                    return;
                } else {
                    //点击
                    if (GLOBAL.CHANNEL_DATA[channel - 1].getMembers().size() == 1) {
                        // A short tap toggles only one-member channels; multi-member channels
                        // start talking only through a long press.
                        toggle_channel_button(channel);
                    }
                }
            }
        }
    }

    /**
     * Asks the server to delete members of a channel for the local phone number while a progress
     * bar shows. When the body's code is "200" the host reloads channel data through
     * getChannelData; other codes, a null body or bad JSON show an error toast, and an IOException
     * while reading is only printed.
     */
    public void removeMember(final String channel_id, String telephone) {
        GLOBAL.showProgressBar(getActivity(), getString(R.string.msg_loading));
        NET.delete_channel_member(GLOBAL.PHONE_NUMBER, channel_id, telephone).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> c, @NonNull Response<ResponseBody> r) {
                try {
                    GLOBAL.hideProgressBar();
                    // Retrofit leaves body() null for unsuccessful responses, so these are
                    // reported as a connection error.
                    if (r.body() == null) {
                        Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                        return;
                    }
                    String result = r.body().string();
                    JSONObject json = new JSONObject(result);
                    // getString throws JSONException when code or msg is absent, and the catch
                    // below turns that into a data error toast.
                    String code = json.getString("code");
                    json.getString("msg");
                    if (!code.equals("200")) {
                        Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                        return;
                    }
                    ((MainActivity) getActivity()).getChannelData();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> c, @NonNull Throwable t) {
                // The progress bar is hidden before the toast so it does not stay on screen after
                // a network failure.
                GLOBAL.hideProgressBar();
                Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
            }
        });
    }

    /**
     * Draws one channel's state on its FrameLayout and label; channel must be 11 to 20 since the
     * slot index is channel - 11. Idle picks the normal background by member count and stops
     * flicker, audience uses the pressed background with flicker, anchor the pressed background
     * without it.
     */
    public void refreshButtonState(int channel, int state, User state_who) {
        FrameLayout f = (FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[channel - 1 - 10]);
        switch (state) {
            case GLOBAL.STATE_IDLE:
                if (channel == 1) {
                    f.setBackgroundResource(R.drawable.talk_button_normal);
                } else {
                    if (GLOBAL.CHANNEL_DATA[channel - 1].getMembers().size() == 1) {
                        f.setBackgroundResource(R.drawable.talk_button_normal);
                    } else {
                        f.setBackgroundResource(R.drawable.party_line_normal);
                    }
                }
                Utils.stopFlick(f);
                break;
            case GLOBAL.STATE_AUDIENCE:
                f.setBackgroundResource(R.drawable.talk_button_pressed);
                Utils.startFlick(f);
                break;
            case GLOBAL.STATE_ANCHOR:
                f.setBackgroundResource(R.drawable.talk_button_pressed);
                Utils.stopFlick(f);
                break;
        }
        // A null speaker restores the channel title on the label page and clears that slot's hold
        // flag.
        if (state_who == null) {
            //清除state_who
            ViewPager vp = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[channel - 1 - 10]);
            // A pager with one child gets the text on child 0; one with more children gets it on
            // child 1.
            if (vp.getChildCount() == 1) {
                ((Button) vp.getChildAt(0)).setText(GLOBAL.CHANNEL_DATA[channel - 1].getTitle());
            } else if (vp.getChildCount() > 1) {
                ((Button) vp.getChildAt(1)).setText(GLOBAL.CHANNEL_DATA[channel - 1].getTitle());
            }
            vp.invalidate();
            LONG_PRESSED[channel - 11] = false;
        } else {
            // The local user's own talk leaves the label unchanged; another speaker's name and
            // extra line replace it.
            if (!state_who.getTelephone().equals(GLOBAL.PHONE_NUMBER)) {
                ViewPager vp = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[channel - 1 - 10]);
                if (vp.getChildCount() == 1) {
                    ((Button) vp.getChildAt(0)).setText(state_who.getUsername() + "\n" + state_who.getExtra());
                } else if (vp.getChildCount() > 1) {
                    ((Button) vp.getChildAt(1)).setText(state_who.getUsername() + "\n" + state_who.getExtra());
                }
                vp.invalidate();
            }
        }
    }

    /**
     * Moves between talk states on a channel. state_who carries only the local phone number, so
     * refreshButtonState changes the background but never the label. Example: as anchor on 12,
     * tapping 12 closes the mic and becomes audience; tapping 15 instead sends stop-all, sets
     * CLICKED_CHANNEL to 15 and requests a start on 15, leaving CURRENT_STATE unchanged here.
     */
    private void toggle_channel_button(int channel) {
        User state_who = new User();
        state_who.setTelephone(GLOBAL.PHONE_NUMBER);
        MainActivity host = (MainActivity) getActivity();
        if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR) {
            if (channel == GLOBAL.CURRENT_CHANNEL) {//取消对讲
                // The mic is closed and the new state drawn and stored before the server is told
                // the talk stopped.
                host.closeMic();
                refreshButtonState(channel, GLOBAL.STATE_AUDIENCE, state_who);
                GLOBAL.CURRENT_STATE = GLOBAL.STATE_AUDIENCE;
                host.send_stop_channel_talk(String.valueOf(channel));
            } else {    //切换频道
                host.send_stop_all_talk();
                GLOBAL.CLICKED_CHANNEL = channel;
                host.send_start_channel_talk(String.valueOf(channel));
            }
        } else if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_AUDIENCE) {
            if (channel == GLOBAL.CURRENT_CHANNEL) {//开始对讲
                host.openMic();
                refreshButtonState(channel, GLOBAL.STATE_ANCHOR, state_who);
                GLOBAL.CURRENT_STATE = GLOBAL.STATE_ANCHOR;
                //告知服务端
                host.send_start_channel_talk(String.valueOf(channel));
            } else {//切换频道
                host.send_stop_all_talk();
                GLOBAL.CLICKED_CHANNEL = channel;
                host.send_start_channel_talk(String.valueOf(channel));
            }
        } else {
            // From idle, a nonzero CURRENT_CHANNEL is only logged; the start request is sent
            // regardless.
            if (GLOBAL.CURRENT_CHANNEL != 0) {
                Log.e("sinboss", "CHANNEL管理有问题！");
            }
            host.send_start_channel_talk(String.valueOf(channel));
            GLOBAL.CLICKED_CHANNEL = channel;
        }
    }

    /**
     * One flag per slot at channel - 11, so only indices 0 to 9 are used here. It is set when a
     * long press starts talking and cleared by the click after release, by ACTION_CANCEL, or by a
     * refresh with no speaker.
     */
    public boolean LONG_PRESSED[] = new boolean[30];

    @Override
    public boolean onLongClick(View view) {
        //点击了哪个频道
        int channel = 0;
        for (int i = 0; i < CHANNEL_IDS.length; i++) {
            if (view.getId() == CHANNEL_IDS[i]) {
                channel = i + 1 + 10;
                break;
            }
        }
        // Ids outside CHANNEL_IDS leave channel at 0 and the event is ignored.
        if (channel == 0) {
            return false;
        }
        // Another long-click callback during the same hold does not toggle a second time.
        if (LONG_PRESSED[channel - 11]) {
            return false;
        }
        LONG_PRESSED[channel - 11] = true;
        toggle_channel_button(channel);
        // Returning false lets Android still fire onClick on release, where the flag is consumed.
        return false;
    }

    /**
     * Runs before the view's own touch handling; returning false keeps click and long-click
     * detection working.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        //点击了哪个频道
        int channel = 0;
        for (int i = 0; i < CHANNEL_IDS.length; i++) {
            if (view.getId() == CHANNEL_IDS[i]) {
                channel = i + 1 + 10;
                break;
            }
        }
        if (channel == 0) {
            return false;
        }
        switch (motionEvent.getAction()) {
            // Releasing after a hold toggles back, e.g. from anchor to audience on the same
            // channel; the flag stays set for onClick to consume.
            case MotionEvent.ACTION_UP:
                if (LONG_PRESSED[channel - 11]) {
                    toggle_channel_button(channel);
                }
                break;
            // A cancelled gesture delivers no click, so the flag is cleared here as well as the
            // talk being toggled back.
            case MotionEvent.ACTION_CANCEL: {
                if (LONG_PRESSED[channel - 11]) {
                    toggle_channel_button(channel);
                }
                LONG_PRESSED[channel - 11] = false;
            }
        }
        return false;
    }
}
