/*
 * Builds the contact-us list from five parallel string-array resources, zipping entry i of each
 * array into one OurInfoItem and handing the list to OurInfoListAdapter. The action bar is
 * replaced by a custom title bar whose back arrow just finishes the screen.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.beltetra.matrixcall.entity.OurInfoItem;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.listadapter.OurInfoListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact-us screen: one row per entry of the ourinfo_* arrays.
 */
public class CallMeActivity extends AppCompatActivity {

    /**
     * Wraps the base context before any resource is read, so the string arrays and the title below
     * come from the context LanguageUtils.wrapContext returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callme);
        initCustomActionBar();

        String[] titles = getResources().getStringArray(R.array.ourinfo_titles);
        String[] countries = getResources().getStringArray(R.array.ourinfo_countries);
        String[] phones = getResources().getStringArray(R.array.ourinfo_phones);
        String[] websites = getResources().getStringArray(R.array.ourinfo_websites);
        String[] emails = getResources().getStringArray(R.array.ourinfo_emails);
        List<OurInfoItem> items = new ArrayList<>();
        // The row count comes from titles alone. Every other array must have at least as many
        // entries, or indexing throws ArrayIndexOutOfBoundsException, and any extra entries in
        // them are ignored.
        for (int i = 0; i < titles.length; i++) {
            items.add(new OurInfoItem(titles[i], countries[i], phones[i], websites[i], emails[i]));
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new OurInfoListAdapter(this, R.layout.item_ourinfo, items));
    }

    /**
     * Returns false and keeps the default bar when the theme gives no action bar; onCreate ignores
     * the result.
     */
    private boolean initCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return false;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.top_back_center_bar);
        ((TextView) actionBar.getCustomView().findViewById(R.id.txt_actionbar_title)).setText(getString(R.string.activity_callme));
        actionBar.getCustomView().findViewById(R.id.img_actionbar_back).setOnClickListener(v -> finish());
        return true;
    }
}
