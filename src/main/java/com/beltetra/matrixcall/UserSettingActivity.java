/*
 * Lets the user pick between the main and the child user role. The stored role in
 * GLOBAL.IS_MAINUSER seeds a pending pick that the two labels change, with a check image showing
 * it. The button sends a role-change request through the bound web socket service when the pick
 * differs from the stored role, then closes. The service is bound in onCreate and unbound in
 * onDestroy, and every exit sets result 0.
 */
package com.beltetra.matrixcall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.websocketclient.JWebSocketClientService;
import com.beltetra.matrixcall.websocketclient.WebSocketMessageManager;

import java.util.Arrays;

public class UserSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These fields are package-private so that UserSettingActivity_ViewBinding can assign them
     * during ButterKnife.bind.
     */
    @BindView(R.id.txt_main)
    TextView txt_main;
    @BindView(R.id.txt_child)
    TextView txt_child;
    @BindView(R.id.img_main)
    ImageView img_main;
    @BindView(R.id.img_child)
    ImageView img_child;
    @BindView(R.id.btn_change_user)
    Button btn_change_user;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context applies the app's chosen language to this screen's resources.
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usersetting);
        // Keeps the screen on while this activity is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);

        initCustomActionBar();

        // Any stored value other than 1 shows the child mark.
        is_main = GLOBAL.IS_MAINUSER;
        if (GLOBAL.IS_MAINUSER == 1) {
            img_main.setVisibility(View.VISIBLE);
            img_child.setVisibility(View.INVISIBLE);
        } else {
            img_main.setVisibility(View.INVISIBLE);
            img_child.setVisibility(View.VISIBLE);
        }
        txt_child.setOnClickListener(this);
        txt_main.setOnClickListener(this);
        btn_change_user.setOnClickListener(this);
        // BIND_AUTO_CREATE starts the service if needed; the service reference arrives later, in
        // onServiceConnected.
        bindService(new Intent(this, JWebSocketClientService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Null until onServiceConnected has run, and again after onServiceDisconnected.
     */
    private JWebSocketClientService jWebSClientService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            jWebSClientService = ((JWebSocketClientService.JWebSocketClientBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            jWebSClientService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    /**
     * Returns false and keeps the default bar when the activity has no action bar.
     */
    private boolean initCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return false;
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.top_back_center_bar);
        ((TextView) actionBar.getCustomView().findViewById(R.id.txt_actionbar_title)).setText(getString(R.string.activity_user_setting));
        actionBar.getCustomView().findViewById(R.id.img_actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back image ends the screen the same way as the back key and the button.
                setResult(0);
                finish();
            }
        });
        return true;
    }

    /**
     * The pending pick: 1 for main, 0 for child; it is only stored in GLOBAL by others, never
     * here.
     */
    int is_main;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_child) {
            is_main = 0;
            img_main.setVisibility(View.INVISIBLE);
            img_child.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.txt_main) {
            is_main = 1;
            img_main.setVisibility(View.VISIBLE);
            img_child.setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.btn_change_user) {

            // A pick other than the stored role asks the main user, through the socket, to hand
            // over the main role.
            if (GLOBAL.IS_MAINUSER != is_main) {
                // The message carries only this phone number, not the picked role, so a switch to
                // main and a switch to child send the same request.
                jWebSClientService.sendMsg(WebSocketMessageManager.getWebSocketMessage(
                        WebSocketMessageManager.MSG_WANT_CHANGE_ROLE, Arrays.asList(GLOBAL.PHONE_NUMBER)));
            }
            setResult(0);
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The key still goes on to super after finish, so default back handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(0);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


}
