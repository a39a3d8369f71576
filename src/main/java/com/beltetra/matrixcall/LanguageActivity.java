/*
 * Lets the user pick an app language from a list and returns the choice as a one-based index in
 * the activity result code. The starting choice comes from the int extra "language"; 0 means none,
 * and the system locale is then matched against GLOBAL.LOCALES. onCreate builds one LanguageItem
 * per GLOBAL.LANGUAGES entry and marks the chosen one, and onItemClick moves the mark and
 * refreshes the adapter.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltetra.matrixcall.entity.LanguageItem;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.listadapter.LanguageListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	@BindView(R.id.list_language)
	ListView list_language;

	List<LanguageItem> languageList = new ArrayList<>();
	LanguageListAdapter adapter;

	/**
	 * One-based index into GLOBAL.LANGUAGES; 0 stands for no choice yet.
	 */
	int language = 0;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageUtils.wrapContext(newBase));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ButterKnife.bind(this);

		initCustomActionBar();

		language = getIntent().getIntExtra("language", 0);

		if (language == 0) {
			String locale;
			// From Android N the first preferred locale is read from the system resources, which
			// are not affected by this activity's wrapped context; older versions use the JVM
			// default locale.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				locale = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
			} else {
				locale = Locale.getDefault().toString();
			}

			// The first match wins: a LOCALES entry at index i found anywhere in the locale string
			// gives language i + 1, so a match at index 0 becomes 1.
			for (int i = 0; i < GLOBAL.LOCALES.length; i++) {

				if (locale.contains(GLOBAL.LOCALES[i])) {
					language = i + 1;
					break;
				}
			}

			// With no matching locale the choice falls back to language 2.
			if (language == 0) {
				language = 2;
			}
		}

		for (int i = 0; i < GLOBAL.LANGUAGES.length; i++) {
			LanguageItem item = new LanguageItem();

			item.setLanguage_name(GLOBAL.LANGUAGES[i]);

			if (language == i + 1) {
				item.setSelected(true);
			} else {
				item.setSelected(false);
			}

			languageList.add(item);
		}

		adapter = new LanguageListAdapter(LanguageActivity.this, R.layout.item_language, languageList);
		list_language.setAdapter(adapter);
		list_language.setOnItemClickListener(this);
	}

	private boolean initCustomActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) return false;

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_back_center_bar);

		TextView mTitleTextView = actionBar.getCustomView().findViewById(R.id.txt_actionbar_title);
		mTitleTextView.setText(getString(R.string.activity_language));
		View image = actionBar.getCustomView().findViewById(R.id.img_actionbar_back);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A system back press instead yields RESULT_CANCELED, which is 0, the same value
				// as no choice.
				setResult(language);
				finish();
			}
		});

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Row position 0 maps to language 1, matching the numbering used in onCreate.
		language = position + 1;

		for (int i = 0; i < languageList.size(); i++) {
			if (language == i + 1) {
				languageList.get(i).setSelected(true);
			} else {
				languageList.get(i).setSelected(false);
			}
		}

		adapter.notifyDataSetChanged();
	}
}
