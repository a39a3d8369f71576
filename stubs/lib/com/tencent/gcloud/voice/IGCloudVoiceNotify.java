// Stand-in for the GCloudVoice engine's notify interface: the callbacks the engine delivers from Poll.
package com.tencent.gcloud.voice;

public interface IGCloudVoiceNotify {
    void OnJoinRoom(int code, String roomName, int memberID);

    void OnQuitRoom(int code, String roomName);

    void OnStatusUpdate(int status, String roomName, int memberID);

    void OnMemberVoice(int[] members, int count);
}
