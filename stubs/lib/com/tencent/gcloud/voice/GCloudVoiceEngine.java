// Plain stand-in for Tencent's GCloudVoice engine (a native voice engine, not rebuilt): every call
// returns 0 and carries no audio; it keeps the room, mic and speaker state, and JoinTeamRoom /
// QuitRoom queue the notify callbacks that Poll delivers.
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GCloudVoiceEngine {
    public static final int COMPLETE_CODE_JOINROOM_SUCC = 1;
    public static final int COMPLETE_CODE_QUITROOM_SUCC = 6;

    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    public String room;
    public boolean micOpen;
    public boolean speakerOpen;
    private IGCloudVoiceNotify notify;
    private final List<Runnable> pending = new ArrayList<>();

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public int init(Context context, Activity activity) {
        return 0;
    }

    public int SetAppInfo(String appId, String appKey, String openId) {
        return 0;
    }

    public int Init() {
        return 0;
    }

    public int SetServerInfo(String url) {
        return 0;
    }

    public int SetNotify(IGCloudVoiceNotify notify) {
        this.notify = notify;
        return 0;
    }

    public int SetMode(int mode) {
        return 0;
    }

    public synchronized int JoinTeamRoom(String roomName, int msTimeout) {
        room = roomName;
        pending.add(() -> notify.OnJoinRoom(COMPLETE_CODE_JOINROOM_SUCC, roomName, 0));
        return 0;
    }

    public synchronized int QuitRoom(String roomName, int msTimeout) {
        room = null;
        micOpen = false;
        speakerOpen = false;
        pending.add(() -> notify.OnQuitRoom(COMPLETE_CODE_QUITROOM_SUCC, roomName));
        return 0;
    }

    public int OpenMic() {
        micOpen = true;
        return 0;
    }

    public int CloseMic() {
        micOpen = false;
        return 0;
    }

    public int OpenSpeaker() {
        speakerOpen = true;
        return 0;
    }

    public int CloseSpeaker() {
        speakerOpen = false;
        return 0;
    }

    public int Poll() {
        List<Runnable> due;
        synchronized (this) {
            due = new ArrayList<>(pending);
            pending.clear();
        }
        if (notify != null) {
            for (Runnable r : due) r.run();
        }
        return 0;
    }
}
