/*
 * Gives MainActivity's mic, speaker and room hooks a real-time voice implementation built on the
 * GCloudVoiceEngine from the GvoiceManager singleton. onCreate initializes the engine, sets its
 * server, and registers a GvoiceNotify that forwards engine events to a RealtimeHandler. It then
 * sets mode 0, and results are only stored in msgStr or logged. main_joinroom and main_leaveroom
 * track a single joined room in currentRoom. When the handler gets a join message it opens the
 * speaker, and the mic too in anchor state. mEngine is assigned only when getInstance returns
 * non-null, and the mic, speaker and room methods all call it.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.Utils;
import com.beltetra.matrixcall.gvoice.GvoiceManager;
import com.beltetra.matrixcall.gvoice.GvoiceNotify;
import com.tencent.gcloud.voice.GCloudVoiceEngine;

import java.util.Timer;
import java.util.TimerTask;

public class QQMainActivity extends MainActivity {

    private static AudioManager audioManager = null;
    private Context mCtx;
    private GvoiceManager mManager;
    private GCloudVoiceEngine mEngine;
    private GvoiceNotify mNotify;
    private Handler mHandler;
    private String msgStr;
    private Intent mIntent;
    private int msTimeOut = 10000;
    private int mRole = 2;
    String currentRoom=null;
    private boolean bServiceBound = false;


    @Override
    protected void onResume() {

        super.onResume();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mCtx = this;
        super.onCreate(savedInstanceState);
        mManager = GvoiceManager.getInstance();
        if(mManager != null)
        {
            // A non-zero result is only recorded in msgStr; the code goes on to fetch and
            // configure the engine either way.
            int ret = mManager.initGvoice(this); // 初始化组建
            if (ret == 0){ // 初始化成功
                msgStr = "GVoice 初始化成功!";
            }else{
                msgStr = "GVoice 初始化遇到错误!" + "\t Error code: " + ret;
            }
            mEngine = mManager.getVoiceEngine();
            // A non-zero return is only logged.
            int ret3 = mEngine.SetServerInfo("udp://cn.voice.gcloudcs.com:10001"); //中国属地
            Log.e("sinboss","China inner SDK");
            if (0 == ret3){
                msgStr = "香港接入点接入成功!";
                Utils.logI(msgStr);
            }else{
                msgStr = "香港接入点接入失败!\n Error code: " + ret3;
                Utils.logI(msgStr);
            }

            // Created in onCreate on the main thread, so engine events posted through mNotify are
            // handled on the main looper.
            mHandler = new RealtimeHandler();
            mNotify = new GvoiceNotify(mCtx, mHandler);

            mEngine.SetNotify(mNotify);

            int ret2 = mEngine.SetMode(0); // 设置GVoice为实时语音模式
            if (0 == ret2){
                msgStr = "GVoice已成功设置为实时语音模式!";
                Utils.logI(msgStr);
            }else{
                msgStr = "设置GVoice为实时语音模式遇到错误!\n Error code: " + ret2;
                Utils.logI(msgStr);
            }

        }
        Utils.poll();

    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void openMic() {
        int ret = mEngine.OpenMic();
        if (ret == 0) {
            msgStr = "开麦成功";
        } else {
            msgStr = "开麦遇到错误\t Error code: " + ret;
        }
    }

    @Override
    public void closeMic() {
        int ret = mEngine.CloseMic();
        if (ret == 0) {
            msgStr = "关麦成功";
        } else {
            msgStr = "关麦遇到错误\t Error code: " + ret;
        }
    }

    @Override
    protected void openSpeaker() {
        int ret = mEngine.OpenSpeaker();
        if (ret == 0) {
            msgStr = "开扬声器成功";
        } else {
            msgStr = "开扬声器失败\t Error code: " + ret;
        }
        // The first run is after 1000 ms; the task cancels its own timer, so setSpeekModle runs
        // once despite the 1000 ms period.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Looper.prepare gives this timer thread a Looper, so code it calls can create
                // Handlers. It quits before looping, so loop only runs what is already due and
                // returns, and the timer's thread ends.
                Looper.prepare();
                setSpeekModle();
                timer.cancel();
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }, 1000, 1000);

    }

    @Override
    protected void closeSpeaker() {
        int ret = mEngine.CloseSpeaker();
        if (ret == 0) {
            msgStr = "关扬声器成功";
        } else {
            msgStr = "关扬声器遇到错误\t Error code: " + ret;
        }

    }

    @Override
    public boolean main_joinroom(String roomname)
    {
        Log.e("sinboss","join room start:" + roomname);
        // Joining the room already held returns true without calling the engine; with currentRoom
        // "A", joining "A" gives true, but joining "B" gives false until "A" is left.
        if(currentRoom != null && currentRoom.equals(roomname))
        {
            Log.e("sinboss","干嘛呀， 已经join的房间，为啥再进来?");
            return true;
        }
        else if(currentRoom != null)
        {
            Log.e("sinboss", "CurrentRoom Sync Error 非常严重  --- joinroom : " + roomname );
            return false;
        }
        // currentRoom is set only when the engine returns 0; msTimeOut is 10000 ms.
        int ret = mEngine.JoinTeamRoom(roomname,msTimeOut);
        if (ret == 0){
            currentRoom = roomname;
            msgStr = "JoinRoom " + "\tRoom name: " + roomname + "\ttimeout: " + msTimeOut;
            Utils.logE(msgStr);
            return true;
        }else{
            msgStr = "JoinRoom 遇到错误 " + "\tError code: " + ret + "\troom name: " + roomname + "\ttimeout: " + msTimeOut;
            Utils.logE(msgStr);
            Log.e("sinboss", "严重错误， 进去房间失败， talka");
            return false;
        }
    }

    @Override
    public boolean main_leaveroom(String roomname)
    {
        Log.e("sinboss","leave room start:" + roomname);
        // Return 0 clears currentRoom and gives true; 8193 keeps currentRoom and gives false; any
        // other code also clears it and gives true, so a later join is not blocked.
        int ret = mEngine.QuitRoom(roomname, msTimeOut);
        if (0 == ret){
            currentRoom = null;
            msgStr = "退房，退房结果通过OnQuitRoom通知";
            Utils.logE(msgStr);
            return true;
        }
        else if(ret == 8193)
        {
            msgStr = "退房遇到 Realtime State Error 错误" + "\t Error code: " + ret;
            Utils.logE(msgStr);
            return false;
        }
        else
        {
            currentRoom = null;
            msgStr = "退房，没有该房间或者反正就是错误";
            Utils.logE(msgStr);
            return true;
        }
    }


    /**
     * Receives the messages GvoiceNotify posts: what 1000 for a joined room and 1001 for a quit;
     * other codes are ignored.
     */
    class RealtimeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000: // join
                    // The mic opens only when GLOBAL.CURRENT_STATE is STATE_ANCHOR, while the
                    // speaker opens on every join.
                    if(GLOBAL.CURRENT_STATE == GLOBAL.STATE_ANCHOR)
                    {
                        openMic();
                    }
                    openSpeaker();
                    Log.e("sinboss","RealtimeHandler: join room successed" + msg.getData().getString("roomname"));
                    break;
                case 1001: // quit
                    Log.e("sinboss","RealtimeHandler: quit room successed");
                    break;
                default:
                    break;
            }
        }

    }


}
