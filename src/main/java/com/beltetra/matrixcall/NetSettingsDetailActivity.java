/*
 * Shows a form for adding a server address or editing one, and saves the result into the server
 * list kept by MySharedPreference. onCreate reads the "new_contact" intent extra: when it is 0 the
 * original id, ip, port and extra are taken from the intent and shown; otherwise the fields start
 * empty. The action bar's OK button checks that IP and port are not empty. It then either appends
 * a new entry or, after a confirmation dialog, updates the entry whose ID equals the original id.
 * initCustomActionBar reads new_contact for its title, so it must run after that field is set.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltetra.matrixcall.entity.ServerAddress;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.global.NET;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public  class NetSettingsDetailActivity extends AppCompatActivity {

    ActionBar mActionbar;
    @BindView(R.id.netsettings_txt_ip)
    TextView txt_ip;
    @BindView(R.id.netsettings_txt_port)
    TextView txt_port;
    @BindView(R.id.netsettings_txt_extra)
    TextView txt_extra;
    /**
     * Original values from the intent, set only in edit mode; they are compared with the edited
     * text to skip unchanged saves, and org_id finds the entry to update.
     */
    String org_id=null,org_ip=null,org_port=null,org_extra=null;
    /**
     * Mode flag: 0, also the default when the extra is absent, loads an existing entry; 1 adds a
     * new one.
     */
    int new_contact=0;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LanguageUtils before the activity uses it, so resources
        // are resolved through the wrapped context.
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_netsettings_detail);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Fills the @BindView fields; it must follow setContentView so the views exist, and
            // come before txt_ip and the other fields are used.
            ButterKnife.bind(this);
            new_contact = this.getIntent().getIntExtra("new_contact",0);
            if(new_contact == 0)
            {
                Intent i = getIntent();
                org_ip =  i.getStringExtra("ip");
                org_port =  i.getStringExtra("port");
                org_extra = i.getStringExtra("extra");
                org_id =  i.getStringExtra("id");
                txt_ip.setText(org_ip);
                txt_port.setText(org_port);
                txt_extra.setText(org_extra);
            }
        // Called last because the title it sets depends on new_contact.
        initCustomActionBar();
    }

    /**
     * Returns false and wires no buttons when the theme supplies no support action bar.
     */
    private boolean initCustomActionBar(){
        mActionbar = getSupportActionBar();
        if(mActionbar == null){
            return false;
        }
        mActionbar.setDisplayShowCustomEnabled(true);
        mActionbar.setCustomView(R.layout.top_back_center_right_bar);
        TextView title = (TextView)mActionbar.getCustomView().findViewById(R.id.txt_actionbar_title);
        if(new_contact == 1)
            title.setText(getString(R.string.添加服务器信息));
        else
            title.setText(getString(R.string.服务器信息));
        // Back finishes the screen without saving any edits.
        mActionbar.getCustomView().findViewById(R.id.img_actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    NetSettingsDetailActivity.this.finish();
            }
        });
        // Hides delete and shows OK.
        mActionbar.getCustomView().findViewById(R.id.btn_actionbar_del).setVisibility(View.INVISIBLE);
        mActionbar.getCustomView().findViewById(R.id.btn_actionbar_ok).setVisibility(View.VISIBLE);
        mActionbar.getCustomView().findViewById(R.id.btn_actionbar_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String new_ip = txt_ip.getText().toString();
                String new_port = txt_port.getText().toString();
                String new_extra = txt_extra.getText().toString();

                // The text is not trimmed, so input of only spaces passes these checks.
                if(new_ip.equals("")){
                    Toasty.error(getApplicationContext(), getString(R.string.IP地址不能为空)).show();
                    return;
                }
                if(new_port.equals("")){
                    Toasty.error(getApplicationContext(), getString(R.string.端口不能为空)).show();
                    return;
                }
                if(new_contact == 1){
                    List<ServerAddress> list = MySharedPreference.getServerList(getApplicationContext());
                    // With no saved list yet, a default entry is seeded first (NET.BASE_URL and
                    // NET.BASE_PORT, selected, ID "0"), so the new address is stored after it
                    // rather than becoming the only entry.
                    if (list == null) {
                        ServerAddress address = new ServerAddress();
                        address.setPORT(NET.BASE_PORT);
                        address.setIPADDRESS(NET.BASE_URL);
                        address.setSELECTED(true);
                        address.setID("0");
                        address.setExtra(getString(R.string.默认服务器));
                        list = new ArrayList<ServerAddress>();
                        list.add(address);
                    }
                    ServerAddress address = new ServerAddress();
                    address.setExtra(new_extra);
                    // New entries start unselected and get the current millisecond time as their
                    // ID string.
                    address.setSELECTED(false);
                    address.setIPADDRESS(new_ip);
                    address.setPORT(new_port);
                    address.setID(String.valueOf(System.currentTimeMillis()));
                    list.add(address);
                    MySharedPreference.setServerList(list, getApplicationContext());
                    Toasty.success(getApplicationContext(), getString(R.string.msg_server_data_success)).show();
                    NetSettingsDetailActivity.this.finish();
                }
                else {
                    // Declared final because the dialog's lambda captures it.
                    final List<ServerAddress> list = MySharedPreference.getServerList(getApplicationContext());

                    // If nothing changed, the screen closes with no dialog and no write.
                    if(org_ip.equals(new_ip) && org_port.equals(new_port) && org_extra.equals(new_extra)){
                        NetSettingsDetailActivity.this.finish();
                        return;
                    }



                    AlertDialog.Builder builder = new AlertDialog.Builder(NetSettingsDetailActivity.this)
                            .setTitle(getString(R.string.dialog_title_notice))
                            .setMessage(getString(R.string.确定要修改吗))
                            .setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {

                                    // Linear scan that updates the first entry whose ID equals
                                    // org_id; SELECTED is left as it was, and if no ID matches the
                                    // list is written back unchanged.
                                    for(int i = 0;i<list.size();i++){
                                        ServerAddress tmp = list.get(i);
                                        if(tmp.getID().equals(org_id))
                                        {
                                            tmp.setPORT(new_port);
                                            tmp.setExtra(new_extra);
                                            tmp.setIPADDRESS(new_ip);
                                            break;
                                        }
                                    }
                                    MySharedPreference.setServerList(list,getApplicationContext());
                                    Toasty.success(getApplicationContext(), getString(R.string.msg_server_data_success)).show();
                                    NetSettingsDetailActivity.this.finish();
                            }).setNegativeButton(getString(R.string.dialog_cancel), null)
                            .setCancelable(true);
                    // Nothing is saved until the positive button; cancelling keeps the user on
                    // this screen with the edits intact.
                    builder.show();
                }
            }
        });
        return true;
    }
}
