/*
 * Fills one row per OurInfoItem with its title, country, phone, website and email, inflating a
 * fresh view from the constructor's layout resource on each call. That layout must contain all
 * five text view ids; otherwise findViewById returns null and setText throws.
 */
package com.beltetra.matrixcall.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.OurInfoItem;

import java.util.List;

public class OurInfoListAdapter extends ArrayAdapter {
    private final int resourceId;

    public OurInfoListAdapter(Context context, int textViewResourceId, List<OurInfoItem> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    /**
     * convertView is ignored, so rows are never reused. The cast to OurInfoItem relies on the list
     * given to the constructor holding only such items.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        OurInfoItem structure = (OurInfoItem) getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        TextView tv_title = (TextView) view.findViewById(R.id.txt_title);
        tv_title.setText(structure.getTitle());
        TextView tv_country = (TextView) view.findViewById(R.id.txt_country);
        tv_country.setText(structure.getCountry());
        TextView tv_phone = (TextView) view.findViewById(R.id.txt_phone);
        tv_phone.setText(structure.getPhone());
        TextView tv_website = (TextView) view.findViewById(R.id.txt_website);
        tv_website.setText(structure.getWebsite());
        TextView tv_email = (TextView) view.findViewById(R.id.txt_email);
        tv_email.setText(structure.getEmail());
        return view;
    }
}
