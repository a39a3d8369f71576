/*
 * Launch screen that checks permissions, loads stored settings, checks for an app update, and then
 * opens either registration or login. When all seven required permissions are held, readSettings
 * and gotoNext run at once; otherwise the grant result triggers them. readSettings copies
 * preferences into GLOBAL and points NET at the selected server. gotoNext fetches the server's
 * version, offers a download when it is newer, and otherwise schedules a timer task that picks the
 * next screen by whether an auth code is stored. Crash reporting is set up on every onCreate.
 */
package com.beltetra.matrixcall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.beltetra.matrixcall.entity.ServerAddress;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.global.Utils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private final int RECORD_AUDIO_PERMISSION_REQUEST = 10;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        if (Utils.isAllowedFromBackground(getApplicationContext())){
            Log.e("sinboss", "haha allowed");
        }

        // Seven permissions are checked but nine are requested below; the two storage permissions
        // are not needed to skip the prompt.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED &&

                checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.READ_SMS)
                        == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                        == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
        ) {
            readSettings();
            gotoNext();
        } else {
            String[] permissions =
                    new String[]{
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_SMS,
                            Manifest.permission.READ_PHONE_NUMBERS,
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.RECEIVE_SMS,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            ActivityCompat.requestPermissions(this, permissions, RECORD_AUDIO_PERMISSION_REQUEST);
        }

        // Runs in both branches, whether or not permissions were held.
        initBugly();
    }

    private void readSettings() {
        GLOBAL.LANGUAGE_SETTING = MySharedPreference.getLanguageSetting(getApplicationContext());
        GLOBAL.ACTIVITY_ORIENTATION = MySharedPreference.getOrientationSetting(getApplicationContext());

        GLOBAL.HANDFREE_SETTING = MySharedPreference.getHandfreeSetting(getApplicationContext());
        GLOBAL.DISTURB_SETTING = MySharedPreference.getDisturbSetting(getApplicationContext());

        GLOBAL.AUDIO_SDK = MySharedPreference.getIntParameter("audio_sdk", getApplicationContext());
        GLOBAL.HONGKONG_SDK = MySharedPreference.getIntParameter("hongkong_sdk", getApplicationContext());


        String ip = "", port = "";
        List<ServerAddress> serverList = MySharedPreference.getServerList(getApplicationContext());
        if (serverList != null) {
            // The loop never breaks, so if several entries are selected the last one wins: entries
            // 0 and 2 selected gives entry 2.
            for (int ii = 0; ii < serverList.size(); ii++) {
                ServerAddress s = serverList.get(ii);
                if (s.isSELECTED()) {
                    ip = s.getIPADDRESS();
                    port = s.getPORT();
                }
            }
        }

        // With no list or no selected entry, ip stays empty and NET is not set up here.
        if (ip != null && ip.equals("") == false) {
            NET.initNetService(ip, port, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RECORD_AUDIO_PERMISSION_REQUEST: {

                // Only the first result, RECORD_AUDIO, is checked: with it granted the app moves
                // on even if others were denied; without it the screen just stays.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    readSettings();
                    gotoNext();
                } else {
                    Log.e("sinboss", "Permission denied");
                }
            }
        }
    }


    String machine_id = "";

    /**
     * A phone counts as new when no auth code has been stored.
     */
    private boolean isNewPhone() {
        String s = MySharedPreference.getAuthCode(getApplicationContext());
        if (s.isEmpty()) return true;
        else return false;
    }

    private void gotoNext() {
        // The task runs at once with a one-second period, but its first run cancels the timer and
        // finishes this screen, so it runs once.
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (isNewPhone()) {
                    startActivity(new Intent(WelcomeActivity.this, RegisterActivity.class));
                } else {
                    startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                }
                finish();
                timer.cancel();
            }
        };

        GLOBAL.showProgressBar(WelcomeActivity.this, getString(R.string.msg_loading));
        // Retrofit delivers these callbacks on the main thread on Android, which the dialogs below
        // need.
        NET.get_version().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // An error status has no body: it counts as a failed check, as in onFailure.
                    if (response.body() == null) throw new IOException("HTTP " + response.code());

                    String data = response.body().string();
                    JSONObject jsonObject = new JSONObject(data);
                    // Both fields are required: a missing one throws JSONException, which falls
                    // through to onFailure.
                    final String new_version = jsonObject.getString("version_code");
                    final String download_url = jsonObject.getString("download_url");

                    String app_version = "";
                    try {
                        // If the version name cannot be read, app_version stays "", which compares
                        // as older than "1.0" ("" is shorter than "1"), so the update prompt
                        // appears.
                        app_version = Utils.getVersionName(WelcomeActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Versions are compared part by part as numbers, so "1.10" is newer than "1.9".
                    if (compareVersions(app_version, new_version) < 0) {
                        // The dialog cannot be dismissed; its only button opens the download link
                        // and ends this screen, so the timer task never runs.
                        new AlertDialog.Builder(WelcomeActivity.this)
                                .setTitle(getString(R.string.update_title))
                                .setMessage(getString(R.string.update_content))
                                .setPositiveButton(getString(R.string.update_okbutton), (dialog, which) -> {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(download_url));
                                    startActivity(intent);
                                    timer.cancel();
                                    finish();
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        GLOBAL.hideProgressBar();
                        // When this screen is not the task root, the app was already running
                        // underneath, so the screen just closes without navigating.
                        if (isTaskRoot() == false) {
                            Log.e("sinboss", "What happened!!!");
                            timer.cancel();
                            finish();
                            return;
                        } else {
                            // On the manufacturer checked here, the background-start notice may be
                            // shown before navigation.
                            if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
                                show_xiaomi_notice_message(timer, task);
                            else
                                timer.schedule(task, 0, 1000);
                        }
                    }

                    // Records a successful check; onFailure sets 0.
                    GLOBAL.FIRIM_OK = 1;

                } catch (IOException e) {
                    e.printStackTrace();
                    // Read and parse errors reuse onFailure, so the app still moves on to register
                    // or login.
                    onFailure(call, e);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("sinboss:", "get_version_fail");

                try {
                    GLOBAL.hideProgressBar();
                } catch (Exception e) {
                    Log.e("sinboss", "非常奇怪啊, HideProgressBar");
                }


                // Same fallback as a successful check without an update: close if not the root,
                // otherwise navigate.
                if (isTaskRoot() == false) {
                    Log.e("sinboss", "What happened!!!");
                    timer.cancel();
                    finish();
                    return;
                } else {
                    if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
                        show_xiaomi_notice_message(timer, task);
                    else
                        timer.schedule(task, 0, 1000);
                }
                GLOBAL.FIRIM_OK = 0;
            }
        });
    }

    /**
     * Compares dotted versions part by part; a longer number part is the larger, so no part is
     * ever parsed. A missing part counts as "0".
     */
    private static int compareVersions(String a, String b) {
        // Trace: "1.9" against "1.10" has equal first parts, then "9" is shorter than "10", so -1.
        // "1.2" against "1.2.0" pads the missing part with "0" and gives 0. Leading zeros count,
        // so "01" is larger than "1".
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int d = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
            if (d != 0) return d;
        }
        return 0;
    }

    private void show_xiaomi_notice_message(Timer timer, TimerTask task) {
        // The dialog's OK only schedules navigation; the permission is not checked again.
        if (Utils.isAllowedFromBackground(getApplicationContext()) == false) {
            new AlertDialog.Builder(WelcomeActivity.this)
                    .setTitle(getString(R.string.dialog_title_notice))
                    .setMessage(getString(R.string.手机需要权限))
                    .setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {
                        timer.schedule(task, 0, 1000);
                    })
                    .setCancelable(false)
                    .show();
        } else {
            timer.schedule(task, 0, 1000);
        }
    }


    private void initBugly() {
        final Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // Read from /proc so the upload rule below can compare it with the package name.
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // only report from the main process
        strategy.setUploadProcess(processName == null || processName.equals(packageName));

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true, strategy);
    }


    private String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline ends in NUL bytes; trim removes them, since it strips every char up to the
            // space. Any error returns null, which counts as the main process.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
