/*
 * Drives the first main page of a push-to-talk screen: a fixed general talk button for channel 1
 * and nine slots for channels 2 to 10, built from GLOBAL.CHANNEL_DATA. refreshChannel rebuilds
 * each slot as a ViewPager of buttons and then reapplies the highlight for the call in progress,
 * and refreshButtonState paints a single channel's background, flicker and label. Tap, long-press
 * and touch handlers share the LONG_PRESSED flags so that holding a button talks and releasing it
 * stops, while the tap Android sends after the hold is ignored. The actual talk changes go through
 * MainActivity (mic and start/stop messages), with call state kept in GLOBAL fields that both
 * toggle methods read and write.
 */
package com.beltetra.matrixcall.fragment;

import android.content.Context;
import android.content.Intent;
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

/**
 * Channel numbers run from 1 to 10; channel k uses index k-1 in LONG_PRESSED, CHANNEL_DATA,
 * PAGE_VIEWER_IDS and FRAMELAYOUT_IDS.
 */
public class MainPage1 extends Fragment implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener {
    public final int PAGE1_TALK_ID=100;
    /**
     * Message code that handler turns into a refreshChannel call.
     */
    public final int REFRESH_CHANNEL=108;
    /**
     * One flag per channel at index channel-1. Only indices 0 to 9 are reached, because channel_id
     * is always between 1 and 10. A long press sets the flag; touch release or cancel uses it to
     * toggle back, and the next tap clears it without acting.
     */
    public boolean[] LONG_PRESSED = new boolean[30];
    /**
     * Entry k is the view id given to every page button of channel k+1, with index 0 unused. For
     * example, a button with id 103 matches CHANNEL_IDS[3] and so belongs to channel 4,
     * CHANNEL_DATA[3].
     */
    int[] CHANNEL_IDS={0,101,102,103,104,105,106,107,108,109};
    /**
     * Parallel to CHANNEL_IDS: entry k is the pager for channel k+1.
     */
    int[] PAGE_VIEWER_IDS={0,R.id.page1_pageviewer2,R.id.page1_pageviewer3,R.id.page1_pageviewer4,
            R.id.page1_pageviewer5,R.id.page1_pageviewer6,R.id.page1_pageviewer7,R.id.page1_pageviewer8,
            R.id.page1_pageviewer9,R.id.page1_pageviewer10};
    /**
     * Parallel to CHANNEL_IDS: entry k is the frame whose background shows the state of channel
     * k+1.
     */
    int[] FRAMELAYOUT_IDS={0,R.id.page1_framelayout2,R.id.page1_framelayout3,R.id.page1_framelayout4,
            R.id.page1_framelayout5,R.id.page1_framelayout6,R.id.page1_framelayout7,R.id.page1_framelayout8,
            R.id.page1_framelayout9,R.id.page1_framelayout10};
    Timer timer;

