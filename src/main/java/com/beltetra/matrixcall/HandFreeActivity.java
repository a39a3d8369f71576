/*
 * Shows a single switch for hands-free mode, set from the int extra "handfree" (1 means on,
 * anything else off), and returns the switch state as the activity result code when the custom
 * action bar's back image is tapped. ButterKnife binds the switch in onCreate, so the bind has to
 * happen before the extra is applied to it.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltetra.matrixcall.global.LanguageUtils;

public class HandFreeActivity extends AppCompatActivity {


	@BindView(R.id.switch1)
	Switch switch1;

	private int handfree = 0;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtils.wrapContext(newBase));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handfree);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ButterKnife.bind(this);

		// A missing extra defaults to 0, which leaves the switch off.
		handfree = getIntent().getIntExtra("handfree", 0);
		if (handfree == 1) {
			switch1.setChecked(true);
		} else {
			switch1.setChecked(false);
		}

		initCustomActionBar();
	}

	private boolean initCustomActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) return false;

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_back_center_bar);

		TextView mTitleTextView = actionBar.getCustomView().findViewById(R.id.txt_actionbar_title);
		mTitleTextView.setText(getString(R.string.activity_handfree));
		View image = actionBar.getCustomView().findViewById(R.id.img_actionbar_back);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result code is 1 for on and 0 for off; 0 equals RESULT_CANCELED, which a
				// caller also receives when the activity ends any other way, such as the system
				// back key.
				int val = 0;

				if (switch1.isChecked()) val = 1;

				setResult(val);
				finish();
			}
		});

		return true;
	}
}
