/*
 * Holds the app's process-wide state as public static fields: connection and login values, user
 * settings, the call state and a table of 40 channels built when the class loads. It also offers
 * helpers used across the app: one shared progress overlay, a channel picker that scores each
 * channel's member list against a colon-separated list of numbers, digit extraction, a foreground
 * check and a forced restart. None of the fields are synchronised, so every value is shared by all
 * callers in the process.
 */
package com.beltetra.matrixcall.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.Channel;
import com.beltetra.matrixcall.entity.User;
import com.kaopiz.kprogresshud.KProgressHUD;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.Timer;

public class GLOBAL extends Application {

    private static Context appContext;
    private static final String TAG = GLOBAL.class.getSimpleName();

    /**
     * Returns null until setAppContext has been called.
     */
    public static Context getAppContext() {
        return GLOBAL.appContext;
    }

    public static void setAppContext(Context appContext) {
        GLOBAL.appContext = appContext;
    }

    /**
     * MySharedPreference resolves this against the external storage root, and CONFIG_PATH is the
     * folder it creates before creating the file.
     */
    public final static String CONFIG_FILE = "/telikou/config.txt";
    public final static String CONFIG_PATH = "/telikou/";
    public final static int REQUEST_FOR_MEMBER = 200;

    public static final int BUTTON_ORIGIN = 0;
    public static final int BUTTON_FLICK = 1;
    public static final int BUTTON_RED = 2;

    public static final String LANGUAGES[] = {"中文(简体)", "English", "조선말", "日本語"};
    public static final String LOCALES[] = {"zh_CN", "en", "ko", "ja"};

    public static int FIRIM_OK = 0;

    public static int ACTIVITY_ORIENTATION = 0;
    public static int DISTURB_SETTING = 0;
    public static int HANDFREE_SETTING = 0;
    public static int LANGUAGE_SETTING = 0;
    public static int AUDIO_SDK = 0;
    public static int HONGKONG_SDK = 0;


    public static String LAN_PORT = "";
    public static String LAN_IP = "";

    public static final int STATE_IDLE = 0;        //idle状态
    public static final int STATE_AUDIENCE = 1;    //观众状态
    public static final int STATE_ANCHOR = 2;      //主播功能


    public static String INTERNET_HOST = "";
    public static int WHICH_SERVER = 0;

    public static String PHONE_NUMBER = "";
    public static String AUTHCODE = "";

    public static Timer MAIN_REQUEST_TIMER = null;
    public static final int MAIN_REQUEST_REJECT_TIME = 5;

