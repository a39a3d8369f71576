/*
 * Turns the GVoice engine's room callbacks into messages on the given handler, so the receiver
 * handles them on that handler's thread.
 */
package com.beltetra.matrixcall.gvoice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beltetra.matrixcall.global.Utils;
import com.tencent.gcloud.voice.IGCloudVoiceNotify;

/**
 * Passes the engine's room callbacks to the handler: 1000 with Bundle "roomname" for a joined
 * room, 1001 for a quit. The other callbacks are only logged.
 */
public class GvoiceNotify implements IGCloudVoiceNotify {
    private final Handler handler;

    public GvoiceNotify(Context context, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void OnJoinRoom(int code, String roomName, int memberID) {
        // Sent whatever code is; neither code nor memberID is forwarded, only the room name in the
        // Bundle.
        Message msg = handler.obtainMessage(1000);
        Bundle bundle = new Bundle();
        bundle.putString("roomname", roomName);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void OnQuitRoom(int code, String roomName) {
        // Carries no data, so the receiver learns neither the code nor which room was left.
        handler.sendEmptyMessage(1001);
    }

    @Override
    public void OnStatusUpdate(int status, String roomName, int memberID) {
        Utils.logI("GVoice status " + status + " in " + roomName);
    }

    @Override
    public void OnMemberVoice(int[] members, int count) {
        Utils.logI("GVoice members speaking: " + count);
    }
}
