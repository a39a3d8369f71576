/*
 * Feeds a list of strings to a spinner using Android's stock spinner layouts. The collapsed
 * selection is drawn in white and the open drop-down entries in black, both at text size 20. The
 * text for a position always comes from the list given to the constructor.
 */
package com.beltetra.matrixcall.listadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {
    /**
     * This is the same list handed to the superclass, read directly by position in both view
     * methods.
     */
    private List<String> mStringArray;
    private Context mContext;

    public SpinnerArrayAdapter(Context context,List array) {
        super(context, android.R.layout.simple_spinner_item, array);
        mContext = context;
        mStringArray = array;
    }

    //这个决定了下拉框选项的样式
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against parent with attachToRoot false gives the row its parent's layout
            // params without adding it; the spinner adds it itself.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        TextView mTv = (TextView) convertView.findViewById(android.R.id.text1);
        mTv.setText(mStringArray.get(position));
        // setTextSize with a bare number uses scaled pixels, so 20 follows the user's font-size
        // setting.
        mTv.setTextSize(20);
        mTv.setTextColor(Color.BLACK);
        return convertView;
    }

    //这是关键所在，就是正常模式的样式了
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        TextView mTv = (TextView) convertView.findViewById(android.R.id.text1);
        mTv.setText(mStringArray.get(position));

        mTv.setTextSize(20);
        mTv.setTextColor(Color.WHITE);
        return convertView;
    }
}
