/*
 * Keeps one socket connection to NET.WEBSOCKET_SERVER_URL alive in a started, bindable service.
 * Each start either builds a client or re-announces the open one, takes a partial wake lock and
 * re-arms a heartbeat. Every 10 seconds the heartbeat reconnects a closed client, or builds a new
 * one when the field is null. The client subclass turns open, text and close events into
 * broadcasts limited to this app, which WebSocketMessageReceiver parses. Bound callers reach the
 * service through the binder to send text or binary frames or to close the connection.
 */
package com.beltetra.matrixcall.websocketclient;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.beltetra.matrixcall.global.NET;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Holds one socket client at a time and relays its events as broadcasts with action
 * "com.beltetra.matrixcall.content".
 */
public class JWebSocketClientService extends Service {
    private final static String TAG = JWebSocketClient.class.getSimpleName();
    /**
     * 10 * 1000 ms, so the heartbeat runs every 10 seconds.
     */
    private final static long HEART_BEAT_RATE = 10 * 1000;//心跳间隔
    private final static int GRAY_SERVICE_ID = 1001;
    /**
     * Replaced by each initSocketClient call and set to null by closeConnect; the heartbeat treats
     * null as a request to build a new client.
     */
    public JWebSocketClient client;
    PowerManager.WakeLock wakeLock;
    private JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the service, and the heartbeat runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * 心跳检查
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A closed client is reconnected in place and keeps its overridden callbacks. A null
            // one, as left by closeConnect, is replaced by a newly built and connected client. An
            // open or still connecting client is left alone. The runnable reposts itself at the
            // end in every case, so the check goes on until removeHandler is called.
            if (client != null) {
                if (client.isClosed()) {
                    reconnectWs();
                }
            } else {
                client = null;
                initSocketClient();
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    /**
     * 获取电源锁，保持该服务在屏幕熄灭时仍然获取CPU时，保持运行
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        // Acquired only on the first call per service instance; later starts find the field set
        // and do nothing. PARTIAL_WAKE_LOCK keeps the CPU running with the screen off.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start builds a new client and connection only when there is none or it is closed. A
        // live one stays; an open one is announced again, so that a screen started since binds
        // to it as it would to a new connection.
        if (client == null || client.isClosed()) initSocketClient();
        else if (client.isOpen()) sendBroadcast(new Intent("com.beltetra.matrixcall.content")
                .putExtra("message_type", "StringMessage").putExtra("message", "web_socket_connected:")
                .setPackage(getPackageName()));
        acquireWakeLock();
        // Removing before posting leaves exactly one pending heartbeat, however many times the
        // service is started.
        mHandler.removeCallbacks(heartBeatRunnable);
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    /*
    * 移除服务
    * */

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // closeConnect leaves the field null, so if the service lives on, the next heartbeat
        // builds a new connection.
        closeConnect();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化websocket连接
     */
    private void initSocketClient() {
        // URI.create throws IllegalArgumentException for a malformed URL, and it does so before
        // the client field is replaced.
        URI uri = URI.create(NET.WEBSOCKET_SERVER_URL);
        client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                // Every text frame is forwarded unchanged; the receiver splits it into type and
                // parameters through WebSocketMessageManager.
                Intent intent = new Intent();
                intent.setAction("com.beltetra.matrixcall.content");
                intent.putExtra("message_type", "StringMessage");
                intent.putExtra("message", message);
                // setPackage limits delivery to receivers in this app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onMessage(ByteBuffer buffer) {
                byte messageType = buffer.array()[0];
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // The text "web_socket_connected:" parses to type 0 with no parameters, since the
                // part after the colon is empty.
                super.onOpen(handshakedata);
                Log.e("WebSocketTest", "JWebSocketClientService : websocket连接成功");
                Intent intent = new Intent();
                intent.setAction("com.beltetra.matrixcall.content");
                intent.putExtra("message_type", "StringMessage");
                intent.putExtra("message", "web_socket_connected:");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Every close, local or remote, reaches listeners as "logout:", which parses to
                // MSG_LOGOUT (2) with no parameters.
                super.onClose(code, reason, remote);

                Log.e("sinboss", "JWebSocketClientService : websocket连接失败");
                Intent intent = new Intent();
                intent.setAction("com.beltetra.matrixcall.content");
                intent.putExtra("message_type", "StringMessage");
                intent.putExtra("message", "logout:");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

            }
        };
        connect();
    }

    /**
     * 连接websocket
     */
    private void connect() {
        // connectBlocking waits for the handshake, so it runs on its own thread to keep callers
        // such as onStartCommand from blocking. The thread connects the client of this call,
        // even if the field holds another one by the time it runs.
        final JWebSocketClient client = this.client;
        new Thread() {
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    client.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * 发送消息
     *
     * @param msg
     */
    public void sendMsg(String msg) {
        // Does nothing while no client exists, for example after closeConnect and before the next
        // heartbeat.
        if (null != client) {
            client.send(msg);
        }
    }

    /**
     * 发送消息
     *
     */
    public void sendBinaryMsg(byte[] imgData) {
        if (null != client) {
            client.send(imgData);
        }
    }

    /**
     * 断开连接
     */
    public void closeConnect() {
        // The finally block clears the field even when close throws. The heartbeat then sees null
        // and builds a new client rather than reconnecting this one.
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * 判断服务是否为锁定屏幕状态，如果是显示通知
     *
     * @param msg
     */
    private void checkLockAndShowNotification(String msg) {
        //管理锁屏的一个服务
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // When the keyguard is showing and the screen is off, a wake lock with
        // ACQUIRE_CAUSES_WAKEUP is taken and released at once to switch the screen on. In both
        // branches the message then goes to sendNotification.
        if (km.inKeyguardRestrictedInputMode()) {//锁屏
            //获取电源管理器对象
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            //后面的参数|表示同时传入两个值，最后的是LogCat里用的Tag
            if (!pm.isScreenOn()) {
                @SuppressLint("InvalidWakeLockTag")
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");

                wl.acquire();  //点亮屏幕
                wl.release();  //任务结束后释放
            }
            sendNotification(msg);
        } else {
            sendNotification(msg);
        }
    }

    /**
     * 发送通知，目前为空实现
     *
     * @param msg
     */
    private void sendNotification(String msg) {
    }

    /**
     * 重新连接websocket
     */
    private void reconnectWs() {
        // When this is called from the heartbeat, dropping the pending heartbeat has no lasting
        // effect, because the runnable reposts itself right after.
        mHandler.removeCallbacks(heartBeatRunnable);
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e("JWebSocketClientService", "开启重连");
                    // Reads the field when the thread runs and reuses that client object, so its
                    // overridden callbacks stay attached.
                    client.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }


    /**
     * 为了安全地返回结果，这里直接对服务进行扩展
     */
    public class JWebSocketClientBinder extends Binder {
        /**
         * Gives in-process callers that bound to the service direct access to its public methods,
         * such as sendMsg and closeConnect.
         */
        public JWebSocketClientService getService() {
            return JWebSocketClientService.this;
        }
    }

    public void removeHandler() {
        // After this, a closed connection is no longer repaired automatically until the next
        // onStartCommand re-arms the heartbeat.
        mHandler.removeCallbacks(heartBeatRunnable);
    }

    /**
     * 灰色保活
     */
    public static class GrayInnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Enters the foreground with id 1001 and an empty Notification, then leaves it at
            // once, removing that notification, and stops itself.
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

}
