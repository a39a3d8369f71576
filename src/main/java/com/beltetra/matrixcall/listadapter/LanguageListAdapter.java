/*
 * Shows LanguageItem entries as rows built from the layout resource passed to the constructor.
 * Each row holds the language name and a check image that is visible only when isSelected() is
 * true.
 */
package com.beltetra.matrixcall.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.LanguageItem;

import java.util.List;

public class LanguageListAdapter extends ArrayAdapter {
    private final int resourceId;

    public LanguageListAdapter(Context context, int textViewResourceId, List<LanguageItem> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    /**
     * convertView is ignored and a new view is inflated on every call. INVISIBLE rather than GONE
     * keeps the check image's space, so names line up whether or not a row is selected.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageItem structure = (LanguageItem) getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        TextView tv_language_name = (TextView) view.findViewById(R.id.txt_language);
        tv_language_name.setText(structure.getLanguage_name());
        ImageView chk = (ImageView) view.findViewById(R.id.img_language_check);
        if(structure.isSelected())
            chk.setVisibility(View.VISIBLE);
        else
            chk.setVisibility(View.INVISIBLE);
        return view;
    }
}
