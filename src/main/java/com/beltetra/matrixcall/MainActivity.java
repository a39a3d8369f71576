/*
 * Main screen of a push-to-talk channel client: it shows four pages of channel buttons, loads
 * channel membership over HTTP, and reacts to broadcasts relayed from a WebSocket service.
 * onCreate starts the service and registers a receiver, and the service is only bound once that
 * receiver reports the socket as connected; the binding callback then sends the login. Incoming
 * start and stop talk messages update the shared GLOBAL fields (current channel, state, room name,
 * initiator) and the page buttons. Joining and leaving a room are retried through timers that post
 * to m_Handler. Other timers drive the press-and-hold stop-all gesture, the double-back exit and
 * the auto-dismiss of the role-change request dialog.
 */
package com.beltetra.matrixcall;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltetra.matrixcall.disturb.CustomPhoneStateListener;
import com.beltetra.matrixcall.disturb.SmsListener;
import com.beltetra.matrixcall.entity.User;
import com.beltetra.matrixcall.fragment.MainPage1;
import com.beltetra.matrixcall.fragment.MainPage2;
import com.beltetra.matrixcall.fragment.MainPage3;
import com.beltetra.matrixcall.fragment.MainPage4;
import com.beltetra.matrixcall.fragment.MyFragmentPageAdapter;
import com.beltetra.matrixcall.global.BadgeUtil;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MyActivityManager;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.global.Utils;
import com.beltetra.matrixcall.websocketclient.JWebSocketClientService;
import com.beltetra.matrixcall.websocketclient.WebSocketMessageManager;
import com.beltetra.matrixcall.websocketclient.WebSocketMessageReceiver;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener{
    private static AudioManager audioManager;
    private JWebSocketClientService jWebSClientService;
    WebSocketMessageReceiver webSocketMessageReceiver;
    /**
     * Phone number from the latest role-change request; it is overwritten each time a new request
     * arrives.
     */
    private String tempRequestNumber = "";
    /**
     * Kept in a field so the 5-second timer task can cancel the same dialog that the receiver
     * showed.
     */
    private AlertDialog requestDialog = null;
    /**
     * Set to true only after a successful bind in which the login message was attempted; set back
     * to false when the service disconnects.
     */
    private boolean bServiceBound = false;
    /**
     * Written by the back-key handler on the main thread and cleared by a timer thread 3 seconds
     * later; a second Back press made while it is true exits the app.
     */
    boolean BACK_CLICKED = false;

    /**
     * what codes for m_Handler. Timer threads post these codes so that the matching work runs on
     * the thread that owns the handler.
     */
    private final int STOP_ALL_TALK = 109;
    private final int RETRY_JOIN_ROOM = 110;
    private final int RETRY_LEAVE_ROOM = 111;

    @BindView(R.id.main_btn_settings)
    Button btn_settings;
    @BindView(R.id.main_btn_rmk) Button btn_rmk;
    @BindView(R.id.lbl_main_symbol)
    TextView lbl_main_symbol;
    private Timer mute_timer = null;
    private Timer retry_join_room_timer=null;
    private Timer retry_leave_room_timer=null;
    @BindView(R.id.img_mute)
    ImageView img_mute;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. So every message posted here from a Timer thread runs on the UI thread.
     */
    private Handler m_Handler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what){
                case STOP_ALL_TALK:
                    send_stop_all_talk();
                    break;
                case RETRY_JOIN_ROOM:
                    safe_join_room();
                    break;
                case RETRY_LEAVE_ROOM:
                    // The room name travels in the message bundle because the leave retry can fire
                    // after GLOBAL.CURRENT_ROOMNAME has already been cleared or changed.
                    Bundle bundle=msg.getData();
                    String roomname=bundle.getString("roomname");
                    safe_leave_room(roomname);
                    break;
            }
        }
    };

    /**
     * Leaves the given room. If main_leaveroom reports failure and a room is still current, it
     * schedules one more attempt 2 seconds later through m_Handler, and repeats this until the
     * leave succeeds or no room is current. A null or empty name returns at once, with no retry.
     */
    private void safe_leave_room(String roomname){
        boolean res=false;
        if(roomname==null||roomname.isEmpty())
            return;

        res=main_leaveroom(roomname);

        if(!res){
            //离开通道失败,开始尝试
            if(GLOBAL.CURRENT_ROOMNAME!=null&&GLOBAL.CURRENT_ROOMNAME.isEmpty()==false){
                //留离开的任务待处理
                Log.e("sinboss",roomname+":"+"离开房间失败");
                // Only one leave retry is pending at a time. An older pending timer is cancelled
                // before a new one replaces it.
                if(retry_leave_room_timer!=null){
                    retry_leave_room_timer.cancel();
                    retry_leave_room_timer=null;
                }
                TimerTask join_leave_task=new TimerTask() {
                    @Override
                    public void run() {
                        Message msg=new Message();
                        msg.what=RETRY_LEAVE_ROOM;
                        Bundle bundle=new Bundle();
                        bundle.putString("roomname",roomname);
                        msg.setData(bundle);
                        m_Handler.sendMessage(msg);
                        // The timer is cancelled after its first run, so the period of 1000 ms
                        // never takes effect and each timer fires exactly once.
                        retry_leave_room_timer.cancel();
                    }
                };
                retry_leave_room_timer=new Timer();
                // The first run comes after a 2000 ms delay, for example a failure at t=0 retries
                // at about t=2s.
                retry_leave_room_timer.schedule(join_leave_task,2000,1000);
            }
        }
    }

    /**
     * Joins GLOBAL.CURRENT_ROOMNAME when one is set. On failure it re-arms a one-shot 2-second
     * timer that calls this method again through m_Handler. Each retry reads the current room name
     * afresh, so clearing the name stops the retries.
     */
    private void safe_join_room(){
        boolean res=false;
        if(GLOBAL.CURRENT_ROOMNAME!=null&&GLOBAL.CURRENT_ROOMNAME.isEmpty()==false){
            //启动进入通道任务
            res=main_joinroom(GLOBAL.CURRENT_ROOMNAME);
        }
        if(res==false){
            //增加处理延迟任务
            if(GLOBAL.CURRENT_ROOMNAME!=null&&GLOBAL.CURRENT_ROOMNAME.isEmpty()==false){
                //留进入的任务待处理
                Log.e("sinboss",GLOBAL.CURRENT_ROOMNAME+":"+"进入房间失败");
                if(retry_join_room_timer!=null){
                    retry_join_room_timer.cancel();
                    retry_join_room_timer=null;
                }
                TimerTask join_room_task=new TimerTask() {
                    @Override
                    public void run() {
                        Message msg=new Message();
                        msg.what=RETRY_JOIN_ROOM;
                        m_Handler.sendMessage(msg);
                        // The task cancels its own timer, so each scheduled join attempt runs only
                        // once.
                        retry_join_room_timer.cancel();
                    }
                };
                retry_join_room_timer=new Timer();
                retry_join_room_timer.schedule(join_room_task,2000,1000);
            }
        }
    }
    @BindView(R.id.main_fragment)
    ViewPager fragmentContainer;
    /**
     * Page order matters: refreshButtonViews and refreshButtonState cast by index, with index 0
     * for MainPage1 up to index 3 for MainPage4.
     */
    private List<Fragment> fragmentList;

    /**
     * Builds the four channel pages in a fixed order and attaches them to the ViewPager. The
     * page-change listener has empty callbacks.
     */
    private void setFragment() {
        fragmentList = new ArrayList<Fragment>();//页卡容器

        fragmentList.add(new MainPage1());
        fragmentList.add(new MainPage2());
        fragmentList.add(new MainPage3());
        fragmentList.add(new MainPage4());

        fragmentContainer.setAdapter(new MyFragmentPageAdapter(getSupportFragmentManager(), fragmentList));

        fragmentContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * 设置页面语言
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so every resource looked up later
        // resolves in the chosen language.
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within 3 seconds. The first press shows a hint and arms a reset
        // timer. The second press clears the badge, stops the WebSocket service, removes all of
        // the app's tasks and ends the process.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(BACK_CLICKED){
                BadgeUtil.resetBadgeCount(getApplicationContext(), R.mipmap.ic_launcher);
                stopJWebSClientService();
                ActivityManager mAm = (ActivityManager) getApplicationContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.AppTask> tasks = mAm.getAppTasks();
                for (ActivityManager.AppTask task : tasks) {
                    task.finishAndRemoveTask();
                }
                // System.exit runs after the tasks are removed, so the process ends even if the
                // service or other threads are still running.
                System.exit(0);
            }else {
                //重置变量
                final Timer timer = new Timer();
                // This is a one-shot timer. It clears BACK_CLICKED after 3000 ms and then cancels
                // itself, so only presses inside that window count as the second press.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        BACK_CLICKED=false;
                        timer.cancel();
                    }
                },3000,3000);
                BACK_CLICKED=true;
                Toasty.info(getApplicationContext(), getString(R.string.msg_one_more_back)).show();
            }
            // Back is consumed in both branches, so the default finish never happens.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the hold flag in case the activity was left while the talk button was still held.
        GLOBAL.RMK_PRESSED=false;
        //更新显示内容
        getChannelData();

        // Sets the launcher badge to 8 on each resume. onDestroy and the double-back exit reset
        // it.
        BadgeUtil.setBadgeCount(getApplicationContext(), 8, R.mipmap.ic_launcher);

        // The main-user marker and the mute icon are set again on each resume, because other
        // screens may have changed GLOBAL.IS_MAINUSER or GLOBAL.HANDFREE_SETTING.
        if (GLOBAL.IS_MAINUSER==1){
            lbl_main_symbol.setVisibility(View.VISIBLE);
        }
        else{
            lbl_main_symbol.setVisibility(View.INVISIBLE);
        }

        if (GLOBAL.HANDFREE_SETTING==1){
            img_mute.setVisibility(View.VISIBLE);
        }
        else{
            img_mute.setVisibility(View.INVISIBLE);
        }

        // The audio mode is applied 1 second after resume, once, on the timer's thread. The task
        // cancels the timer after its first run.
        final Timer speekTimer = new Timer();
        speekTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setSpeekModle();
                speekTimer.cancel();
            }
        },1000,1000);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置方向
        if(GLOBAL.ACTIVITY_ORIENTATION==0) {
            // GLOBAL.ACTIVITY_ORIENTATION 0 selects the portrait layout, and any other value
            // selects landscape. The requested orientation is only changed when it is currently
            // the opposite fixed value.
            if (getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
            setContentView(R.layout.activity_main_port);
        } else {
            if (getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
            setContentView(R.layout.activity_main_land);
        }
        // The three window flags keep the screen on and let the activity show and wake the screen
        // over the lock screen, so incoming talk is visible without unlocking.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Binding has to come after setContentView, because the @BindView fields are looked up in
        // the inflated layout. Every later use of those fields depends on it.
        ButterKnife.bind(this);

        btn_settings.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Settings opens on a long press. Returning false leaves the event unconsumed.
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                return false;
            }
        });

        // The talk button uses onTouch rather than a click listener, so it can tell press from
        // release.
        btn_rmk.setOnTouchListener(this);

        img_mute.setOnClickListener(this);

        // The pages must exist before getChannelData, because its callback refreshes them through
        // fragmentList.
        setFragment();//设置页卡

        //启动服务
        startJWebSClientService();
        //注册广播接收器
        doRegisterReceiver();

        //注册电话监听
        registerPhoneStateListener();
        //注册短信监听
        registerSmsReceiver();

        //更新显示内容
        getChannelData();
    }

    /**
     * The callback runs on the main thread, so it may update views and GLOBAL.CHANNEL_DATA
     * directly. The progress bar is hidden on every path.
     */
    public void getChannelData() {
        // Requests the member lists of all channels for this phone number and rebuilds
        // GLOBAL.CHANNEL_DATA from the reply. Every entry is cleared first, then each array item
        // is stored at index channel_id-1, for example channel_id 3 fills CHANNEL_DATA[2].
        GLOBAL.showProgressBar(this, getString(R.string.msg_loading));
        Call<ResponseBody> call = NET.get_all_channel_members(GLOBAL.PHONE_NUMBER);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null) {
                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                        GLOBAL.hideProgressBar();
                        return;
                    }
                    String responseStr = response.body().string();
                    JSONObject jmain = new JSONObject(responseStr);
                    // The results of these calls are discarded. They are kept because getString
                    // throws JSONException when "code" or "msg" is absent, and that sends the flow
                    // to the data-error branch.
                    jmain.getString("code");
                    jmain.getString("msg");
                    String jdata = jmain.getString("data");

                    JSONArray jarray = new JSONArray(jdata);
                    // Entries are cleared before filling, so a channel missing from the reply ends
                    // up with null data instead of keeping stale members.
                    for (int i=0; i < GLOBAL.CHANNEL_DATA.length; i++){
                        GLOBAL.CHANNEL_DATA[i].setData(null);
                    }
                    for (int i=0; i < jarray.length(); i++){
                        JSONObject jobj = jarray.getJSONObject(i);
                        int channel_id = jobj.getInt("channel_id");
                        // A channel_id of 0 stops the loop. Items already stored are kept, and the
                        // remaining items are not read.
                        if (channel_id == 0) {
                            Log.e("sinboss", "服务器数据错误");
                            break;
                        }
                        // channel_id is expected to lie in 1..CHANNEL_DATA.length, since it maps
                        // one-based ids onto the array.
                        GLOBAL.CHANNEL_DATA[channel_id-1].setData(jobj);
                    }

                    GLOBAL.hideProgressBar();

                    // Pages are redrawn only after the whole array has been stored.
                    refreshButtonViews();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                    GLOBAL.hideProgressBar();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                    GLOBAL.hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("login", t.toString());
                Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                GLOBAL.hideProgressBar();
            }
        });
    }

    /**
     * Asks each of the four pages to redraw its channels from GLOBAL.CHANNEL_DATA. The casts rely
     * on the order built in setFragment.
     */
    private void refreshButtonViews() {
        MainPage1 mainPage1 = (MainPage1) fragmentList.get(0);
        mainPage1.refreshChannel();

        MainPage2 mainPage2 = (MainPage2) fragmentList.get(1);
        mainPage2.refreshChannel();

        MainPage3 mainPage3 = (MainPage3) fragmentList.get(2);
        mainPage3.refreshChannel();

        MainPage4 mainPage4 = (MainPage4) fragmentList.get(3);
        mainPage4.refreshChannel();

    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first. Cleanup then clears the badge, stops call-state callbacks
        // and releases the receivers and the service binding.
        Log.e("sinboss", "MainActivity 死了" );
        super.onDestroy();
        BadgeUtil.resetBadgeCount(getApplicationContext(), R.mipmap.ic_launcher);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Passing the same listener instance with LISTEN_NONE stops the call-state callbacks that
        // registerPhoneStateListener started.
        if (tm != null)
            tm.listen(customPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The three releases share one try block. Any exception, for example from a receiver that
        // was already unregistered by the logout path, is logged and ignored.
        try {
            unregisterReceiver(webSocketMessageReceiver);
            unregisterReceiver(smsListener);
            unbindService(serviceConnection);//解绑service
        } catch (Exception e) {
            Log.e("sinboss", "可以容忍的错误！！！");
        }
    }

       @Override
    public void onClick(View v) {
        // A click on img_mute toggles the speakerphone for the moment without changing
        // GLOBAL.HANDFREE_SETTING.
        if (v.getId() == R.id.main_btn_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.img_mute) {
            //喇叭打开，关闭
            setSpeekModleTemp();
        }
    }

    /**
     * Reacts to binding of JWebSocketClientService. jWebSClientService stays null until
     * onServiceConnected runs, and the send methods check for that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                   Log.e("sinboss", "WebSocketTest : 服务与活动成功绑定");
                   JWebSocketClientService.JWebSocketClientBinder binder = (JWebSocketClientService.JWebSocketClientBinder) iBinder;
                   jWebSClientService = binder.getService();
                   // Login is sent only when the socket client exists and is open and a phone
                   // number is known. In any other case the app is restarted.
                   if (jWebSClientService.client != null && !jWebSClientService.client.isClosed() && GLOBAL.PHONE_NUMBER != null && !GLOBAL.PHONE_NUMBER.isEmpty()) {
                        bServiceBound = true;
                        try {
                            // The login payload is the phone number followed by GLOBAL.AUTHCODE.
                            // If the socket closes between the check and the send, the exception
                            // is printed and the login is not sent again here.
                            jWebSClientService.sendMsg(WebSocketMessageManager.getWebSocketMessage(WebSocketMessageManager.MSG_LOGIN, Arrays.asList(GLOBAL.PHONE_NUMBER, GLOBAL.AUTHCODE)));
                            Log.e("sinboss", "WebSocketTest : 发送Login通知");

                        } catch (WebsocketNotConnectedException e) {
                            e.printStackTrace();
                        }
                   }
            else{
                GLOBAL.restartAPP(MainActivity.this);
                   }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
                   Log.e("sinboss", "WebSocketTest : 服务与活动成功断开");
                   // Only the flag is cleared. jWebSClientService keeps its last reference.
                   bServiceBound = false;
        }
    };

    /**
     * startService keeps the service running independently of the binding made later by
     * bindService.
     */
    private void startJWebSClientService(){
                   Intent intent = new Intent(this, JWebSocketClientService.class);
                   Log.e("sinboss", "WebSocketTest : 服务开始");
                   startService(intent);
    }

    /**
     * Does nothing before the service is bound. unbindService throws on a connection that is no
     * longer bound, which is why the message handler wraps this call.
     */
    public void stopJWebSClientService(){
        if (jWebSClientService == null) return;
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            Log.e("sinboss", "WebSocketTest : 服务结束");
        }
        jWebSClientService.closeConnect();
    }
    /**
     * BIND_AUTO_CREATE creates the service if it is not already running. The result arrives
     * asynchronously in serviceConnection.
     */
    private void bindService(){
                   Log.e("sinboss", "WebSocketTest : 服务与活动绑定");
                   Intent bindIntent = new Intent(this, JWebSocketClientService.class);
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void doRegisterReceiver() {
        // Dispatches string messages from the service's broadcasts by message type. Binary
        // messages are ignored.
        webSocketMessageReceiver = new WebSocketMessageReceiver(new WebSocketMessageReceiver.OnMessageReceiveListener() {

            @Override
            public void handleBinaryMessage(int msgType, byte[] bytes) {

            }
            //获取数据信息
            @Override
            public void handleStringMessage(int msgType, List<String> infoString) {
                switch (msgType){
                    //0:绑定服务
                    case WebSocketMessageManager.MSG_SOCKET_CONNECTED:
                        Log.e("WebSocketTest", "here");
                        // The service is bound only once it reports a connected socket, so
                        // onServiceConnected can send the login straight away.
                        bindService();
                        break;
                    //2:断开连接并重启程序
                    case WebSocketMessageManager.MSG_LOGOUT:
                       try {
                           stopJWebSClientService();
                       } catch (Exception e){
                           Log.e("sinboss", "可以允许");
                       }
                       unregisterReceiver(webSocketMessageReceiver);
                       unregisterReceiver(smsListener);

                           try {
                               unbindService(serviceConnection);//解绑service
                           } catch (Exception e) {
                               Log.e("sinboss", "可以容忍的错误！！！");
                           }

                        GLOBAL.CURRENT_STATE=GLOBAL.STATE_IDLE;
                        GLOBAL.RMK_PRESSED=false;
                        GLOBAL.CLICKED_CHANNEL=0;
                        GLOBAL.CURRENT_CHANNEL=0;
                        GLOBAL.CURRENT_ROOMNAME=null;
                        GLOBAL.restartAPP(MainActivity.this);
                        break;
                    //刷新通道数据
                    case WebSocketMessageManager.MSG_DATA_SYNC:
                        // The payload is [isMainUser, mainUserId], and the first element must
                        // parse as an integer. After the marker is updated, the channel lists are
                        // reloaded.
                        GLOBAL.IS_MAINUSER = Integer.parseInt(infoString.get(0));
                        GLOBAL.MAIN_USERID = infoString.get(1);
                        if (GLOBAL.IS_MAINUSER==1){
                            lbl_main_symbol.setVisibility(View.VISIBLE);
                        }
                        else{
                            lbl_main_symbol.setVisibility(View.INVISIBLE);
                        }
                        Log.e("sinboss", "refresh_channel_data");
                        getChannelData();
                        break;
                    //4:开始群组对讲
                    case WebSocketMessageManager.MSG_START_CHANNEL_TALK:
                        Log.e("sinboss", "received start channel talk");
                        // The payload is [roomName, phone list, initiatorPhone, initiatorName,
                        // extra]. A phone list that counts exactly one number marks a one-to-one
                        // talk, and any other count marks a party talk.
                        GLOBAL.CURRENT_ROOMNAME = infoString.get(0);
                        if (GLOBAL.getPhoneCount(infoString.get(1))==1){
                            GLOBAL.CURRENT_ISPARTY = false;
                        } else{
                            GLOBAL.CURRENT_ISPARTY = true;
                        }
                        String fromPhone = infoString.get(2);
                        User user = new User();
                        user.setTelephone(fromPhone);
                        user.setUsername(infoString.get(3));
                        user.setExtra(infoString.get(4));

                        GLOBAL.writeLog("start_channel_talk:"+GLOBAL.CURRENT_STATE+","+GLOBAL.CURRENT_CHANNEL+","+GLOBAL.CURRENT_ROOMNAME);
                        GLOBAL.writeLog("start_channel_talk:"+fromPhone+","+user.getUsername()+","+user.getExtra());


                        GLOBAL.CURRENT_INITIATOR = user;
                        // A start is accepted only while idle. If this phone started the talk, it
                        // becomes the anchor on the channel it last clicked. If another phone
                        // started it, it becomes audience on channel 1. In both cases the button
                        // is updated and then the room is joined.
                        if (GLOBAL.CURRENT_STATE==GLOBAL.STATE_IDLE){
                            if (fromPhone.equals(GLOBAL.PHONE_NUMBER)) {
                                GLOBAL.CURRENT_STATE = GLOBAL.STATE_ANCHOR;
                                GLOBAL.CURRENT_CHANNEL = GLOBAL.CLICKED_CHANNEL;
                                refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_ANCHOR, user);
                            } else {
                                GLOBAL.CURRENT_CHANNEL = 1;
                                GLOBAL.CURRENT_STATE = GLOBAL.STATE_AUDIENCE;
                                refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_AUDIENCE, user);
                            }
                            //开始此房间
                            safe_join_room();
                        } else{
                            //正在对讲时不允许再次开始，发送停止全部对讲
                            Log.e("sinboss", "在线控制信号异常！！！");
                            // A start that arrives while already in a talk is answered with a
                            // stop-all request, not by joining a second room.
                            send_stop_all_talk();
                        }
                        break;
                    //5:停止一个通道对讲
                    case WebSocketMessageManager.MSG_STOP_CHANNEL_TALK:
                        GLOBAL.writeLog("stop_channel_talk:"+GLOBAL.CURRENT_STATE+","+GLOBAL.CURRENT_CHANNEL+","+GLOBAL.CURRENT_ROOMNAME);

                        if(GLOBAL.CURRENT_INITIATOR!=null) {

                            GLOBAL.writeLog("stop_channel_talk:"+GLOBAL.CURRENT_INITIATOR.getTelephone()+","+GLOBAL.CURRENT_INITIATOR.getUsername()+","+GLOBAL.CURRENT_INITIATOR.getExtra());
                        }else{
                            GLOBAL.writeLog("stop_channel_talk:"+" null");
                        }

                        Log.e("sinboss", "received stop channel talk");
                        // Channel 0 means no talk was tracked, so only state and room are reset.
                        // The initiator is left as it is.
                        if (GLOBAL.CURRENT_CHANNEL==0){
                            GLOBAL.CURRENT_STATE=GLOBAL.STATE_IDLE;
                            GLOBAL.CURRENT_ROOMNAME=null;
                            Log.e("sinboss", "非常严重的错误");
                        } else {
                            //退出当前房间，失败时由 safe_leave_room 重试
                                if (GLOBAL.CURRENT_STATE != GLOBAL.STATE_IDLE){
                                    safe_leave_room(GLOBAL.CURRENT_ROOMNAME);
                                } else{
                                    Log.e("sinboss", "在线控制信号异常！！！");
                                    send_stop_all_talk();
                                }

                            // The button is reset only if the state was not idle. The state is
                            // then cleared unconditionally, so later start messages are accepted
                            // again.
                            if(GLOBAL.CURRENT_STATE != GLOBAL.STATE_IDLE) refreshButtonState(GLOBAL.CURRENT_CHANNEL, GLOBAL.STATE_IDLE, null);
                            GLOBAL.CURRENT_CHANNEL=0;
                            GLOBAL.CURRENT_STATE=GLOBAL.STATE_IDLE;
                            GLOBAL.CURRENT_ROOMNAME=null;
                            GLOBAL.CURRENT_INITIATOR=null;
                        }
                        break;
                    //6:占线信号
                    case WebSocketMessageManager.MSG_PLAY_BUSY_AUDIO:
                        // Plays the busy sound. The final argument 2 is passed through unchanged
                        // to Utils.
                        Utils.playBusyAudio(MainActivity.this, R.raw.busy, 2);
                        break;
                    //7:呼叫信号
                    case WebSocketMessageManager.MSG_PLAY_NOTICE_AUDIO:
                        Utils.playNotifyAudio(MainActivity.this, R.raw.notice, 2);
                        break;
                    //9:申请为主机
                    case WebSocketMessageManager.MSG_WANT_CHANGE_ROLE:
                        // The payload is [requesterPhone, requesterName]. The dialog is attached
                        // to whichever activity MyActivityManager reports as current, so it
                        // appears even when this activity is not in front.
                        tempRequestNumber = infoString.get(0);
                        requestDialog = new AlertDialog.Builder(MyActivityManager.getInstance().getCurrentActivity())
                                .setTitle(getString(R.string.dialog_title_notice))//设置对话框标题
                                .setMessage(infoString.get(0)+" "+infoString.get(1) + "，" + getString(R.string.申请切换为主机您是否同意))//设置显示的内容
                                .setPositiveButton(getString(R.string.同意), (dialog, which) -> {//添加确定按钮
                                    //发送确认消息
                                    jWebSClientService.sendMsg(WebSocketMessageManager.getWebSocketMessage(WebSocketMessageManager.MSG_ALLOW_CHANGE_ROLE, Arrays.asList(infoString.get(0), "1")));
                                    //关闭定时
                                    if(GLOBAL.MAIN_REQUEST_TIMER!=null)
                                    GLOBAL.MAIN_REQUEST_TIMER.cancel();
                                }).setNegativeButton(getString(R.string.拒绝), (dialog, which) -> {
                                    //发送拒绝消息
                                    jWebSClientService.sendMsg(WebSocketMessageManager.getWebSocketMessage(WebSocketMessageManager.MSG_ALLOW_CHANGE_ROLE, Arrays.asList(infoString.get(0), "0")));
                                    //关闭定时
                                    if(GLOBAL.MAIN_REQUEST_TIMER!=null)
                                    GLOBAL.MAIN_REQUEST_TIMER.cancel();
                                }).setCancelable(false).show();
                        // A pending auto-close timer from an earlier request is cancelled before
                        // the new one replaces it in GLOBAL.MAIN_REQUEST_TIMER.
                        if(GLOBAL.MAIN_REQUEST_TIMER!=null)
                        GLOBAL.MAIN_REQUEST_TIMER.cancel();
                        GLOBAL.MAIN_REQUEST_TIMER = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                    //执行自动结束
                                Looper.prepare();
                                requestDialog.cancel();
                                GLOBAL.MAIN_REQUEST_TIMER.cancel();
                                // Quit first, so that loop only runs what is already due and
                                // returns, and the timer's thread ends.
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                                }
                        };
                        //5秒后自动关闭对话框
                        GLOBAL.MAIN_REQUEST_TIMER.schedule(timerTask, 5000, 1000);
                        break;
                    //10:刷新主机
                    case WebSocketMessageManager.MSG_CHANGE_USER_ROLE:
                        // Same payload and marker update as MSG_DATA_SYNC, but the channel data is
                        // not reloaded.
                        GLOBAL.IS_MAINUSER = Integer.parseInt(infoString.get(0));
                        GLOBAL.MAIN_USERID = infoString.get(1);
                        if (GLOBAL.IS_MAINUSER==1){
                            lbl_main_symbol.setVisibility(View.VISIBLE);
                        }
                        else{
                            lbl_main_symbol.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
            }
        });
        //注册广播
        IntentFilter filter = new IntentFilter("com.beltetra.matrixcall.content");
        try {
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
            // Registration errors are printed and ignored, and in that case no socket messages
            // reach this activity.
            ContextCompat.registerReceiver(this, webSocketMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("sinboss", "在忍一次");
        }

    }

    /**
     * Switches the ViewPager to the page at index page_ind, from 0 to 3.
     */
    public void gotoPage(int page_ind){
        fragmentContainer.setCurrentItem(page_ind);
    }
    /**
     * Channels map to pages in blocks of ten: 1–10 go to page 0, 11–20 to page 1, 21–30 to page 2
     * and 31–40 to page 3. For example, channel 15 updates MainPage2. In a non-idle state the
     * pager also jumps to that page. Channels above 40 change nothing, and channels below 1 fall
     * into the page 0 branch after the log.
     */
    private void refreshButtonState(int channel, int state, User user){
        if (channel<1) Log.e("sinboss", "非常严重的错误");
        if (state!=GLOBAL.STATE_IDLE){
            //跳转过去
            if (channel <= 10) {
                fragmentContainer.setCurrentItem(0);
            } else if (channel <= 20) {
                fragmentContainer.setCurrentItem(1);
            } else if (channel <= 30) {
                fragmentContainer.setCurrentItem(2);
            } else if (channel <= 40) {
                fragmentContainer.setCurrentItem(3);
            }
        }
        //更新按钮状态
        if (channel <= 10) {
            MainPage1 mainPage1 = (MainPage1) fragmentList.get(0);
            mainPage1.refreshButtonState(channel, state, user);
        } else if (channel <= 20) {
            MainPage2 mainPage2 = (MainPage2) fragmentList.get(1);
            mainPage2.refreshButtonState(channel, state, user);
        } else if (channel <= 30) {
            MainPage3 mainPage3 = (MainPage3) fragmentList.get(2);
            mainPage3.refreshButtonState(channel, state, user);
        } else if (channel <= 40) {
            MainPage4 mainPage4 = (MainPage4) fragmentList.get(3);
            mainPage4.refreshButtonState(channel, state, user);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Holding the talk button for 500 ms sends a single stop-all request through m_Handler.
        // Releasing or cancelling the touch before then cancels the timer, so a short tap only
        // sets and clears GLOBAL.RMK_PRESSED.
        if (v.getId()== R.id.main_btn_rmk) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    GLOBAL.RMK_PRESSED = true;
                    if(mute_timer!=null)mute_timer.cancel();

                    TimerTask stop_task=new TimerTask() {
                        @Override
                        public void run() {
                            Message msg=new Message();
                            msg.what=STOP_ALL_TALK;
                            m_Handler.sendMessage(msg);
                            // The task cancels its timer after it runs once. The 1000 ms period
                            // therefore never repeats the stop-all.
                            mute_timer.cancel();
                        }
                    };

                    mute_timer=new Timer();
                    mute_timer.schedule(stop_task,500,1000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(mute_timer!=null)mute_timer.cancel();
                    GLOBAL.RMK_PRESSED = false;
                    break;
            }
        }
        // Returning false leaves the touch unconsumed, so the button still gets its normal press
        // handling.
        return false;
    }

    /**
     * Type 8 with this user's phone. Like the other senders, it sends nothing before
     * jWebSClientService is bound.
     */
    public void send_stop_all_talk(){
        if (jWebSClientService == null) return;
        // The payload is [phoneNumber].
        jWebSClientService.sendMsg(WebSocketMessageManager.getWebSocketMessage(WebSocketMessageManager.MSG_STOP_ALL_TALK, Arrays.asList(GLOBAL.PHONE_NUMBER)));
        Log.e("sinboss", "sending stop_all_talk");
    }

    /**
     * Both talk senders use the payload [phoneNumber, roomName] under their own message type.
     */
    public void send_start_channel_talk(String roomname){
        if (jWebSClientService == null) return;
        jWebSClientService.sendMsg(WebSocketMessageManager.getWebSocketMessage(WebSocketMessageManager.MSG_START_CHANNEL_TALK, Arrays.asList(GLOBAL.PHONE_NUMBER, roomname)));
        Log.e("sinboss", "sending start_channel_talk");
    }
    public void send_stop_channel_talk(String roomname){
        if (jWebSClientService == null) return;
        jWebSClientService.sendMsg(WebSocketMessageManager.getWebSocketMessage(WebSocketMessageManager.MSG_STOP_CHANNEL_TALK, Arrays.asList(GLOBAL.PHONE_NUMBER, roomname)));
        Log.e("sinboss", "sending stop_channel_talk");
    }

    /**
     * Applies GLOBAL.HANDFREE_SETTING. When it is 1, playback goes to the speaker in normal mode.
     * Otherwise the earpiece is used in communication mode, or in-call mode below Android 5.0,
     * with the voice-call stream raised to its maximum.
     */
    protected void setSpeekModle() {
        AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (GLOBAL.HANDFREE_SETTING==1)
        {
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // Sets the system stream to the volume it already has.
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM), 0);
            Log.e("sinboss", "mode - true");
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //5.0以上
                Log.e("sinboss", "1mode - false");
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            } else {
                //5.0以下低版本
                Log.e("sinboss", "0mode - false");
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            }
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Toggles the speakerphone from its current state after switching to a communication mode, so
     * each press of the mute icon flips it. GLOBAL.HANDFREE_SETTING is left unchanged, and the
     * next setSpeekModle call reapplies it.
     */
    protected void setSpeekModleTemp() {
        AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
               audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            audioManager.setSpeakerphoneOn(   !audioManager.isSpeakerphoneOn()   );
    }

    public void closeMic(){
    }
    protected void closeSpeaker(){
    }
    public void openMic(){
    }
    protected void openSpeaker() {
    }


    /**
     * Kept in fields so that onDestroy and the logout path release the same instances that were
     * registered.
     */
    private CustomPhoneStateListener customPhoneStateListener;
    private SmsListener smsListener;
    /**
     * Listens only for call-state changes, passing this activity to the listener.
     */
    private void registerPhoneStateListener()
    {
        customPhoneStateListener = new CustomPhoneStateListener(this);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
            tm.listen(customPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void registerSmsReceiver(){
        smsListener = new SmsListener();
        // Registered dynamically for the incoming-SMS action, so messages are only seen while this
        // registration lives. Failures are printed and ignored.
        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        try {
            registerReceiver(smsListener, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("sinboss", "在忍二次");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * safe_join_room and safe_leave_room treat a false result from these two methods as failure
     * and schedule a retry. A true result ends their retry chain.
     */
    public boolean main_joinroom(String roomname){
        return true;
    }
    public boolean main_leaveroom(String roomname){
        return true;
    }
}
