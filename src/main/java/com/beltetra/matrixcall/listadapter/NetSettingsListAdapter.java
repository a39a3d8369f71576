/*
 * Shows ServerAddress entries (IP, port, extra text) with a checkbox mirroring isSELECTED(). Rows
 * are reused through convertView, with a ViewHolder kept in each view's tag. Tapping a checkbox
 * posts a message carrying the row position to mHandler. The handler then calls
 * NetSettingsActivity.selectServer with that position.
 */
package com.beltetra.matrixcall.listadapter;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.beltetra.matrixcall.NetSettingsActivity;
import com.beltetra.matrixcall.R;
import com.beltetra.matrixcall.entity.ServerAddress;

import java.util.List;

public class NetSettingsListAdapter extends ArrayAdapter {
    private final int resourceId;
    ViewHolder holder;
    /**
     * Created with no Looper argument, so it uses the Looper of the thread that builds the
     * adapter. selectServer therefore runs on that thread, after the click handler has returned.
     */
    private Handler mHandler;
    private final int MSG_REFRESH_SERVERLIST = 112;
    private List<ServerAddress> serverlist;
    NetSettingsActivity parent;

    public NetSettingsListAdapter(NetSettingsActivity netSettingsActivity, int textViewResourceId, List<ServerAddress> objects) {
        super(netSettingsActivity, textViewResourceId, objects);
        resourceId = textViewResourceId;
        serverlist = objects;
        parent = netSettingsActivity;
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_REFRESH_SERVERLIST:
                        // arg1 carries the tapped position. Messages with any other what value are
                        // ignored.
                        parent.selectServer(msg.arg1);
                        break;
                }
            }
        };
    }

    public void setServerList(List<ServerAddress> objects){
        serverlist = objects;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A view is inflated only when none is offered for reuse. Every inflated view gets its
        // ViewHolder as its tag, which the else branch relies on when it casts the tag back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ServerAddress server = (ServerAddress) getItem(position);
        // Both states are set explicitly because a reused row may carry the previous server's
        // state. The box toggles itself on click, but the next bind resets it from isSELECTED().
        if(server.isSELECTED())
            holder.chk.setChecked(true);
        else
            holder.chk.setChecked(false);
        holder.tv_ip.setText(server.getIPADDRESS());
        holder.tv_port.setText(server.getPORT());
        holder.tv_extra.setText(server.getExtra());
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap does not call selectServer directly. It queues a message, so the
                // selection runs after the current click dispatch finishes.
                Message msg  = mHandler.obtainMessage();
                msg.what = MSG_REFRESH_SERVERLIST;
                msg.arg1 = position;
                mHandler.sendMessage(msg);
            }
        };
        
        holder.chk.setOnClickListener(listener);

        return convertView;
    }

    /**
     * Looks up the four child views once per inflated row, so getView can skip findViewById when a
     * view is reused.
     */
    class ViewHolder{
        TextView tv_ip;
        TextView tv_port;
        TextView tv_extra;
        CheckBox chk;
        public ViewHolder(View view){
            tv_ip = (TextView) view.findViewById(R.id.txt_ip);
            tv_port = (TextView) view.findViewById(R.id.txt_port);
            tv_extra = (TextView) view.findViewById(R.id.txt_extra);
            chk = (CheckBox) view.findViewById(R.id.chk_sel);
        }
    }
}
