/*
 * One form serves both adding and editing a contact, and the mode is fixed once in onCreate from
 * the new_contact extra. In add mode the import button opens CopyContactsListMultiple, and a
 * RESULT_OK from it closes this screen too, since that import has already saved the contacts. The
 * OK button in the custom action bar runs save. Save builds either an add request, a JSON array
 * holding one contact, or an update request keyed by the id extra, and passes it to
 * CopyContactsListMultiple.save, which finishes this screen only on success.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.beltetra.matrixcall.global.CopyContactsListMultiple;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.NET;

import es.dmoral.toasty.Toasty;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Adds a contact (new_contact 1) or edits the one given by the extras id, realname, extra and
 * phone_number. In add mode the phone's contacts can be imported instead.
 */
public class ContactDetailActivity extends AppCompatActivity {
    /**
     * Request code for the import screen; results carrying any other code are not acted on.
     */
    private final int REQUEST_IMPORT = 1;
    EditText txt_name;
    EditText txt_phone;
    EditText txt_extra;
    int new_contact;
    String id;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        txt_name = findViewById(R.id.detail_txt_name);
        txt_phone = findViewById(R.id.detail_txt_phone);
        txt_extra = findViewById(R.id.detail_txt_extra);

        Intent intent = getIntent();
        // Any value other than 1, including a missing extra (default 0), selects edit mode.
        new_contact = intent.getIntExtra("new_contact", 0);
        View btn_import = findViewById(R.id.btn_import);
        if (new_contact == 1) {
            btn_import.setOnClickListener(v ->
                    startActivityForResult(new Intent(this, CopyContactsListMultiple.class), REQUEST_IMPORT));
        } else {
            btn_import.setVisibility(View.GONE);
            // id is set only in edit mode, and save reads it only on the update branch.
            id = intent.getStringExtra("id");
            txt_name.setText(intent.getStringExtra("realname"));
            txt_phone.setText(intent.getStringExtra("phone_number"));
            txt_extra.setText(intent.getStringExtra("extra"));
        }
        initCustomActionBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed import leaves the form open, so the user can still enter a contact
        // by hand.
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void save() {
        String name = txt_name.getText().toString();
        String phone = txt_phone.getText().toString();
        String extra = txt_extra.getText().toString();
        // Extra may be left empty; name and phone may not.
        if (name.isEmpty() || phone.isEmpty()) {
            Toasty.error(getApplicationContext(), getString(R.string.msg_input_name_phone)).show();
            return;
        }
        Call<ResponseBody> call;
        if (new_contact == 1) {
            // add_contact takes a JSON array, the same shape the bulk import sends, so one contact
            // goes as a one-element array, e.g. [{"realname":"A","phone_number":"1","extra":""}].
            JSONArray contacts = new JSONArray();
            try {
                contacts.put(new JSONObject().put("realname", name).put("phone_number", phone).put("extra", extra));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            call = NET.add_contact(GLOBAL.PHONE_NUMBER, contacts.toString());
        } else {
            call = NET.update_contact(GLOBAL.PHONE_NUMBER, id, name, phone, extra);
        }
        // The call is enqueued asynchronously; this activity finishes with RESULT_OK only when the
        // server answers code 200, otherwise it stays open with an error toast.
        CopyContactsListMultiple.save(this, call);
    }

    private boolean initCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return false;
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.top_back_center_right_bar);
        View bar = actionBar.getCustomView();
        ((TextView) bar.findViewById(R.id.txt_actionbar_title)).setText(getString(R.string.activity_contact_detail));
        bar.findViewById(R.id.img_actionbar_back).setOnClickListener(v -> finish());
        // The shared bar layout also carries a delete button that this screen does not use;
        // INVISIBLE hides it but keeps its space in the layout.
        bar.findViewById(R.id.btn_actionbar_del).setVisibility(View.INVISIBLE);
        bar.findViewById(R.id.btn_actionbar_ok).setVisibility(View.VISIBLE);
        bar.findViewById(R.id.btn_actionbar_ok).setOnClickListener(v -> save());
        return true;
    }
}