    public static KProgressHUD hud;
    /**
     * A new overlay is built only when none is showing, so a second call while one is visible
     * keeps the first message. The user cannot cancel the overlay, and it stays until
     * hideProgressBar is called.
     */
    public static void showProgressBar(Context context, String message) {
        if (hud == null || !hud.isShowing()) {
            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setDetailsLabel(message)
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    /**
     * Does nothing when no overlay was ever created. Any exception from dismissing is logged and
     * swallowed.
     */
    public static void hideProgressBar() {
        try {
            if (hud == null) return;
            if (hud.isShowing()) hud.dismiss();
        }
        catch (Exception e) {
            Log.e("sinboss", "非常奇怪");
        }
    }



    public static String MAIN_USERID = "";
    public static int IS_MAINUSER = 0;

    /**
     * The static block fills every slot when the class loads, so no element is null.
     * findBestChannel reads only slots 1 to 29.
     */
    public static Channel CHANNEL_DATA[] = new Channel[40];
    static
    {
        for (int i = 0; i < CHANNEL_DATA.length; i++)
        {
            CHANNEL_DATA[i] = new Channel();
        }
    }


    public static boolean RMK_PRESSED = false;
    public static int CURRENT_STATE = STATE_IDLE;
    public static String CURRENT_ROOMNAME = "";
    public static int CURRENT_CHANNEL = 0;
    public static User CURRENT_INITIATOR = null;
    public static boolean CURRENT_ISPARTY = false;

    //当前点击的通道
    public static int CLICKED_CHANNEL = 0;

    //チャンネルをマッチングして一番適正のチャンネルを策出します。自分の会話相手が一致のところへ行く
    public static int findBestChannel(String extendList, String members)
    {
        // ranks[0] is never assigned and stays 0. A channel scores 100 divided by its member count
        // when its list holds every number in extendList, and 0 otherwise. Example: with
        // extendList "111:222", a channel of [111, 222] scores 50 and one of [111, 222, 333]
        // scores about 33.3, so the smallest channel that covers all numbers wins.
        float[] ranks = new float[30];
        //从1开始
        for (int i = 1; i < 30; i++)
        {
            ranks[i] = calcSimilarity(extendList, CHANNEL_DATA[i].getMembers());
        }
        float m = calcMaxValue(ranks);
        // The maximum is truncated to an int for the zero test, so a score under 1 counts as no
        // match. That happens for any list of more than 100 members.
        int m_int = (int)m;

        if (m_int == 0) {
            // With only one number there is no fallback search, and 1 is returned.
            if (getPhoneCount(extendList) == 1) return 1;

            // Fallback: the channels are scored again against members instead of extendList.
            for (int i = 1; i < 30; i++) {
                ranks[i] = calcSimilarity(members, CHANNEL_DATA[i].getMembers());
            }
            m = calcMaxValue(ranks);
            m_int = (int)m;
            if (m_int ==0) return 1;

            for (int i = 1; i < 30; i++) {
                if (m == ranks[i])
                    return i + 1;
            }
            return 1;
        }

        // Returns the first index holding the maximum, plus one, so a best score at index 3 gives
        // 4. Ties go to the lowest index.
        for (int i = 0; i < 30; i++)
        {
            if (m == ranks[i])
                return i+1;
        }


        return 1;       //default value(必須)
    }

    private static float calcMaxValue(float[] ranks)
    {
        float m = 0;
        m = ranks[0];
        for (int i = 1; i < ranks.length; i++)
        {
            if (m < ranks[i])
                m = ranks[i];
        }

        return m;
    }

    /**
     * Counts the non-empty colon-separated parts, so "111::222:" gives 2. A colon-only input logs
     * an error and returns 0.
     */
    public static int getPhoneCount(String members) {
        int cnt = 0;
        String[] name = members.split(":");

        for (int i = 0; i < name.length; i++)
        {
            if (!name[i].isEmpty()) cnt++;
        }

        if (cnt == 0) Log.e("sinboss", "Members管理异常");
        return cnt;
    }

    private static float calcSimilarity(String extendedList, List<String> memberList)
    {
        if (memberList == null) return 0;

        // With one number, the whole extendedList string must equal a member entry. With several,
        // every non-empty part must appear in memberList. Either way a hit scores 100 divided by
        // the member count.
        int phoneCount = getPhoneCount(extendedList);
        if (phoneCount == 1) { // 1人の場合のみ
            for(int i = 0; i < memberList.size(); i++) {
                if (extendedList.equals(memberList.get(i))) {
                    return 100.0f/memberList.size();
                }
            }
        }
        else {
            String[] name = extendedList.split(":");
            //extendedListが100%一致するチャンネルを探す
            int match = 0;
            for (int i = 0; i < name.length; i++) {
                if (name[i].isEmpty()) continue;

                String compName = name[i];
                for (int index = 0; index < memberList.size(); index++) {
                    String comp = memberList.get(index);
                    if (compName.equals(comp)) {
                        match++;
                        break;
                    }
                }
            }

            // A number repeated in extendedList is counted twice here and twice in match, so
            // duplicates can still give a full match.
            if (match == getPhoneCount(extendedList)) {
                return 100.0f / memberList.size();
            }
        }

        return 0;
    }

    //只提取手机号码函数
    public static String makePhoneNumber(String _number)
    {
        String phoneNumber = "";
        // Keeps only the characters Character.isDigit accepts, so "+81 (90) 12" becomes "819012".
        for (int i = 0; i < _number.length(); i++)
        {
            if (Character.isDigit(_number.charAt(i)))
                phoneNumber += _number.charAt(i);
        }
        return phoneNumber;
    }

    public static boolean isBackground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // Only the entry named after this package decides the result. It is true when that entry's
        // importance is anything but foreground, and false when it is foreground or when no such
        // process is listed.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName()))
            {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    return true;
                } else
                {
                    return false;
                }
            }
        }
        return false;
    }




    public static void writeLog(String log)
    {
    }

    //强制重启软件
    public static void restartAPP(Activity activity) {
        // The steps run in this order: clear the launcher badge, finish every task of this app,
        // start the launch activity with a REBOOT extra, show a notice, then kill the current
        // process, which discards every static field in GLOBAL.
        BadgeUtil.resetBadgeCount(activity.getApplicationContext(), R.mipmap.ic_launcher);

        ActivityManager am = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            task.finishAndRemoveTask();
        }

        Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("REBOOT","reboot");
        activity.startActivity(intent);

        Log.e("sinboss", "LOGOUT Receiver!!!!!");
        Toasty.info(activity.getApplicationContext(), activity.getString(R.string.msg_restart)).show();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
