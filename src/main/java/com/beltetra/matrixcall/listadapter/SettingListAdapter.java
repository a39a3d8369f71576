/*
 * Shows each SettingItem's name in a row inflated fresh from the constructor's layout. The name is
 * written into the view with id txt_username, so any layout passed in must define that id.
 */
package com.beltetra.matrixcall.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.SettingItem;

import java.util.List;

public class SettingListAdapter extends ArrayAdapter {
    private final int resourceId;

    public SettingListAdapter(Context context, int textViewResourceId, List<SettingItem> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    /**
     * Inflating with a null parent means the layout params of the row layout's root are not
     * applied. convertView is not reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingItem structure = (SettingItem) getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        TextView tv_setting_name = (TextView) view.findViewById(R.id.txt_username);
        tv_setting_name.setText(structure.getSetting_name());
        return view;
    }
}
