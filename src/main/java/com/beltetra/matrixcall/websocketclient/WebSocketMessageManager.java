/*
 * Converts between the app's text frames and numeric message types with string parameter lists. A
 * frame is a message name, a colon and an optional JSON object. Building a frame keeps no state,
 * but parsing stores its result in static fields that the getters read back. A caller must
 * therefore read the type and parameters right after parseWebSocketMessage and before the next
 * parse.
 */
package com.beltetra.matrixcall.websocketclient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketMessageManager {
    public static final int MSG_SOCKET_CONNECTED = 0;
    public static final int MSG_LOGIN = 1;
    public static final int MSG_LOGOUT = 2;
    public static final int MSG_SEND_MSG = 3;
    public static final int MSG_START_CHANNEL_TALK = 4;
    public static final int MSG_STOP_CHANNEL_TALK = 5;
    public static final int MSG_PLAY_BUSY_AUDIO = 6;
    public static final int MSG_PLAY_NOTICE_AUDIO = 7;
    public static final int MSG_STOP_ALL_TALK = 8;
    public static final int MSG_WANT_CHANGE_ROLE = 9;
    public static final int MSG_CHANGE_USER_ROLE = 10;
    public static final int MSG_ALLOW_CHANGE_ROLE = 11;
    public static final int MSG_DATA_SYNC = 12;

    /**
     * Indexes 0 to 12 line up with MSG_SOCKET_CONNECTED to MSG_DATA_SYNC, so adding a type needs
     * both a constant and a name at the same position.
     */
    public static final String[] MESSAGE_LIST = {"web_socket_connected", "login", "logout", "send_msg", "start_channel_talk", "stop_channel_talk",
            "play_busy_audio", "play_notice_audio", "stop_all_talk", "want_change_role", "change_user_role", "allow_change_role", "data_sync"};

    private static int curMsgType = 0;
    /**
     * The same list object is cleared and refilled on every parse, so a list returned by
     * getMessageParams changes under anyone still holding it.
     */
    private static List<String> curMsgParams = new ArrayList<>();

    public static int getMessageType() {
        return curMsgType;
    }

    public static List<String> getMessageParams() {
        return curMsgParams;
    }

    public static String getWebSocketMessage(int msgType, List<String> wsParams) {
        // Type 0 is rejected as well, so MSG_SOCKET_CONNECTED can be parsed but never built.
        if ((msgType <= 0) || (msgType >= MESSAGE_LIST.length)) {
            return null;
        }

        String ret = (MESSAGE_LIST[msgType] + ":");
        // With null parameters only the name and colon are produced; for example, MSG_LOGOUT gives
        // "logout:".
        if (wsParams == null) {
            return ret;
        }

        JSONObject jsonObject = null;
        // Each case reads fixed positions of wsParams, so the list must hold at least that many
        // entries. A shorter list throws IndexOutOfBoundsException, which is not caught here.
        // Types without a case get an empty object, e.g. "play_busy_audio:{}". For MSG_LOGIN with
        // ["123", "456"] the result is "login:" followed by an object mapping phone_number to
        // "123" and auth_code to "456".
        try {
            jsonObject = new JSONObject();
            switch (msgType) {
                case MSG_LOGIN: {
                    jsonObject.put("phone_number", wsParams.get(0));
                    jsonObject.put("auth_code", wsParams.get(1));
                }
                break;

                case MSG_WANT_CHANGE_ROLE: {
                    jsonObject.put("phone_number", wsParams.get(0));
                }
                break;

                case MSG_CHANGE_USER_ROLE: {
                    jsonObject.put("phone_number", wsParams.get(0));
                    jsonObject.put("role", wsParams.get(1));
                }
                break;

                case MSG_ALLOW_CHANGE_ROLE: {
                    jsonObject.put("phone_number", wsParams.get(0));
                    jsonObject.put("result", wsParams.get(1));
                }
                break;

                case MSG_START_CHANNEL_TALK:
                case MSG_STOP_CHANNEL_TALK: {
                    jsonObject.put("PHONE_NUMBER", wsParams.get(0));
                    jsonObject.put("CHANNEL", wsParams.get(1));
                }
                break;

                case MSG_SEND_MSG: {
                    jsonObject.put("CONF_ID", wsParams.get(0));
                    jsonObject.put("MSG_CONTENT", wsParams.get(1));
                }
                break;

                case MSG_STOP_ALL_TALK:
                case MSG_DATA_SYNC: {
                    jsonObject.put("phone_number", wsParams.get(0));
                }
                break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON failure the frame falls back to the bare name and colon.
            jsonObject = null;
        }

        return (jsonObject != null ? (ret + jsonObject.toString()) : ret);
    }

    public static void parseWebSocketMessage(String message) {
        // Splits at the first colon only, so the JSON part may itself contain colons. A message
        // without a colon makes substring throw StringIndexOutOfBoundsException.
        String msgType = message.substring(0, message.indexOf(':'));
        String msgJsonStr = message.substring(message.indexOf(':') + 1);

        // State is reset first, so an unknown name leaves type 0, the same as
        // web_socket_connected, with no parameters.
        curMsgType = 0;
        curMsgParams.clear();

        int i = 0;
        for(i=0; i< MESSAGE_LIST.length; i++) {
            if(msgType.equals(MESSAGE_LIST[i])) {
                curMsgType = i;
                break;
            }
        }

        // An empty part after the colon, as in "logout:", ends here with no parameters.
        if(msgJsonStr.length() == 0) {
            return;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(msgJsonStr);
            // Parameters are appended in the order they are read. If a key is missing, getString
            // throws and the list keeps only the values read before it; for example,
            // start_channel_talk without MEMBERS leaves just the room name. Types without a case,
            // such as logout, ignore any JSON.
            switch(curMsgType) {
                case MSG_WANT_CHANGE_ROLE: {
                    curMsgParams.add(jsonObject.getString("phone_number"));
                    curMsgParams.add(jsonObject.getString("user_name"));
                } break;

                case MSG_CHANGE_USER_ROLE: {
                    curMsgParams.add(jsonObject.getString("is_main"));
                    curMsgParams.add(jsonObject.getString("main_userid"));
                } break;

                case MSG_ALLOW_CHANGE_ROLE: {
                    curMsgParams.add(jsonObject.getString("result"));
                }
                break;

                case MSG_START_CHANNEL_TALK: {
                    curMsgParams.add(jsonObject.getString("ROOMNAME"));
                    curMsgParams.add(jsonObject.getString("MEMBERS"));
                    curMsgParams.add(jsonObject.getString("INITIATOR_PHONE"));
                    curMsgParams.add(jsonObject.getString("INITIATOR_REALNAME"));
                    curMsgParams.add(jsonObject.getString("INITIATOR_EXTRA"));
                } break;

                case MSG_SEND_MSG: {
                    curMsgParams.add(jsonObject.getString("MSG_CONTENT"));
                    curMsgParams.add(jsonObject.getString("SENDER_NAME"));
                    curMsgParams.add(jsonObject.getString("CONF_ID"));
                }
                break;

                case MSG_DATA_SYNC: {
                    curMsgParams.add(jsonObject.getString("is_main"));
                    curMsgParams.add(jsonObject.getString("main_userid"));
                } break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