   /**
    * Created with the no-argument Handler constructor, so messages run on the looper of the thread
    * that built the fragment. This lets a REFRESH_CHANNEL message rebuild the views there.
    */
   private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_CHANNEL: {
                    refreshChannel();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e("sinboss","fragment1 onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("sinboss","fragment1 onCreateView");
        View view = null;
        // An ACTIVITY_ORIENTATION of 0 selects the portrait layout; any other value selects
        // landscape.
        if (GLOBAL.ACTIVITY_ORIENTATION == 0) {
            view = inflater.inflate(R.layout.fragment_page1_port, null);
        } else {
            view = inflater.inflate(R.layout.fragment_page1_land, null);
        }
        view.findViewById(R.id.page1_talk1).setOnClickListener(this);
        view.findViewById(R.id.page1_talk1).setOnLongClickListener(this);
        view.findViewById(R.id.page1_talk1).setOnTouchListener(this);
        view.findViewById(R.id.arrow_up).setOnClickListener(this);
        view.findViewById(R.id.arrow_down).setOnClickListener(this);
        // The views are new, so no hold can be in progress; stale flags would swallow the first
        // tap.
        for(int i=0;i<LONG_PRESSED.length;i++)
        {
            LONG_PRESSED[i]=false;
        }
        return view;
    }

    @Override
    public void onResume() {
        // 请确保在Fragment中的每个其他生命周期回调中始终调用某种父方法
        Log.e("sinboss","fragment1 onResume");
        super.onResume();
        // Rebuilds the slots so that they match GLOBAL.CHANNEL_DATA each time the page comes back.
        refreshChannel();
    }

    public void refreshChannel()
    {
        // Returns early when the fragment has no view yet, for example before onCreateView or
        // after the view is destroyed.
        View view = getView();
        if (view == null) {
            return;
        }
        // Covers CHANNEL_DATA[1..9], which is channels 2 to 10. The general button for channel 1
        // is not rebuilt here.
        for(int id=1;id<10;id++)
        {
            // A null id marks an empty slot, shown as a single "+" page.
            if(GLOBAL.CHANNEL_DATA[id].getId()==null)
            {
                List<View> dataList = new ArrayList<View>();
                Button btn = null;
                btn = new Button(getActivity());
                btn.setText("+");
                btn.setTextSize(18f);
                btn.setId(CHANNEL_IDS[id]);
                // Only a click listener is attached, so an empty slot opens the contact picker on
                // tap and has no hold-to-talk.
                btn.setOnClickListener(this);
                btn.setBackgroundColor(0);
                dataList.add(btn);
                ViewPager vp = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[id]);
                // Drops the old page views before a new adapter replaces the old one.
                vp.removeAllViews();
                AdapterCycle adapter = new AdapterCycle(getActivity(), vp, dataList);
                vp.setAdapter(adapter);
                vp.setCurrentItem(0);
                FrameLayout fl=(FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[id]);
                fl.setBackgroundResource(R.drawable.talk_button_selector);//一般对讲按钮
            }
            //显示多人对讲
            else if(GLOBAL.CHANNEL_DATA[id].getMembers().size()>1)
            {
                //显示为第二个页面-对讲页面
                List<View> dataList = new ArrayList<View>();
                // This list must hold at least one user, because its last entry is read before the
                // loop.
                ArrayList<User> users=GLOBAL.CHANNEL_DATA[id].getPerfect_members();
                Button btn = null;

                //添加最后一页
                btn = new Button(getActivity());
                // The page order is: last member, title, each member, title. With members A and B
                // this gives [B, title, A, B, title], five buttons.
                User user=users.get(users.size()-1);
                btn.setText(user.getUsername()+"\n"+user.getExtra());
                btn.setTextSize(18f);
                // Every page gets the same id, so a tap on any page maps back to this channel.
                btn.setId(CHANNEL_IDS[id]);
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(this);
                btn.setOnTouchListener(this);
                btn.setBackgroundColor(0);
                dataList.add(btn);
                //添加第一页
                btn = new Button(getActivity());
                btn.setText(GLOBAL.CHANNEL_DATA[id].getTitle());
                btn.setId(CHANNEL_IDS[id]);
                btn.setTextSize(18f);
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(this);
                btn.setOnTouchListener(this);
                btn.setBackgroundColor(0);
                dataList.add(btn);

                //每个成员一页
                for(int j=0;j<users.size();j++)
                {
                    user=users.get(j);
                    btn = new Button(getActivity());
                    btn.setText(user.getUsername() + "\n" + user.getExtra());
                    btn.setTextSize(18f);
                    btn.setId(CHANNEL_IDS[id]);
                    btn.setOnClickListener(this);
                    btn.setOnLongClickListener(this);
                    btn.setOnTouchListener(this);
                    btn.setBackgroundColor(0);
                    dataList.add(btn);
                }
                btn = new Button(getActivity());
                btn.setText(GLOBAL.CHANNEL_DATA[id].getTitle());
                btn.setTextSize(18f);
                btn.setId(CHANNEL_IDS[id]);
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(this);
                btn.setOnTouchListener(this);
                btn.setBackgroundColor(0);
                dataList.add(btn);
                ViewPager vp = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[id]);
                vp.removeAllViews();
                AdapterCycle adapter = new AdapterCycle(getActivity(), vp, dataList);
                vp.setAdapter(adapter);
                // Starts on position 1, the title page.
                vp.setCurrentItem(1);
                FrameLayout fl=(FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[id]);

                fl.setBackgroundResource(R.drawable.party_line_selector);//多人按钮
            }
            //显示普通对讲
            else
            {
                //显示为第一个页面-部门页面
                List<View> dataList = new ArrayList<View>();
                Button btn = null;
                btn = new Button(getActivity());
                btn.setId(CHANNEL_IDS[id]);
                btn.setText(GLOBAL.CHANNEL_DATA[id].getTitle());
                btn.setTextSize(18f);
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(this);
                btn.setOnTouchListener(this);
                btn.setBackgroundColor(0);
                dataList.add(btn);
                // A single-member channel has one page, the title button.
                ViewPager vp = (ViewPager) getView().findViewById(PAGE_VIEWER_IDS[id]);
                vp.removeAllViews();
                AdapterCycle adapter = new AdapterCycle(getActivity(), vp, dataList);
                vp.setAdapter(adapter);
                FrameLayout fl=(FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[id]);
                fl.setBackgroundResource(R.drawable.talk_button_selector);//一般对讲按钮
            }
        }
        // Rebuilding reset every background to a selector, so the active call is painted again.
        // Only the anchor and audience states need this.
        if(GLOBAL.CURRENT_CHANNEL<=10&&GLOBAL.CURRENT_CHANNEL>0)
        {
            if(GLOBAL.CURRENT_STATE==GLOBAL.STATE_ANCHOR)
            {
                refreshButtonState(GLOBAL.CURRENT_CHANNEL,GLOBAL.STATE_ANCHOR,GLOBAL.CURRENT_INITIATOR);
            }else if(GLOBAL.CURRENT_STATE==GLOBAL.STATE_AUDIENCE)
            {
                refreshButtonState(GLOBAL.CURRENT_CHANNEL,GLOBAL.STATE_AUDIENCE,GLOBAL.CURRENT_INITIATOR);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Up does nothing on this page; down asks MainActivity to move to page 1.
        if(v.getId()==R.id.arrow_up)
        {
            return;
        }else if(v.getId()==R.id.arrow_down)
        {
            ((MainActivity) getActivity()).gotoPage(1);
            return;
        }

        if(v.getId()==R.id.page1_talk1)
        {
            // This is the tap Android delivers after a long press on the same button. Clear the
            // flag and skip it, because the hold already did the talking.
            if(LONG_PRESSED[0])
            {
                LONG_PRESSED[0]=false;
                return;
            }
            // While CURRENT_ISPARTY is set, a tap on the general button does nothing; only a hold
            // toggles it.
            if(!GLOBAL.CURRENT_ISPARTY) {
                this.toggle_common_button();
            }
            return;
        }
        int channel_id=0;
        // Turns a view id into a channel number; for example, id 105 gives channel 6.
        for(int id=1;id<CHANNEL_IDS.length;id++)
        {
            if(v.getId()==CHANNEL_IDS[id])
            {
                channel_id=id+1;
                break;
            }
        }
        // RMK_PRESSED is a one-shot mode: the next channel tap removes members instead of talking.
        // The flag is cleared afterwards even for an empty slot.
        if(GLOBAL.RMK_PRESSED)
        {
            if(GLOBAL.CHANNEL_DATA[channel_id-1].getId()!=null)
            {
                // Party lines open MemberActivity so a member can be chosen; a single-member
                // channel is removed with "*" as the member.
                if(GLOBAL.CHANNEL_DATA[channel_id-1].getMembers().size()>1)
                {
                    Intent intent=new Intent(getActivity(),MemberActivity.class);
                    intent.putExtra("channel",channel_id);
                    getActivity().startActivityForResult(intent,GLOBAL.REQUEST_FOR_MEMBER);
                }else{
                    removeMember(String.valueOf(channel_id),"*");
                }
            }
            GLOBAL.RMK_PRESSED=false;
            return;
        }
        // A tap on an empty slot opens ContactActivity to fill that channel.
        if(GLOBAL.CHANNEL_DATA[channel_id-1].getId()==null)
        {
            Intent intent=new Intent(getActivity(),ContactActivity.class);
            intent.putExtra("fromWhich",1);
            intent.putExtra("channel",channel_id);
            getActivity().startActivityForResult(intent,GLOBAL.REQUEST_FOR_MEMBER);
            return;
        }
        if(LONG_PRESSED[channel_id-1])
        {
            LONG_PRESSED[channel_id-1]=false;
            return;
        }
        // Only single-member channels toggle on tap; party lines react only to a hold, through
        // onLongClick and onTouch.
        if(GLOBAL.CHANNEL_DATA[channel_id-1].getMembers().size()==1) {
            this.toggle_channel_button(channel_id);
        }
    }

    /**
     * Sends an asynchronous delete of member mobile from channel target, blocking the screen with
     * a progress bar until the call finishes. On a response code of "200" it asks MainActivity to
     * reload the channel data; otherwise it shows an error toast.
     */
    public void removeMember(String target,String mobile)
    {
        GLOBAL.showProgressBar(getActivity(),getString(R.string.msg_loading));
        NET.delete_channel_member(GLOBAL.PHONE_NUMBER, target, mobile).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    GLOBAL.hideProgressBar();
                    // An empty body, such as on an HTTP error status, is reported as a connection
                    // error.
                    if (response.body() == null) {
                        Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                        return;
                    }
                    // The body must be a JSON object with string fields "code" and "msg", or the
                    // JSONException branch shows a data error.
                    String data = response.body().string();
                    JSONObject jsonObject = new JSONObject(data);
                    String code = jsonObject.getString("code");
                    String msg = jsonObject.getString("msg");
                    if (code.equals("200")) {
                        ((MainActivity) getActivity()).getChannelData();
                    } else {
                        Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toasty.error(getActivity().getApplicationContext(), getString(R.string.msg_server_data_error)).show();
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
     * Paints one channel for a state: idle gives the normal background with no flicker, audience
     * gives the pressed background with flicker, and anchor gives the pressed background without
     * flicker. An action value outside these three leaves the background as it is. who decides the
     * label: null restores the channel name, and another user's phone shows that user.
     */
    public void refreshButtonState(int channel_id,int action,User who)
    {
        Button btn=null;
        FrameLayout fl =null;
        if(channel_id<1)
        {
            return;
        }
        if(channel_id==1)
        {
            btn=(Button)getView().findViewById(R.id.page1_talk1);
            switch(action){
                case GLOBAL.STATE_IDLE:
                    btn.setBackgroundResource(R.drawable.talk_button_normal);
                    Utils.stopFlick(btn);
                    break;
                case GLOBAL.STATE_AUDIENCE:
                    btn.setBackgroundResource(R.drawable.talk_button_pressed);
                    Utils.startFlick(btn);
                    break;
                case GLOBAL.STATE_ANCHOR:
                    btn.setBackgroundResource(R.drawable.talk_button_pressed);
                    Utils.stopFlick(btn);
                    break;
            }
            // With no speaker, the label goes back to the general channel name and the hold flag
            // is cleared, so the next tap is not swallowed.
            if(who==null)
            {
                //如果不是本终端在通话，就显示通道名称
                ((Button) getView().findViewById(R.id.page1_talk1)).setText(getString(R.string.main_lbl_general));
                LONG_PRESSED[0]=false;
            }else{
                // When the speaker is this device, the label is kept. The toggle methods pass a
                // User holding only PHONE_NUMBER to take this path.
                if(!who.getTelephone().equals(GLOBAL.PHONE_NUMBER))
                {
                    ((Button) getView().findViewById(R.id.page1_talk1)).setText(who.getUsername()+"\n"+who.getExtra());
                }
            }
        }else{
            // For channel 2 this is FRAMELAYOUT_IDS[1].
            fl=(FrameLayout) getView().findViewById(FRAMELAYOUT_IDS[channel_id-1]);

            switch(action){
                case GLOBAL.STATE_IDLE:
                    if(channel_id==1)
                    {
                        fl.setBackgroundResource(R.drawable.talk_button_normal);
                    }else{
                        // When idle, the background follows the member count: one member gives the
                        // plain talk button, more give the party-line look.
                        if(GLOBAL.CHANNEL_DATA[channel_id-1].getMembers().size()==1)
                        {
                            fl.setBackgroundResource(R.drawable.talk_button_normal);
                        }else{
                            fl.setBackgroundResource(R.drawable.party_line_normal);
                        }
                    }
                    Utils.stopFlick(fl);
                    break;
                case GLOBAL.STATE_AUDIENCE:
                    fl.setBackgroundResource(R.drawable.talk_button_pressed);
                    Utils.startFlick(fl);
                    break;
                case GLOBAL.STATE_ANCHOR:
                    fl.setBackgroundResource(R.drawable.talk_button_pressed);
                    Utils.stopFlick(fl);
                    break;
            }
            if(who==null)
            {
                ViewPager vp=(ViewPager)getView().findViewById(PAGE_VIEWER_IDS[channel_id-1]);
                // The label goes on child 0 when the pager holds one view; otherwise it goes on
                // child 1, the position of the title in refreshChannel's multi-page list.
                if(vp.getChildCount()==1)
                {
                    ((Button) vp.getChildAt(0)).setText(GLOBAL.CHANNEL_DATA[channel_id-1].getTitle());
                }else if(vp.getChildCount()>1)
                {
                    ((Button) vp.getChildAt(1)).setText(GLOBAL.CHANNEL_DATA[channel_id-1].getTitle());
                }
                vp.invalidate();
                LONG_PRESSED[channel_id-1]=false;
            }else{
                if(!who.getTelephone().equals(GLOBAL.PHONE_NUMBER))
                {
                    ViewPager vp=(ViewPager)getView().findViewById(PAGE_VIEWER_IDS[channel_id-1]);
                    if(vp.getChildCount()==1)
                    {
                        ((Button) vp.getChildAt(0)).setText(who.getUsername()+"\n"+who.getExtra());
                    }else if(vp.getChildCount()>1)
                    {
                        ((Button) vp.getChildAt(1)).setText(who.getUsername()+"\n"+who.getExtra());
                    }
                    vp.invalidate();

                }
            }
        }

    }

    /**
     * Acts only during a call on channel 1, and flips this device between speaking and listening.
     * The display and CURRENT_STATE change before the message is sent, so the button follows the
     * press at once.
     */
    private void toggle_common_button()
    {
        User user=new User();
        user.setTelephone(GLOBAL.PHONE_NUMBER);

        if(GLOBAL.CURRENT_STATE!=GLOBAL.STATE_IDLE&&GLOBAL.CURRENT_CHANNEL==1) {//有通话，并且在一般对讲通道
            MainActivity activity = (MainActivity) getActivity();
            if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR) {
                // Close the mic first, then show listening and tell the channel that talking
                // stopped.
                activity.closeMic();
                refreshButtonState(1,GLOBAL.STATE_AUDIENCE,user);
                GLOBAL.CURRENT_STATE = GLOBAL.STATE_AUDIENCE;
                activity.send_stop_channel_talk(String.valueOf(1));
            } else if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_AUDIENCE) {
                // Open the mic first, then show speaking and tell the channel that talking
                // started.
                activity.openMic();
                refreshButtonState(1, GLOBAL.STATE_ANCHOR,user);
                GLOBAL.CURRENT_STATE = GLOBAL.STATE_ANCHOR;
                activity.send_start_channel_talk(String.valueOf(1));
            }
        }
    }

    /**
     * Toggles talk on channel 1 to 10 according to GLOBAL.CURRENT_STATE and CURRENT_CHANNEL. On
     * the current channel it flips between speaking and listening, as the general button does. On
     * another channel it stops all talk and asks to start there, recording the request in
     * CLICKED_CHANNEL.
     */
    private void toggle_channel_button(int channel)
    {
        User user=new User();
        user.setTelephone(GLOBAL.PHONE_NUMBER);
        MainActivity activity = (MainActivity) getActivity();
        if(GLOBAL.CURRENT_STATE==GLOBAL.STATE_ANCHOR)
        {
            if(channel==GLOBAL.CURRENT_CHANNEL) {//说话通道和按钮通道一致
                activity.closeMic();
                refreshButtonState(channel,GLOBAL.STATE_AUDIENCE,user);
                GLOBAL.CURRENT_STATE=GLOBAL.STATE_AUDIENCE;
                activity.send_stop_channel_talk(String.valueOf(channel));
            }else{
                // Switching channels leaves CURRENT_STATE and the display unchanged here; only
                // CLICKED_CHANNEL records which channel was asked for.
                activity.send_stop_all_talk();
                GLOBAL.CLICKED_CHANNEL=channel;

                activity.send_start_channel_talk(String.valueOf(channel));
            }
        }else if(GLOBAL.CURRENT_STATE==GLOBAL.STATE_AUDIENCE)
        {
            if(channel==GLOBAL.CURRENT_CHANNEL) {//说话通道和按钮通道一致
                activity.openMic();
                refreshButtonState(channel, GLOBAL.STATE_ANCHOR,user);
                GLOBAL.CURRENT_STATE = GLOBAL.STATE_ANCHOR;
                activity.send_start_channel_talk(String.valueOf(channel));
            }else{
                activity.send_stop_all_talk();
                GLOBAL.CLICKED_CHANNEL=channel;
                activity.send_start_channel_talk(String.valueOf(channel));
            }
        }else
        {
            // When idle, CURRENT_CHANNEL is expected to be 0, and any other value is only logged.
            // The start request is sent either way.
            if(GLOBAL.CURRENT_CHANNEL!=0)
            {
                //根本不应该出现！出了问题！！
                Log.e("sinboss","CHANNEL管理有问题！");
            }
            activity.send_start_channel_talk(String.valueOf(channel));
            GLOBAL.CLICKED_CHANNEL=channel;

        }
    }

    @Override
    public boolean onLongClick(View v) {

        if(v.getId()==R.id.page1_talk1)
        {
            // Ignores a second long press while the first hold is still active.
            if(LONG_PRESSED[0])
            {
                return false;
            }
            LONG_PRESSED[0]=true;
            this.toggle_common_button();
            return false;
        }
        int channel_id=0;
        for(int id=1;id<CHANNEL_IDS.length;id++)
        {
            if(v.getId()==CHANNEL_IDS[id])
            {
                channel_id=id+1;
                break;
            }
        }
        if(channel_id==0)
        {
            return false;
        }
        if(LONG_PRESSED[channel_id-1])
        {
            return false;
        }
        LONG_PRESSED[channel_id-1]=true;
        this.toggle_channel_button(channel_id);
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(v.getId()==R.id.page1_talk1)
        {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //按下操作
                    break;
                case MotionEvent.ACTION_MOVE:
                    //移动操作
                    break;
                // The flag stays set on release, so the tap that follows can be recognised and
                // dropped in onClick.
                case MotionEvent.ACTION_UP:
                    if(LONG_PRESSED[0])
                    {
                        this.toggle_common_button();
                    }
                    break;
                // A cancel produces no tap afterwards, so the flag is cleared here instead.
                case MotionEvent.ACTION_CANCEL:
                    //手势取消
                    if(LONG_PRESSED[0])
                    {
                        this.toggle_common_button();
                    }
                    LONG_PRESSED[0]=false;
                    break;
            }
        }
        // Same id-to-channel lookup as in onClick; a view that is not a channel button stops at
        // the check below.
        int channel_id=0;
        for(int id=1;id<CHANNEL_IDS.length;id++)
        {
            if(v.getId()==CHANNEL_IDS[id])
            {
                channel_id=id+1;
                break;
            }
        }
        if(channel_id==0)
        {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下操作
                break;
            case MotionEvent.ACTION_MOVE:
                //移动操作
                break;
            case MotionEvent.ACTION_UP:
                if(LONG_PRESSED[channel_id-1])
                {
                    this.toggle_channel_button(channel_id);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                //手势取消
                if(LONG_PRESSED[channel_id-1])
                {
                    this.toggle_channel_button(channel_id);
                }
                LONG_PRESSED[channel_id-1]=false;
                break;
        }
        return false;
    }
}
