/*
 * Asks the server for an auth code for a phone number. On success it stores the number and the
 * code in MySharedPreference, moves on to LoginActivity and closes this screen. The number field
 * is prefilled from the phone_number extra, falling back to the stored number when the extra is
 * missing or empty. The request runs asynchronously behind a GLOBAL progress bar, and both
 * callbacks hide it before doing anything else.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.global.NET;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gets an auth code for the phone number from the server, stores number and code, then opens
 * login.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    EditText txt_phone;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        txt_phone = findViewById(R.id.register_txt_phone);
        findViewById(R.id.register_btn_register).setOnClickListener(this);

        String phone_number = getIntent().getStringExtra("phone_number");
        if (phone_number == null || phone_number.isEmpty()) {
            phone_number = MySharedPreference.getPhoneNumber(getApplicationContext());
        }
        txt_phone.setText(phone_number);
    }

    @Override
    public void onClick(View v) {
        // The number is read once on click and captured as final, so the callback stores exactly
        // the number that was sent even if the field is edited while the request is in flight.
        final String phone_number = txt_phone.getText().toString();
        if (phone_number.isEmpty()) {
            Toasty.error(getApplicationContext(), getString(R.string.msg_input_phone)).show();
            return;
        }
        GLOBAL.showProgressBar(this, getString(R.string.msg_loading));
        NET.register(phone_number).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                GLOBAL.hideProgressBar();
                try {
                    // Retrofit leaves body() null for a non-2xx HTTP status, so that case is
                    // reported as a connection error rather than a data error.
                    if (response.body() == null) {
                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                        return;
                    }
                    JSONObject obj = new JSONObject(response.body().string());
                    // The server reports success in the JSON code field as the string "200", apart
                    // from the HTTP status; any other value keeps the user on this screen.
                    if (!obj.getString("code").equals("200")) {
                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                        return;
                    }
                    // Both values are stored before LoginActivity is started, so they are already
                    // in preferences when it opens.
                    MySharedPreference.setPhoneNumber(phone_number, getApplicationContext());
                    MySharedPreference.setAuthCode(obj.getString("authcode"), getApplicationContext());
                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                    finish();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                GLOBAL.hideProgressBar();
                Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
            }
        });
    }
}
