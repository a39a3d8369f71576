/*
 * Shows the ten channel slots numbered 31 to 40 and turns taps, long presses and releases on them
 * into talk and listen requests sent through MainActivity. refreshChannel rebuilds each slot's
 * ViewPager of buttons from GLOBAL.CHANNEL_DATA[30..39] and then puts back the highlight for the
 * current channel. onClick, onLongClick and onTouch map a button id back to a channel number and
 * share the LONG_PRESSED flags. toggle_channel_button moves between the talk (anchor) and listen
 * (audience) states held in GLOBAL, and refreshButtonState paints the result. removeMember deletes
 * members on the server, then asks MainActivity to reload the channel data.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.beltetra.matrixcall.ContactActivity;
import com.beltetra.matrixcall.MainActivity;
import com.beltetra.matrixcall.MemberActivity;
import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.Channel;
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

public class MainPage4 extends Fragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Message code that the handler below answers by rebuilding every slot.
     */
    public final int REFRESH_CHANNEL = 108;
    /**
     * View ids given to the generated buttons; index i stands for channel 31+i, which is
     * GLOBAL.CHANNEL_DATA[30+i]. For example, id 403 gives channel 34 and CHANNEL_DATA[33].
     */
    int[] CHANNEL_IDS = {400, 401, 402, 403, 404, 405, 406, 407, 408, 409};
    /**
     * Parallel to CHANNEL_IDS: entry i is the pager of slot i.
     */
    int[] PAGE_VIEWER_IDS = {R.id.page4_pageviewer1, R.id.page4_pageviewer2, R.id.page4_pageviewer3, R.id.page4_pageviewer4, R.id.page4_pageviewer5, R.id.page4_pageviewer6, R.id.page4_pageviewer7, R.id.page4_pageviewer8, R.id.page4_pageviewer9, R.id.page4_pageviewer10,};
    /**
     * Parallel to CHANNEL_IDS: entry i is the frame whose background shows slot i's state.
     */
    int[] FRAMELAYOUT_IDS = {R.id.page4_framelayout1, R.id.page4_framelayout2, R.id.page4_framelayout3, R.id.page4_framelayout4, R.id.page4_framelayout5, R.id.page4_framelayout6, R.id.page4_framelayout7, R.id.page4_framelayout8, R.id.page4_framelayout9, R.id.page4_framelayout10,};
    Timer timer;
    public final int PAGE4_TALK_ID = 400;
    /**
     * One flag per slot, set by onLongClick and cleared by onClick, onTouch or a channel close;
     * only entries 0 to 9 are ever indexed.
     */
    public boolean[] LONG_PRESSED = new boolean[30];

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("sinboss", "fragment3 onAttach");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("sinboss", "fragment3 onCreateView");
        View view = null;
        // An orientation of 0 picks the portrait layout; any other value picks landscape.
        if (GLOBAL.ACTIVITY_ORIENTATION == 0) {
            view = inflater.inflate(R.layout.fragment_page4_port, null);
        } else view = inflater.inflate(R.layout.fragment_page4_land, null);
        view.findViewById(R.id.arrow_up).setOnClickListener(this);
        view.findViewById(R.id.arrow_down).setOnClickListener(this);
        // Clears the flags so that no long press left over from an earlier view swallows the first
        // click on a new one.
        for (int i = 0; i < LONG_PRESSED.length; i++) {
            LONG_PRESSED[i] = false;
        }
        return view;
    }

    public void refreshChannel() {
        // The method can run from the handler or onResume before a view exists, so it does nothing
        // until one does.
        if (getView() == null) return;
        List<View> views;

        //fill pageviewer by ch31~40
        int channel = 0;
        for (channel = 30; channel < 40; channel++) {
            int lv_channel_index = channel - 30;
            // A null id marks a free slot; it gets a single "+" button that opens the contact
            // picker in onClick.
            if (GLOBAL.CHANNEL_DATA[channel].getId() == null) {//free state
                views = new ArrayList<>();
                Button button = new Button(getActivity());
                button.setText("+");
                button.setTextSize(18);
                button.setId(CHANNEL_IDS[lv_channel_index]);
                button.setOnClickListener(this);
                button.setBackgroundColor(Color.TRANSPARENT);
                views.add(button);

                ((FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[lv_channel_index])).setBackgroundResource(R.drawable.talk_button_selector);
                ViewPager pageViewer = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[lv_channel_index]);
                // Removes the old pages before a new adapter replaces them, so buttons from the
                // last build don't stay attached.
                pageViewer.removeAllViews();
                pageViewer.setAdapter(new AdapterCycle(getActivity(), pageViewer, views));
                pageViewer.setCurrentItem(0);
            } else {//in use state

                // The test counts getMembers(), but the buttons below are built from
                // getPerfect_members().
                if (GLOBAL.CHANNEL_DATA[channel].getMembers().size() > 1) {
                    views = new ArrayList<>();
                    // Pages are built as [last member, title, every member in order, title]. For
                    // members A, B and C that gives [C, title, A, B, C, title], six pages. Every
                    // button gets the same slot id, so the handlers map any page to the same
                    // channel.
                    ArrayList<User> members = GLOBAL.CHANNEL_DATA[channel].getPerfect_members();

                    Button name_button = new Button(getActivity());
                    User the_user = members.get(members.size() - 1);
                    name_button.setText(the_user.getUsername() + "\n" + the_user.getExtra());
                    name_button.setTextSize(18);
                    name_button.setId(CHANNEL_IDS[lv_channel_index]);
                    name_button.setOnClickListener(this);
                    name_button.setOnLongClickListener(this);
                    name_button.setOnTouchListener(this);
                    name_button.setBackgroundColor(Color.TRANSPARENT);
                    views.add(name_button);

                    name_button = new Button(getActivity());

                    name_button.setText(GLOBAL.CHANNEL_DATA[channel].getTitle());
                    name_button.setId(CHANNEL_IDS[lv_channel_index]);
                    name_button.setTextSize(18);
                    name_button.setOnClickListener(this);
                    name_button.setOnLongClickListener(this);
                    name_button.setOnTouchListener(this);
                    name_button.setBackgroundColor(Color.TRANSPARENT);
                    views.add(name_button);

                    for (int i = 0; i < members.size(); i++) {
                        the_user = members.get(i);
                        name_button = new Button(getActivity());
                        name_button.setText(the_user.getUsername() + "\n" + the_user.getExtra());
                        name_button.setTextSize(18);
                        name_button.setId(CHANNEL_IDS[lv_channel_index]);
                        name_button.setOnClickListener(this);
                        name_button.setOnLongClickListener(this);
                        name_button.setOnTouchListener(this);
                        name_button.setBackgroundColor(Color.TRANSPARENT);
                        views.add(name_button);
                    }

                    name_button = new Button(getActivity());
                    name_button.setText(GLOBAL.CHANNEL_DATA[channel].getTitle());
                    name_button.setTextSize(18);
                    name_button.setId(CHANNEL_IDS[lv_channel_index]);
                    name_button.setOnClickListener(this);
                    name_button.setOnLongClickListener(this);
                    name_button.setOnTouchListener(this);
                    name_button.setBackgroundColor(Color.TRANSPARENT);
                    views.add(name_button);

                    ((FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[lv_channel_index])).setBackgroundResource(R.drawable.party_line_selector);
                    ViewPager pageViewer = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[lv_channel_index]);
                    pageViewer.removeAllViews();
                    pageViewer.setAdapter(new AdapterCycle(getActivity(), pageViewer, views));
                    // Page 1 is the first title button, so the slot opens showing the channel
                    // title.
                    pageViewer.setCurrentItem(1);
                } else { //group, but one person
                    // A single-member channel gets one title page and the plain talk background.
                    views = new ArrayList<>();
                    Button name_button = new Button(getActivity());
                    name_button.setId(CHANNEL_IDS[lv_channel_index]);
                    name_button.setText(GLOBAL.CHANNEL_DATA[channel].getTitle());
                    name_button.setTextSize(18);
                    name_button.setOnClickListener(this);
                    name_button.setOnLongClickListener(this);
                    name_button.setOnTouchListener(this);
                    name_button.setBackgroundColor(Color.TRANSPARENT);
                    views.add(name_button);

                    ((FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[lv_channel_index])).setBackgroundResource(R.drawable.talk_button_selector);
                    ViewPager pageViewer = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[lv_channel_index]);
                    pageViewer.removeAllViews();
                    pageViewer.setAdapter(new AdapterCycle(getActivity(), pageViewer, views));
                }
            }
        }

        // The loop reset every background to a selector, so the live channel's anchor or audience
        // look, with the current initiator's name, is applied again here; only channels 31 to 40
        // belong to this page.
        if(GLOBAL.CURRENT_CHANNEL>30&&GLOBAL.CURRENT_CHANNEL<=40){
            if(GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR){
                refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_ANCHOR, GLOBAL.CURRENT_INITIATOR);
            } else if(GLOBAL.CURRENT_STATE == GLOBAL.STATE_AUDIENCE){
                refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_AUDIENCE, GLOBAL.CURRENT_INITIATOR);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("sinboss", "fragment3 onResume");
        refreshChannel();
    }



    public void onClick(View v) {

        // The up arrow goes to page 2 and the down arrow does nothing, because this is the last
        // page.
        if (v.getId() == R.id.arrow_up) {
            ((MainActivity) getActivity()).gotoPage(2);
            return;
        }
        if (v.getId() == R.id.arrow_down) {
            return;
        }


        // Maps the button id to channel 31 to 40; an id that matches nothing leaves channel at 0.
        int channel = 0;
        for (int i = 0; i < CHANNEL_IDS.length; i++) {
            if (v.getId() == CHANNEL_IDS[i]) {
                channel = i + 1 + 30;
                break;
            }
        }
        // In remove mode, a multi-member channel opens MemberActivity so the user can choose whom
        // to remove. A single-member channel is removed at once with "*".
        if (GLOBAL.RMK_PRESSED) {
            if (GLOBAL.CHANNEL_DATA[channel - 1].getId() != null) {
                if (GLOBAL.CHANNEL_DATA[channel - 1].getMembers().size() > 1) {
                    Intent intent = new Intent(getActivity(), MemberActivity.class);
                    intent.putExtra("channel",channel);
                    getActivity().startActivityForResult(intent, GLOBAL.REQUEST_FOR_MEMBER);
                } else {
                    removeMember(String.valueOf(channel), "*");
                }
            }
            // Remove mode lasts for one click only, whether or not the slot held a channel.
            GLOBAL.RMK_PRESSED = false;
        } else {

            if (GLOBAL.CHANNEL_DATA[channel - 1].getId() == null) {//empty channel
                // A free slot opens the contact picker; fromWhich 1 and the channel number tell it
                // where to put the chosen members.
                Intent intent = new Intent(getActivity(), ContactActivity.class);
                intent.putExtra("fromWhich", 1);
                intent.putExtra("channel",channel);
                getActivity().startActivityForResult(intent, GLOBAL.REQUEST_FOR_MEMBER);
            } else {
                // A long press is followed by this click once the finger lifts; the flag is
                // cleared and the click ignored, since onTouch has already ended the talk.
                if (LONG_PRESSED[channel - 1 - 30]) {
                    LONG_PRESSED[channel - 1 - 30] = false;
                    return;
                }

                // Only a single-member channel latches talk on a short tap; a multi-member slot
                // talks only while it is held.
                if (GLOBAL.CHANNEL_DATA[channel - 1].getMembers().size() == 1) {//s2m
                    toggle_channel_button(channel);
                }
            }
        }
    }

    /**
     * Asks the server to drop del_phone from the channel, showing a progress bar until a reply or
     * failure arrives.
     */
    public void removeMember(String channel, String del_phone) {
        GLOBAL.showProgressBar(getActivity(), getString(R.string.msg_loading));
        NET.delete_channel_member(GLOBAL.PHONE_NUMBER, channel, del_phone).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    GLOBAL.hideProgressBar();
                    if (response.body() == null)
                        Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                    else {
                        // A reply without a "msg" key throws JSONException at the next line, which
                        // is only printed: no toast appears, though the progress bar is already
                        // hidden.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String code = jsonObject.getString("code");
                        jsonObject.getString("msg");
                        // On code "200" MainActivity reloads the channel data; any other code
                        // shows a data error.
                        if (code.equals("200")) {
                            ((MainActivity) getActivity()).getChannelData();
                        } else Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                GLOBAL.hideProgressBar();
                Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
            }
        });
    }

    /**
     * Lets REFRESH_CHANNEL messages rebuild the slots on the thread that owns this Handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_CHANNEL) {
                refreshChannel();
            }
        }
    };

    /**
     * Paints slot channel-31 for a state and, for a close or another user's talk, rewrites the
     * label shown. Idle picks the normal talk or party-line look by member count, audience flashes
     * the pressed look, and anchor shows it steady.
     */
    public void refreshButtonState(int channel, int state, User who) {
        FrameLayout fl = (FrameLayout) (getView().findViewById(FRAMELAYOUT_IDS[channel - 1 - 30]));
        switch (state) {
            case GLOBAL.STATE_IDLE://default state
                if (channel == 1) fl.setBackgroundResource(R.drawable.talk_button_normal);
                else {
                    if (GLOBAL.CHANNEL_DATA[channel - 1].getMembers().size() == 1)
                        fl.setBackgroundResource(R.drawable.talk_button_normal);
                    else
                        fl.setBackgroundResource(R.drawable.party_line_normal);
                }
                Utils.stopFlick(fl);
                break;
            case GLOBAL.STATE_AUDIENCE://listen state
                fl.setBackgroundResource(R.drawable.talk_button_pressed);
                Utils.startFlick(fl);
                break;
            case GLOBAL.STATE_ANCHOR://talk state
                fl.setBackgroundResource(R.drawable.talk_button_pressed);
                Utils.stopFlick(fl);
                break;
        }

        // A null user means the channel closed: the title goes back on the visible button and the
        // slot's long-press flag is cleared.
        if (who == null) {//close channel
            ViewPager pageViewer = (ViewPager) (getView().findViewById(PAGE_VIEWER_IDS[channel - 1 - 30]));
            // With one attached child the label goes on child 0; with more it goes on child 1.
            if (pageViewer.getChildCount() == 1) ((Button) pageViewer.getChildAt(0)).setText(GLOBAL.CHANNEL_DATA[channel - 1].getTitle());
            else if(pageViewer.getChildCount() > 1) ((Button) pageViewer.getChildAt(1)).setText(GLOBAL.CHANNEL_DATA[channel - 1].getTitle());
            pageViewer.invalidate();
            LONG_PRESSED[channel - 1 - 30] = false;
        } else if (!who.getTelephone().equals(GLOBAL.PHONE_NUMBER)) {
            ViewPager pageViewer = (ViewPager) (getView().findViewById(PAGE_VIEWER_IDS[channel - 1 - 30]));
            if (pageViewer.getChildCount() == 1) ((Button) pageViewer.getChildAt(0)).setText(who.getUsername() + "\n" + who.getExtra());
            else if(pageViewer.getChildCount() > 1) ((Button) pageViewer.getChildAt(1)).setText(who.getUsername() + "\n" + who.getExtra());
            pageViewer.invalidate();
        }
    }

    /**
     * Returning false leaves the event unconsumed, so Android still delivers a click on release;
     * the flag tells onClick to ignore that click.
     */
    public boolean onLongClick(View v) {
        int channel = 0;
        for (int i = 0; i < CHANNEL_IDS.length; i++) if (v.getId() == CHANNEL_IDS[i]) {
            channel = i + 1 + 30;
            break;
        }

        if (channel == 0) return false;//no button matched the channel

        // A second long press while the flag is still set is ignored, so talk isn't toggled twice.
        if (LONG_PRESSED[channel - 1 - 30]) {//event conflict
            return false;
        }

        LONG_PRESSED[channel - 1 - 30] = true;
        toggle_channel_button(channel);
        return false;
    }

    /**
     * Returns false so the button still handles its own click and long-press detection.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int channel = 0;
        for (int i = 0; i < CHANNEL_IDS.length; i++) if (v.getId() == CHANNEL_IDS[i]) {
            channel = i + 1 + 30;
            break;
        }
        if (channel == 0) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Releasing after a long press toggles again, ending push-to-talk; the flag stays set
            // so the click that follows is swallowed.
            case MotionEvent.ACTION_UP:
                if (LONG_PRESSED[channel - 1 - 30]) {
                    toggle_channel_button(channel);
                }
                break;
            // A cancel is followed by no click, so the flag is cleared here as well as ending the
            // talk.
            case MotionEvent.ACTION_CANCEL:
                if (LONG_PRESSED[channel - 1 - 30]) {
                    toggle_channel_button(channel);
                }
                LONG_PRESSED[channel - 1 - 30] = false;
                break;
        }

        return false;
    }


    private void toggle_channel_button(int channel) {
        // A user with only this phone's number makes refreshButtonState keep the slot label.
        User this_user = new User();
        this_user.setTelephone(GLOBAL.PHONE_NUMBER);

        MainActivity mainActivity = (MainActivity) getActivity();

        // Talking on this channel drops to listening: the mic closes and the UI and state change
        // before the stop request is sent.
        if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR) {
            if (channel == GLOBAL.CURRENT_CHANNEL) {
                mainActivity.closeMic();
                refreshButtonState(channel, GLOBAL.STATE_AUDIENCE, this_user);
                GLOBAL.CURRENT_STATE = GLOBAL.STATE_AUDIENCE;
                mainActivity.send_stop_channel_talk(String.valueOf(channel));
            } else {
                // Moving to another channel stops all talk and asks to start on the new one;
                // CURRENT_STATE and the UI are not changed here, and only CLICKED_CHANNEL records
                // the target.
                mainActivity.send_stop_all_talk();
                GLOBAL.CLICKED_CHANNEL = channel;
                mainActivity.send_start_channel_talk(String.valueOf(channel));
            }
        } else if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_AUDIENCE) {
            // Listening on this channel steps up to talking: the mic opens and the UI and state
            // change before the start request is sent.
            if (channel == GLOBAL.CURRENT_CHANNEL) {
                mainActivity.openMic();
                refreshButtonState(channel, GLOBAL.STATE_ANCHOR, this_user);
                GLOBAL.CURRENT_STATE = GLOBAL.STATE_ANCHOR;
                mainActivity.send_start_channel_talk(String.valueOf(channel));
            } else {
                mainActivity.send_stop_all_talk();
                GLOBAL.CLICKED_CHANNEL = channel;
                mainActivity.send_start_channel_talk(String.valueOf(channel));
            }
        } else {
            // In any other state no channel is expected to be active, so a non-zero
            // CURRENT_CHANNEL is logged as an error before the start request is sent.
            if (GLOBAL.CURRENT_CHANNEL != 0) Log.e("sinboss", "CHANNEL管理有问题！");
            mainActivity.send_start_channel_talk(String.valueOf(channel));
            GLOBAL.CLICKED_CHANNEL = channel;
        }
    }
}
