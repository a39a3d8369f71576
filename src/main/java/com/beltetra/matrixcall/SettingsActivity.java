/*
 * Shows one row per settings_items entry and routes taps by row position, so the switch below
 * depends on that array's order. Handsfree and language are chosen in child screens that report
 * back through the result code in onActivityResult. Orientation and do-not-disturb are chosen in a
 * single-choice dialog here. Every applied choice is written both to the GLOBAL field and to
 * MySharedPreference, and a changed orientation or language then calls GLOBAL.restartAPP.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.beltetra.matrixcall.entity.SettingItem;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.listadapter.SettingListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the settings in the order of the settings_items array. Each choice is stored and kept in
 * GLOBAL; a new language or orientation restarts the app.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * These request codes tell the two child results apart in onActivityResult.
     */
    private final int REQUEST_HANDFREE = 1;
    private final int REQUEST_LANGUAGE = 2;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initCustomActionBar();

        List<SettingItem> items = new ArrayList<>();
        for (String name : getResources().getStringArray(R.array.settings_items)) {
            items.add(new SettingItem(name));
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new SettingListAdapter(this, R.layout.item_setting, items));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Positions 0 to 6 map to rows of settings_items in order. Reordering that array
            // without changing these cases sends taps to the wrong screen, and any position past 6
            // does nothing.
            switch (position) {
                case 0:
                    startActivityForResult(new Intent(this, HandFreeActivity.class)
                            .putExtra("handfree", GLOBAL.HANDFREE_SETTING), REQUEST_HANDFREE);
                    break;
                case 1:
                    startActivityForResult(new Intent(this, LanguageActivity.class)
                            .putExtra("language", GLOBAL.LANGUAGE_SETTING), REQUEST_LANGUAGE);
                    break;
                case 2:
                    // The dialog preselects the current orientation index. Picking that same index
                    // returns early, so the app only restarts on a real change.
                    showChoices(R.array.orientation_items, GLOBAL.ACTIVITY_ORIENTATION, which -> {
                        if (which == GLOBAL.ACTIVITY_ORIENTATION) return;
                        GLOBAL.ACTIVITY_ORIENTATION = which;
                        MySharedPreference.setOrientationSetting(which, getApplicationContext());
                        GLOBAL.restartAPP(this);
                    });
                    break;
                case 3:
                    // No restart is needed here, because CustomPhoneStateListener and SmsListener
                    // read GLOBAL.DISTURB_SETTING each time they fire. A value of 0 there lets
                    // incoming calls and SMS stop a talk.
                    showChoices(R.array.disturb_items, GLOBAL.DISTURB_SETTING, which -> {
                        GLOBAL.DISTURB_SETTING = which;
                        MySharedPreference.setDisturbSetting(which, getApplicationContext());
                    });
                    break;
                case 4:
                    startActivity(new Intent(this, UserSettingActivity.class));
                    break;
                case 5:
                    startActivity(new Intent(this, NetSettingsActivity.class).putExtra("whereActivity", 1));
                    break;
                case 6:
                    startActivity(new Intent(this, ContactActivity.class).putExtra("fromWhich", 2));
                    break;
            }
        });
    }

    /**
     * Receives the zero-based index of the tapped dialog item.
     */
    private interface OnChoice {
        void chosen(int which);
    }

    /**
     * Tapping an item closes the dialog at once and reports its index. Cancel closes it without
     * calling onChoice, so the setting is left unchanged. checked is the index shown as selected,
     * e.g. 1 marks the second entry of the array.
     */
    private void showChoices(int arrayId, int checked, OnChoice onChoice) {
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(arrayId, checked, (dialog, which) -> {
                    dialog.dismiss();
                    onChoice.chosen(which);
                })
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result here is taken as the new value. RESULT_CANCELED is 0, so leaving the child
        // screen without setting a result stores 0.
        if (requestCode == REQUEST_HANDFREE) {
            // HandFreeActivity returns its switch as the result code, 1 for on.
            GLOBAL.HANDFREE_SETTING = resultCode;
            MySharedPreference.setHandfreeSetting(resultCode, getApplicationContext());
        } else if (requestCode == REQUEST_LANGUAGE && resultCode > 0 && resultCode != GLOBAL.LANGUAGE_SETTING) {
            // LanguageActivity returns the 1-based language number; 0 means none chosen.
            GLOBAL.LANGUAGE_SETTING = resultCode;
            MySharedPreference.setLanguageSetting(resultCode, getApplicationContext());
            // LOCALES is 0-based while the language number is 1-based, so language 2 reads
            // LOCALES[1]. The resultCode > 0 check above keeps the index from going negative.
            MySharedPreference.setLocaleName(GLOBAL.LOCALES[resultCode - 1], getApplicationContext());
            // The restart comes only after both the number and the locale name are stored.
            GLOBAL.restartAPP(this);
        }
    }

    private boolean initCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return false;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.top_back_center_bar);
        ((TextView) actionBar.getCustomView().findViewById(R.id.txt_actionbar_title)).setText(getString(R.string.activity_settings));
        actionBar.getCustomView().findViewById(R.id.img_actionbar_back).setOnClickListener(v -> finish());
        return true;
    }
}
