/*
 * Reads every phone number in the device contacts into User rows sorted by display name. It keeps
 * a selectedList of the same length, shared with SystemContactListAdapter and read back on OK. OK
 * gathers the marked rows into one JSON array and sends it with NET.add_contact for
 * GLOBAL.PHONE_NUMBER. The static save is shared with ContactDetailActivity. It shows a progress
 * bar and enqueues any contact request, and on server code 200 it sets RESULT_OK and finishes the
 * given activity.
 */
package com.beltetra.matrixcall.global;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.User;
import com.beltetra.matrixcall.listadapter.SystemContactListAdapter;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the phone's contacts for picking several; OK adds the picked ones to the server's contacts
 * in one request and finishes with RESULT_OK.
 */
public class CopyContactsListMultiple extends AppCompatActivity {
    /**
     * Index i here and selectedList[i] refer to the same contact; both are sized together once, in
     * onCreate.
     */
    private final List<User> contactList = new ArrayList<>();
    private boolean[] selectedList;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy_contacts);
        initCustomActionBar();

        // The phone table has one row per number, so a contact with two numbers gives two rows.
        // Sorting by DISPLAY_NAME sets the order the list shows.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        // A null cursor leaves the list empty. The screen still opens, and OK then only shows the
        // no-selection error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                User user = new User();
                user.setUsername(cursor.getString(0));
                // Numbers pass through GLOBAL.makePhoneNumber before they are stored, so the
                // uploaded value is its result rather than the raw contact text.
                user.setTelephone(GLOBAL.makePhoneNumber(cursor.getString(1)));
                // Extra is an empty string rather than null, because JSONObject.put with a null
                // value would drop the key; the upload then carries "extra":"".
                user.setExtra("");
                contactList.add(user);
            }
            cursor.close();
        }
        selectedList = new boolean[contactList.size()];
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new SystemContactListAdapter(this, contactList, false, true, selectedList));
    }

    private void addSelected() {
        JSONArray contacts = new JSONArray();
        try {
            for (int i = 0; i < contactList.size(); i++) {
                // Only rows marked true are sent. With selectedList [true, false, true], for
                // example, the array holds contacts 0 and 2 in that order.
                if (!selectedList[i]) continue;
                User user = contactList.get(i);
                contacts.put(new JSONObject().put("realname", user.getUsername())
                        .put("phone_number", user.getTelephone()).put("extra", user.getExtra()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No request goes out when nothing is picked.
        if (contacts.length() == 0) {
            Toasty.error(getApplicationContext(), getString(R.string.请选择联系人)).show();
            return;
        }
        save(this, NET.add_contact(GLOBAL.PHONE_NUMBER, contacts.toString()));
    }

    /**
     * Sends a contact change; on code 200 the screen finishes with RESULT_OK, otherwise it stays
     * with an error.
     */
    public static void save(AppCompatActivity activity, Call<ResponseBody> call) {
        // The application context is taken up front for the toasts, which are shown from the
        // callback after the request returns.
        Context context = activity.getApplicationContext();
        GLOBAL.showProgressBar(activity, activity.getString(R.string.msg_loading));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                GLOBAL.hideProgressBar();
                try {
                    // Success needs both a body and a JSON code of "200". A null body, any other
                    // code, or a body that fails to read or parse all fall through to the
                    // data-error toast below.
                    if (response.body() != null && new JSONObject(response.body().string()).getString("code").equals("200")) {
                        Toasty.success(context, activity.getString(R.string.msg_server_data_success)).show();
                        // RESULT_OK is set before finish so that the caller's onActivityResult
                        // receives it; ContactDetailActivity closes itself on that result.
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        return;
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                Toasty.error(context, activity.getString(R.string.msg_server_data_error)).show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                GLOBAL.hideProgressBar();
                Toasty.error(context, activity.getString(R.string.msg_server_connect_error)).show();
            }
        });
    }

    private boolean initCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return false;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.top_back_center_right_bar);
        View bar = actionBar.getCustomView();
        ((TextView) bar.findViewById(R.id.txt_actionbar_title)).setText(getString(R.string.activity_import_contacts));
        bar.findViewById(R.id.img_actionbar_back).setOnClickListener(v -> finish());
        bar.findViewById(R.id.btn_actionbar_del).setVisibility(View.INVISIBLE);
        bar.findViewById(R.id.btn_actionbar_ok).setVisibility(View.VISIBLE);
        bar.findViewById(R.id.btn_actionbar_ok).setOnClickListener(v -> addSelected());
        return true;
    }
}
