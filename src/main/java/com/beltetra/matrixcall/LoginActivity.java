/*
 * Start screen that logs a user in with the shown phone number and the auth code kept in
 * MySharedPreference. Tapping login sends both through NET.login, a Retrofit call whose callback
 * parses a JSON reply: codes 200 and 107 fill GLOBAL with session data, store the server list and
 * open the main screen picked by GLOBAL.AUDIO_SDK, 105 goes to registration, and 106 shows a
 * payment message. A missing auth code skips the request and goes straight to registration.
 * onCreate sets up the version label and the network settings and call-me links, and a progress
 * bar covers the request.
 */
package com.beltetra.matrixcall;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltetra.matrixcall.entity.ServerAddress;
import com.beltetra.matrixcall.global.BadgeUtil;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.global.Utils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

	private final int RECORD_AUDIO_PERMISSION_REQUEST = 10;

	private Handler handler;
	private Runnable runnable;

	@BindView(R.id.login_txt_phone)
	TextView txt_phone;
	@BindView(R.id.txt_callme)
	TextView txt_callme;
	@BindView(R.id.txt_net_settings)
	TextView txt_net_settings;
	@BindView(R.id.txt_version)
	TextView txt_version;
	String machine_phone_number = "";

	private int getCount() {
		Random random = new Random();
		return random.nextInt(100);

	}

	/**
	 * The Handler is created here with the looper of the constructing thread, and MyRunnable reads
	 * both fields.
	 */
	public LoginActivity() {

		handler = new Handler();
		runnable = new MyRunnable();
	}

    @Override
    protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ButterKnife.bind(this);
		Button login_btn = (Button) findViewById(R.id.login_btn_login);
		login_btn.setOnClickListener(this);
		txt_callme.setOnClickListener(this);
		txt_net_settings.setOnClickListener(this);

		// Prefills the phone field with the number saved by the last login attempt.
		String phone_number = MySharedPreference.getPhoneNumber(getApplicationContext());
		txt_phone.setText(phone_number);

		try {
			// The label is the localized prefix plus the version name; if reading the version
			// fails, the label keeps its layout text.
			String version = getString(R.string.login_lbl_version)+Utils.getVersionName(this);
			txt_version.setText(version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public class MyRunnable implements Runnable {
		@Override
		public void run() {
			handler.postDelayed(runnable, 5000);
			BadgeUtil.setBadgeCount(getApplicationContext(), getCount(), R.mipmap.ic_launcher);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes every task of the app and ends the process, instead of returning to an
		// earlier screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.AppTask> appTasks = manager.getAppTasks();

			for (ActivityManager.AppTask task : appTasks)
				task.finishAndRemoveTask();
			System.exit(0);

		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.login_btn_login) {
			final String phone_number = txt_phone.getText().toString();
			final String authcode = MySharedPreference.getAuthCode(getApplicationContext());

			// A missing auth code is checked before the phone number, so registration opens even
			// with a blank field, and this screen closes.
			if (authcode == null || authcode.isEmpty()) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("phone_number", phone_number);
				LoginActivity.this.startActivity(intent);
				finish();
				return;
			}

			// With an auth code but no phone number, the tap does nothing and shows no message.
			if (phone_number == null || phone_number.isEmpty()) {
				return;
			}

			GLOBAL.showProgressBar(this, getString(R.string.msg_logining));

			// The number is saved before the request, so it is kept even when the login fails.
			MySharedPreference.setPhoneNumber(phone_number, getApplicationContext());
			Call<ResponseBody> call = NET.login(phone_number, authcode);

			call.enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> responseDataCall, Response<ResponseBody> response) {
					try {

						// Retrofit gives a null body for non-2xx replies, so this also covers
						// server errors; the progress bar is hidden here because the return skips
						// the call at the end.
						if (response.body() == null) {
							Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
							GLOBAL.hideProgressBar();
							return;
						}

						// string() reads the whole body, and a read failure lands in the
						// IOException catch below.
						String txt = response.body().string();

						JSONObject obj = new JSONObject(txt);
						// getString throws JSONException for a missing key. The catch below logs
						// it and shows the data error, and the progress bar is still hidden.
						String code = obj.getString("code");
						String msg = obj.getString("msg");
						String version = obj.getString("version_code");

						String myVersion = "";

						try {
							myVersion = Utils.getVersionName(LoginActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Both 200 and 107 count as a successful login.
						if (code.equals("200") || code.equals("107")) {	// succeed
							GLOBAL.PHONE_NUMBER = phone_number;
							GLOBAL.AUTHCODE = authcode;

							GLOBAL.IS_MAINUSER = Integer.parseInt(obj.getString("is_main"));
							GLOBAL.MAIN_USERID = obj.getString("main_userid");

							String str = obj.getString("serverinfos");

							// A JSON null comes back from getString as the text "null", meaning no
							// server list; a malformed array is logged and the login goes on
							// without saving one.
							if (!str.equals("null")) {
								try {
									JSONArray arr = new JSONArray(str);

									List<ServerAddress> serverList = new ArrayList<>();

									for (int i = 0; i < arr.length(); i++) {
										JSONObject ob = arr.getJSONObject(i);

										ServerAddress addr = new ServerAddress();
										addr.fromJSON(ob);
										serverList.add(addr);
									}

									// Marks as selected each server whose address and port equal
									// the ones NET currently uses and clears the rest, so the
									// saved list shows the active server.
									for (int i = 0; i < serverList.size(); i++) {
										ServerAddress address = serverList.get(i);
										if (address.getIPADDRESS().equals(NET.BASE_URL) && address.getPORT().equals(NET.BASE_PORT)) {
											address.setSELECTED(true);
										} else {
											address.setSELECTED(false);
										}
									}

									MySharedPreference.setServerList(serverList, getApplicationContext());

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							int balance = Integer.parseInt(obj.getString("remain"));

							// Example: remain "10" shows the low-balance dialog, while "11" opens
							// the main screen directly. In the dialog, OK opens the main screen
							// and Cancel stays on this screen.
							if (balance <= 10) {
								AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
								builder.setTitle(getString(R.string.dialog_title_notice))
										.setMessage(getString(R.string.dialog_pay_money_asap))
										.setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {
											// AUDIO_SDK 0 selects QQMainActivity and any other
											// value selects TelikouMainActivity; this screen is
											// not finished, so it stays beneath the main screen.
											if (GLOBAL.AUDIO_SDK == 0) {
												Intent intent = new Intent(LoginActivity.this, QQMainActivity.class);
												LoginActivity.this.startActivity(intent);
											} else {
												Intent intent = new Intent(LoginActivity.this, TelikouMainActivity.class);
												LoginActivity.this.startActivity(intent);
											}
										}).setNegativeButton(getString(R.string.dialog_cancel), null).show();

							} else {
								if (GLOBAL.AUDIO_SDK == 0) {
									Intent intent = new Intent(LoginActivity.this, QQMainActivity.class);
									LoginActivity.this.startActivity(intent);
								} else {
									Intent intent = new Intent(LoginActivity.this, TelikouMainActivity.class);
									LoginActivity.this.startActivity(intent);
								}
							}

						} else if (code.equals("105")) {	// new user
							Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
							intent.putExtra("phone_number", phone_number);
							LoginActivity.this.startActivity(intent);
							finish();
						} else if (code.equals("106")) {
							Toasty.error(getApplicationContext(), getString(R.string.msg_pay_money)).show();
						} else {
							Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
						}
					} catch (IOException e) {
						e.printStackTrace();
						Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
					}
					// Reached after every handled code and after either caught exception, so the
					// progress bar closes whether the reply was handled or a read or parse error
					// occurred.
					GLOBAL.hideProgressBar();
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					// Network and conversion failures end here with the same connect-error message
					// as an empty body.
					Log.e("login", t.toString());
					Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
					GLOBAL.hideProgressBar();
				}
			});
		} else if (v.getId() == R.id.txt_net_settings) {
			Intent intent = new Intent(LoginActivity.this, NetSettingsActivity.class);
			// The extra whereActivity is 0 when the settings screen is opened from here.
			intent.putExtra("whereActivity", 0);
			startActivity(intent);
		} else if (v.getId() == R.id.txt_callme) {
			Intent intent = new Intent(LoginActivity.this, CallMeActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
