/*
 * Drives ten channel slots, numbered 21 to 30 and backed by GLOBAL.CHANNEL_DATA[20..29]. Each slot
 * is drawn as a ViewPager of transparent buttons over a FrameLayout whose background shows the
 * talk state. refreshChannel rebuilds every slot from the shared channel data, on resume or when
 * the handler gets REFRESH_CHANNEL. Every button in a slot carries that slot's id from
 * CHANNEL_IDS, so the click, long-click and touch listeners find the channel number from the id
 * alone. A tap on an empty slot opens contact selection, a tap in remove mode deletes members, and
 * a tap or hold on a filled slot goes through toggle_channel_button, which switches talking and
 * listening through MainActivity and updates the shared GLOBAL state.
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
import retrofit2.Response;

public class MainPage3 extends Fragment implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener  {
	/**
	 * Message code that makes the handler call refreshChannel.
	 */
	public final int REFRESH_CHANNEL = 108;
	public final int PAGE3_TALK_ID = 200;
	private Handler handler;
	Timer timer;
	/**
	 * Slot j (0..9) uses view id 200+j for all of its buttons, and that id maps back to channel
	 * j+21; for example id 203 gives channel 24.
	 */
	int[] CHANNEL_IDS = new int[]{PAGE3_TALK_ID,PAGE3_TALK_ID+1,PAGE3_TALK_ID+2,PAGE3_TALK_ID+3,PAGE3_TALK_ID+4,PAGE3_TALK_ID+5,PAGE3_TALK_ID+6,PAGE3_TALK_ID+7,PAGE3_TALK_ID+8,PAGE3_TALK_ID+9};
	int[] PAGE_VIEWER_IDS = new int[]{R.id.page3_pageviewer1,R.id.page3_pageviewer2,R.id.page3_pageviewer3,R.id.page3_pageviewer4,R.id.page3_pageviewer5,R.id.page3_pageviewer6,R.id.page3_pageviewer7,R.id.page3_pageviewer8,R.id.page3_pageviewer9,R.id.page3_pageviewer10};
	int[] FRAMELAYOUT_IDS = new int[]{R.id.page3_framelayout1,R.id.page3_framelayout2,R.id.page3_framelayout3,R.id.page3_framelayout4,R.id.page3_framelayout5,R.id.page3_framelayout6,R.id.page3_framelayout7,R.id.page3_framelayout8,R.id.page3_framelayout9,R.id.page3_framelayout10};
	/**
	 * Indexed as channel-21, so only entries 0..9 are reached; an entry is true while a long press
	 * on that slot has started talking and the release has not yet been handled.
	 */
	public boolean[] LONG_PRESSED = new boolean[30];
	public MainPage3() {
		// The no-argument Handler binds to the looper of the thread that constructs the fragment,
		// so refreshChannel runs on that thread when a message with what 108 arrives.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH_CHANNEL:
					refreshChannel();
					break;
				}
			}

		};

	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		Log.e("sinboss", "fragment3 onAttach");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("sinboss", "fragment3 onCreateView");
		View rootView = null;
		
		// Orientation 0 picks the portrait layout; any other value picks landscape. Both must
		// define the same arrow, pager and frame ids.
		if(GLOBAL.ACTIVITY_ORIENTATION==0){
			rootView = inflater.inflate(R.layout.fragment_page3_port, null);
		}else{
			rootView = inflater.inflate(R.layout.fragment_page3_land, null);
		}
		rootView.findViewById(R.id.arrow_up).setOnClickListener(this);
		rootView.findViewById(R.id.arrow_down).setOnClickListener(this);

		// A new view starts with no long press pending, so an old flag cannot swallow the first
		// tap.
		for(int i=0;i<LONG_PRESSED.length;i++){
			LONG_PRESSED[i] = false;
		}

		return rootView;

	}


	/**
	 * Three cases per slot: no channel id gives a single "+" button; more than one member gives a
	 * party-line carousel; otherwise a single button with the channel title.
	 */
	public void refreshChannel() {
		// Called from the handler and onResume, so this guard skips the rebuild while the fragment
		// has no view.
		if (getView()==null)
			return;
		// Slot i covers CHANNEL_DATA[i], and j = i-20 selects the matching pager, frame and button
		// id.
		for (int i = 20; i < 30; i++) {
			int j = i - 20;
			// The "+" button only gets a click listener, so on an empty slot a long press or hold
			// never starts talking.
			if (GLOBAL.CHANNEL_DATA[i].getId() == null) {
				List<View> l = new ArrayList<>();
				Button button = new Button(getActivity());
				button.setText("+");
				button.setTextSize(18.0f);
				button.setId(CHANNEL_IDS[j]);
				button.setOnClickListener(this);
				button.setBackgroundColor(Color.TRANSPARENT);
				l.add(button);
				ViewPager pageViewer = (ViewPager) getView().findViewById(
						PAGE_VIEWER_IDS[j]);
				pageViewer.removeAllViews();
				AdapterCycle adapter = new AdapterCycle(getActivity(),
						pageViewer, l);
				pageViewer.setAdapter(adapter);
				pageViewer.setCurrentItem(0);
				FrameLayout frameLayout = (FrameLayout) getView().findViewById(
						FRAMELAYOUT_IDS[j]);
				frameLayout.setBackgroundResource(R.drawable.talk_button_selector);
			} else if (GLOBAL.CHANNEL_DATA[i].getMembers().size() > 1) {
				List<View> l = new ArrayList<View>();
				
				ArrayList<User> perfect_member = GLOBAL.CHANNEL_DATA[i].getPerfect_members();
				Button head_button = new Button(getActivity());
				// Assumes a channel with more than one member has at least one perfect member; an
				// empty list would throw here.
				User user = perfect_member.get(perfect_member.size()-1);
				head_button.setText(user.getUsername() +"\n"+ user.getExtra());
				head_button.setTextSize(18.0f);
				head_button.setId(CHANNEL_IDS[j]);
				head_button.setOnClickListener(this);
				head_button.setOnLongClickListener(this);
				head_button.setOnTouchListener(this);
				head_button.setBackgroundColor(Color.TRANSPARENT);
				l.add(head_button);
				Button middle_button = new Button(getActivity());
				middle_button.setText(GLOBAL.CHANNEL_DATA[i].getTitle());
				middle_button.setId(CHANNEL_IDS[j]);
				middle_button.setTextSize(18.0f);
				middle_button.setOnClickListener(this);
				middle_button.setOnLongClickListener(this);
				middle_button.setOnTouchListener(this);
				middle_button.setBackgroundColor(Color.TRANSPARENT);
				l.add(middle_button);

				// One button per member, all sharing the slot id, so any page handles taps as the
				// channel.
				for(int k=0;k<perfect_member.size();k++){
					User user1 = perfect_member.get(k);
					Button button = new Button(getActivity());
					button.setText(user1.getUsername() +"\n"+ user1.getExtra());
					button.setTextSize(18.0f);
					button.setId(CHANNEL_IDS[j]);
					button.setOnClickListener(this);
					button.setOnLongClickListener(this);
					button.setOnTouchListener(this);
					button.setBackgroundColor(Color.TRANSPARENT);
					l.add(button);


				}
				Button end_button = new Button(getActivity());
				end_button.setText(GLOBAL.CHANNEL_DATA[i].getTitle());
				end_button.setTextSize(18.0f);
				end_button.setId(CHANNEL_IDS[j]);
				end_button.setOnClickListener(this);
				end_button.setOnLongClickListener(this);
				end_button.setOnTouchListener(this);
				end_button.setBackgroundColor(Color.TRANSPARENT);
				l.add(end_button);

				ViewPager pageViewer = (ViewPager) getView().findViewById(
						PAGE_VIEWER_IDS[j]);
				pageViewer.removeAllViews();
				AdapterCycle adapter = new AdapterCycle(getActivity(),pageViewer, l);
				pageViewer.setAdapter(adapter);
				// Index 1 is the middle_button, so the slot shows the channel title rather than
				// the copied last member.
				pageViewer.setCurrentItem(1);
				FrameLayout frameLayout = (FrameLayout) getView().findViewById(
						FRAMELAYOUT_IDS[j]);
				frameLayout.setBackgroundResource(R.drawable.party_line_selector);
			} else {
				List<View> l = new ArrayList<View>();
				Button button = new Button(getActivity());
				button.setId(CHANNEL_IDS[j]);
				button.setText(GLOBAL.CHANNEL_DATA[i].getTitle());
				button.setTextSize(18.0f);
				button.setOnClickListener(this);
				button.setOnLongClickListener(this);
				button.setOnTouchListener(this);
				button.setBackgroundColor(Color.TRANSPARENT);
				l.add(button);
				ViewPager pageViewer = (ViewPager) getView().findViewById(
						PAGE_VIEWER_IDS[j]);
				pageViewer.removeAllViews();
				AdapterCycle adapter = new AdapterCycle(getActivity(),
						pageViewer, l);
				pageViewer.setAdapter(adapter);
				FrameLayout frameLayout = (FrameLayout) getView().findViewById(
						FRAMELAYOUT_IDS[j]);
				frameLayout.setBackgroundResource(R.drawable.talk_button_selector);
			}
		}
		// The rebuild reset every frame background, so the slot of the active channel (21..30)
		// gets its anchor or audience look back; an idle state leaves the default.
		if (GLOBAL.CURRENT_CHANNEL <= 30 && GLOBAL.CURRENT_CHANNEL > 20) {
			if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR) {
				refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_ANCHOR,
						GLOBAL.CURRENT_INITIATOR);
			} else if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_AUDIENCE) {
				refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_AUDIENCE,
						GLOBAL.CURRENT_INITIATOR);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("sinboss", "fragment3 onResume");
		refreshChannel();
	}

	/**
	 * The arrows move MainActivity to pages 1 and 3; any other view is a channel button whose id
	 * gives the channel number.
	 */
	@Override
	public void onClick(View view) {
			if (view.getId() == R.id.arrow_up) {
				((MainActivity)getActivity()).gotoPage(1);
				return;
			}
			if (view.getId() == R.id.arrow_down) {
				((MainActivity)getActivity()).gotoPage(3);
				return;
			}
			// Stays 0 if the id is not in CHANNEL_IDS; every later lookup uses channel-1 or
			// channel-21.
			int channel = 0;
			for (int i = 0; i < CHANNEL_IDS.length; i++) {
				if (view.getId() == CHANNEL_IDS[i]) {
					channel = i + 1 + 20;
					break;
				}
			}
			// Remove mode handles one tap and then switches off, whether or not the slot held a
			// channel.
			if(GLOBAL.RMK_PRESSED){
				if(GLOBAL.CHANNEL_DATA[channel-1].getId()!=null){
					if(GLOBAL.CHANNEL_DATA[channel-1].getMembers().size()>1){
						Intent intent = new Intent(getActivity(),MemberActivity.class);
						intent.putExtra("channel",channel);
						getActivity().startActivityForResult(intent,GLOBAL.REQUEST_FOR_MEMBER);
					}else{
						// A single-member channel is sent straight to removeMember with "*" as the
						// member, with no MemberActivity step.
						removeMember(String.valueOf(channel),"*");
					}
				}
				GLOBAL.RMK_PRESSED = false;
			}else{
				// fromWhich 1 and the channel number tell ContactActivity which slot to fill; its
				// result comes back to the activity under REQUEST_FOR_MEMBER.
				if(GLOBAL.CHANNEL_DATA[channel-1].getId()==null){
					Intent intent = new Intent(getActivity(),ContactActivity.class);
					intent.putExtra("fromWhich",1);
					intent.putExtra("channel",channel);
					getActivity().startActivityForResult(intent,GLOBAL.REQUEST_FOR_MEMBER);
				}else{
					// Because onLongClick returns false, releasing after a long press still
					// delivers a click; this consumes that click and clears the flag so the talk
					// state toggled by the hold and release is left alone.
					if(LONG_PRESSED[channel-1-20]){
						LONG_PRESSED[channel-1-20]=false;
						return;
					}
					// A short tap toggles only single-member channels; party lines change talk
					// state only through a hold.
					if( GLOBAL.CHANNEL_DATA[channel-1].getMembers().size()==1){
						toggle_channel_button(channel);
					}

				}
			}



	}

	/**
	 * Shows a progress bar, asks the server to delete the member from channel cid, and on code
	 * "200" reloads all channel data through MainActivity, which is expected to refresh the slots
	 * later. Every outcome hides the progress bar; IO and JSON errors are only printed.
	 */
	public void removeMember(final String cid,final String member){
		GLOBAL.showProgressBar(getActivity(),getString(R.string.msg_loading));
		NET.delete_channel_member(GLOBAL.PHONE_NUMBER,cid,member).enqueue(new retrofit2.Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try{
					GLOBAL.hideProgressBar();
					// A missing body (for example an HTTP error status) is reported as a
					// connection error, not a data error.
					if(response.body()==null){
						Toasty.error(getActivity().getApplicationContext(),getString(R.string.msg_server_connect_error)).show();
					}else {
						String info = response.body().string();
						JSONObject object = new JSONObject(info);
						String code = object.getString("code");
						String msg = object.getString("msg");
						// Only the string "200" counts as success; msg is read but not shown.
						if(code.equals("200")){
							((MainActivity)getActivity()).getChannelData();
						}else{
							Toasty.error(getActivity().getApplicationContext(),getString(R.string.msg_server_data_error)).show();
						}
					}
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				GLOBAL.hideProgressBar();
				Toasty.error(getActivity().getApplicationContext(),getString(R.string.msg_server_connect_error)).show();
			}
		});
	}

	/**
	 * Sets the frame look for the state and the label of the visible title button; the channel
	 * must be in 21..30 or the array index is out of range.
	 */
	public void refreshButtonState(int channel, int state, User user) {
			FrameLayout frameLayout = (FrameLayout) getView().findViewById(
					FRAMELAYOUT_IDS[channel - 1 - 20]);
			// Audience makes the frame flash; anchor shows the same pressed look held steady; idle
			// clears the flash.
			switch (state) {
			case GLOBAL.STATE_IDLE:
				if(channel==1){
					frameLayout.setBackgroundResource(R.drawable.talk_button_normal);
				}else if( GLOBAL.CHANNEL_DATA[channel-1].getMembers().size() == 1){
					frameLayout.setBackgroundResource(R.drawable.talk_button_normal);
				}else{
					frameLayout.setBackgroundResource(R.drawable.party_line_normal);
				}

				Utils.stopFlick(frameLayout);
				break;
			case GLOBAL.STATE_AUDIENCE:
				frameLayout
						.setBackgroundResource(R.drawable.talk_button_pressed);
				Utils.startFlick(frameLayout);
				break;
			case GLOBAL.STATE_ANCHOR:
				frameLayout
						.setBackgroundResource(R.drawable.talk_button_pressed);
				Utils.stopFlick(frameLayout);
				break;
			}
			// No speaker means the button goes back to the channel title and any pending long
			// press on the slot is cleared. A single-button slot uses child 0, a carousel uses
			// child 1.
			if(user == null){
				ViewPager pageViewer = (ViewPager) getView().findViewById(
						PAGE_VIEWER_IDS[channel - 1 - 20]);
				if(pageViewer.getChildCount() == 1){
					Button btn = (Button)pageViewer.getChildAt(0);
					btn.setText(GLOBAL.CHANNEL_DATA[channel-1].getTitle());
				}else if(pageViewer.getChildCount() > 1){
					Button btn = (Button)pageViewer.getChildAt(1);
					btn.setText(GLOBAL.CHANNEL_DATA[channel-1].getTitle());
				}
				pageViewer.invalidate();
				LONG_PRESSED[channel-1-20] = false;
			}else{
				// The speaker's name is shown only when it is someone else; when this phone is the
				// speaker the label stays as it is.
				if(!user.getTelephone().equals(GLOBAL.PHONE_NUMBER)){
					ViewPager pageViewer = (ViewPager) getView().findViewById(
							PAGE_VIEWER_IDS[channel - 1 - 20]);
					if(pageViewer.getChildCount() == 1){
						Button btn = (Button)pageViewer.getChildAt(0);
						btn.setText(user.getUsername() +"\n"+ user.getExtra());
					}else if(pageViewer.getChildCount() > 1){
						Button btn = (Button)pageViewer.getChildAt(1);
						btn.setText(user.getUsername() +"\n"+ user.getExtra());
					}
					pageViewer.invalidate();
				}
			}
	}

	/**
	 * Starts talking on a long press and marks the slot so the release (onTouch) and the trailing
	 * click (onClick) can react; a second long press while marked does nothing. Returning false
	 * keeps the click delivered.
	 */
	@Override
	public boolean onLongClick(View view) {
		int channel = 0;
		for (int i = 0; i < CHANNEL_IDS.length; i++) {
			if (view.getId() == CHANNEL_IDS[i]) {
				channel = i + 1 + 20;
				break;
			}
		}
		if(channel==0)return false;
		if(LONG_PRESSED[channel -1 - 20])return false;
		LONG_PRESSED[channel -1 - 20] = true;
		toggle_channel_button(channel );
		return false;
	}

	/**
	 * Ends a hold: after a long press, lifting the finger toggles once more and so undoes the talk
	 * started by onLongClick. Returning false lets the button still handle the touch itself.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int channel = 0;
		for (int i = 0; i < CHANNEL_IDS.length; i++) {
			if (view.getId() == CHANNEL_IDS[i]) {
				channel = i + 1 + 20;
				break;
			}
		}
		if(channel==0)return false;

		int action = motionEvent.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				break;
			// The flag is left set here so that onClick, which follows the release, can tell the
			// click came from a hold.
			case MotionEvent.ACTION_UP:
				if(LONG_PRESSED[channel-1-20]){
					toggle_channel_button(channel);

				}
				break;
			// A cancelled gesture brings no click, so the flag is cleared here instead of in
			// onClick.
			case MotionEvent.ACTION_CANCEL:
				if(LONG_PRESSED[channel-1-20]){
					toggle_channel_button(channel);
				}
				LONG_PRESSED[channel-1-20] = false;
				break;

		}
		return false;
	}

	/**
	 * Local state machine: talking on the same channel drops to listening, listening on the same
	 * channel starts talking, and another channel or idle asks the server to start talking there.
	 * mUser is this phone, so refreshButtonState leaves the label unchanged.
	 */
	private void toggle_channel_button(final  int channel ){
		User mUser = new User();
		mUser.setTelephone(GLOBAL.PHONE_NUMBER);
		MainActivity activity = (MainActivity) getActivity();
		if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR) {// 说话中
			if (channel == GLOBAL.CURRENT_CHANNEL) {// 如果点击的是当前的键
				activity.closeMic();
				refreshButtonState(channel, GLOBAL.STATE_AUDIENCE, mUser);
				GLOBAL.CURRENT_STATE = GLOBAL.STATE_AUDIENCE;
				activity.send_stop_channel_talk(String.valueOf(channel ));
			} else {// 如果点击其他的键
				// Switching channels does not change CURRENT_STATE here; it only records
				// CLICKED_CHANNEL, and the switch depends on how the start request is answered.
				activity.send_stop_all_talk();
				GLOBAL.CLICKED_CHANNEL = channel ;
				activity.send_start_channel_talk(String.valueOf(channel ));
			}
		} else if (GLOBAL.CURRENT_STATE == GLOBAL.STATE_AUDIENCE) {// 监听中
			if (channel == GLOBAL.CURRENT_CHANNEL) {// 如果点击的是当前的键
				activity.openMic();
				refreshButtonState(channel, GLOBAL.STATE_ANCHOR, mUser);
				GLOBAL.CURRENT_STATE = GLOBAL.STATE_ANCHOR;
				activity.send_start_channel_talk(String.valueOf(channel ));
			} else {// 如果点击其他的键
				activity.send_stop_all_talk();
				GLOBAL.CLICKED_CHANNEL = channel ;
				activity.send_start_channel_talk(String.valueOf(channel ));
			}

		} else {// 空闲
			// Idle with a channel still set is inconsistent shared state; it is only logged and
			// the start request is still sent.
			if (GLOBAL.CURRENT_CHANNEL != 0) {
				Log.e("sinboss", "CHANNEL管理有问题！");
			}
			activity.send_start_channel_talk(String.valueOf(channel ));
			GLOBAL.CLICKED_CHANNEL = channel ;
		}

	}




}
