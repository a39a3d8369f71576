/*
 * Manages a list of server addresses kept in MySharedPreference, lets the user pick one, and
 * restarts the app with the new choice. onCreate loads the list, seeding one default entry from
 * NET.BASE_URL and NET.BASE_PORT when nothing is stored. It marks as selected the entry that
 * matches NET's current address and shows the list with swipe-out delete and edit items. Add and
 * edit open NetSettingsDetailActivity for a result, after which refreshServerList rereads the
 * stored list. The action bar OK button saves the list and sets "audio_sdk" to 0. It then restarts
 * directly or, when opened with whereActivity 1, asks first and closes the websocket service it
 * bound.
 */
package com.beltetra.matrixcall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.beltetra.matrixcall.entity.ServerAddress;
import com.beltetra.matrixcall.global.DisplayUtil;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.MySharedPreference;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.listadapter.NetSettingsListAdapter;
import com.beltetra.matrixcall.websocketclient.JWebSocketClientService;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class NetSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    @BindView(R.id.list_netsettings) SwipeMenuListView list_netsettings;
    /**
     * Replaced with a new adapter on every redraw.
     */
    NetSettingsListAdapter adapter;
    /**
     * A single request code serves both add and edit, so onActivityResult reloads after either
     * one.
     */
    private final int REQUEST_EDIT_INFO=111;
    /**
     * In-memory copy of the stored list. Its SELECTED flags hold the pending choice until OK saves
     * them. refreshServerList clears and refills this same object.
     */
    List<ServerAddress> serverlist=new ArrayList<>();
    int which=0;
    @BindView(R.id.btn_addnew) ImageButton btn_addnew;
    @BindView(R.id.txt_addnew) TextView txt_addnew;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }
    @Override
    protected void onResume(){
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // The list is reloaded whatever the resultCode, so a cancelled edit also rereads
        // preferences.
        if(REQUEST_EDIT_INFO==requestCode){
            refreshServerList();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The same flag decides whether OK asks for confirmation before saving and whether onDestroy
     * unbinds.
     */
    int whereActivity=0;// 为1时绑定websocket服务
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netsettings);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);

        initCustomActionBar();

        // A null result means nothing is stored yet. In that case one default entry with id "0" is
        // created, selected and saved at once, so later reads find a non-empty list.
        serverlist  =MySharedPreference.getServerList(getApplicationContext());
        if(serverlist ==null){
            ServerAddress serverAddress=new ServerAddress();
            serverAddress.setPORT(NET.BASE_PORT);
            serverAddress.setIPADDRESS(NET.BASE_URL);
            serverAddress.setSELECTED(true);
            serverAddress.setID("0");
            serverAddress.setExtra(getString(R.string.默认服务器));

            serverlist =new ArrayList<>();
            serverlist.add(serverAddress);
            MySharedPreference.setServerList(serverlist,getApplicationContext());
        }
        // Selection is recomputed from NET's current address rather than from the stored flags.
        // For example, if stored entry B is flagged but NET points at entry A, A is shown as
        // selected. If nothing matches, no row is selected and OK refuses until the user picks
        // one.
        for(int i = 0; i< serverlist.size(); i++){
            ServerAddress serverAddress= serverlist.get(i);
            if(serverAddress.getIPADDRESS().equals(NET.BASE_URL)
                &&serverAddress.getPORT().equals(NET.BASE_PORT)){
                serverAddress.setSELECTED(true);
            }else{
                serverAddress.setSELECTED(false);
            }
        }

        btn_addnew.setOnClickListener(this);
        txt_addnew.setOnClickListener(this);



        whereActivity=getIntent().getIntExtra("whereActivity",0);
        if(whereActivity==1){
            // Binding is asynchronous, so jWebSClientService stays null until onServiceConnected
            // runs.
            bindService();
        }

        adapter=new NetSettingsListAdapter(this,R.layout.item_netsettings,serverlist);
        list_netsettings.setAdapter(adapter);

        // 左划菜单实现编写
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "删除" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item width 设置每个按钮宽度
                deleteItem.setTitleColor(Color.RED);
                // Converts 50 dp to pixels for this screen's density. The edit item below uses the
                // same width.
                deleteItem.setWidth(DisplayUtil.dip2px(50,NetSettingsActivity.this));
                //设置按钮内容
                deleteItem.setTitle(R.string.删除);
                //设置按钮文字大小
                deleteItem.setTitleSize(16);
                //添加到每个滑块
                menu.addMenuItem(deleteItem);

                // create "编辑" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item width 设置每个按钮宽度
                openItem.setTitleColor(Color.CYAN);
                openItem.setWidth(DisplayUtil.dip2px(50,NetSettingsActivity.this));
                // set item title
                openItem.setTitle(R.string.编辑);
                // set item title fontsize
                openItem.setTitleSize(16);
                //添加到每个滑块
                menu.addMenuItem(openItem);
            }
        };
        // set creator
        list_netsettings.setMenuCreator(creator);

        // step 2. listener item click event
        list_netsettings.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index follows the order in which the items were added in create(): 0 is delete
                // and 1 is edit.
                switch (index) {
                    case 0:
                        Log.e("devlog",position+"  first");
                        // Deleting the last entry is refused because refreshServerList reads entry
                        // 0 when no entry is selected.
                        if(serverlist.size()==1){
                            Toasty.error(getApplicationContext(),getString(R.string.至少要有一个服务器信息)).show();
                            return false;
                        }
                        new AlertDialog.Builder(NetSettingsActivity.this)
                                .setTitle(getString(R.string.dialog_title_notice))
                                .setMessage(getString(R.string.确定要删除吗))
                                .setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {
                                    // The removal is saved first and then reread. If the deleted
                                    // entry was the selected one, refreshServerList selects the
                                    // new first entry and saves that too.
                                    serverlist.remove(position);
                                    MySharedPreference.setServerList(serverlist,getApplicationContext());
                                    refreshServerList();
                                })
                                .setNegativeButton(getString(R.string.dialog_cancel), null)
                                .setCancelable(true)
                                .show();

                        break;
                    case 1:
                        Log.e("devlog","second");
                        Intent intent=new Intent(NetSettingsActivity.this,NetSettingsDetailActivity.class);
                        // The entry's fields go out as extras, and "new_contact" 0 marks an edit,
                        // unlike the 1 sent when adding.
                        final ServerAddress serverAddress=serverlist.get(position);
                        intent.putExtra("ip",serverAddress.getIPADDRESS());
                        intent.putExtra("extra",serverAddress.getExtra());
                        intent.putExtra("port",serverAddress.getPORT());
                        intent.putExtra("id",serverAddress.getID());
                        intent.putExtra("new_contact",0);
                        startActivityForResult(intent,REQUEST_EDIT_INFO);
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
    }

    /**
     * Sets up the custom action bar: a title, a back button that finishes, a visible OK button and
     * a hidden delete button.
     */
    private boolean initCustomActionBar() {
        ActionBar mActionbar = getSupportActionBar();
        if (mActionbar == null) {
            return false;
        }
        mActionbar.setDisplayShowCustomEnabled(true);
        mActionbar.setCustomView(R.layout.top_back_center_right_bar);

        TextView txt_title = (TextView) mActionbar
                .getCustomView().findViewById(R.id.txt_actionbar_title);
        txt_title.setText(getString(R.string.activity_netsettings));

        mActionbar.getCustomView().findViewById(R.id.img_actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes without saving, so selection changes made only in memory are
                // dropped. Deletions were already saved when confirmed.
                finish();
            }
        });


        mActionbar.getCustomView().findViewById(R.id.btn_actionbar_ok).setVisibility(View.VISIBLE);
        mActionbar.getCustomView().findViewById(R.id.btn_actionbar_del).setVisibility(View.INVISIBLE);
        mActionbar.getCustomView().findViewById(R.id.btn_actionbar_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //请选择一个服务器

                boolean selected=false;
                // OK needs at least one selected entry. This fails when no entry matched NET's
                // address and the user tapped none.
                for(int i=0;i<serverlist.size();i++){
                    if(serverlist.get(i).isSELECTED()==true){
                        selected=true;
                        break;
                    }
                }
                if(selected==false){
                    Toasty.error(getApplicationContext(),getString(R.string.请选择服务器)).show();
                    return;
                }
                // When the service was bound, the user confirms first. The handler then saves,
                // stores "audio_sdk" as 0, sets saved and stops the service. Otherwise the same
                // values are saved and GLOBAL.restartAPP runs immediately.
                if(whereActivity==1) {
                    new AlertDialog.Builder(NetSettingsActivity.this)
                            .setTitle(getString(R.string.dialog_title_notice))
                            .setMessage(getString(R.string.选择服务器之后需要重启应用您确定选择吗))
                            .setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {
                                MySharedPreference.setServerList(serverlist, getApplicationContext());
                                MySharedPreference.setIntParameter("audio_sdk", 0,getApplicationContext());
                                saved = true;
                                stopJWebSClientService();
                            })
                            .setNegativeButton(getString(R.string.dialog_cancel), null)
                            .setCancelable(true)
                            .show();
                }else{
                    MySharedPreference.setServerList(serverlist, getApplicationContext());
                    MySharedPreference.setIntParameter("audio_sdk", 0,getApplicationContext());
                    GLOBAL.restartAPP(NetSettingsActivity.this);
                }
            }
        });

        return true;
    }


    boolean saved=false;
    /**
     * Assigned in onServiceConnected and null before that.
     */
    public JWebSocketClientService jWebSClientService;

    /**
     * Needs a completed binding, meaning whereActivity 1 and onServiceConnected already run, or
     * jWebSClientService is still null. The unbind here makes the later one in onDestroy throw,
     * which onDestroy catches.
     */
    public void stopJWebSClientService() {
        unbindService(serviceConnection);
        jWebSClientService.closeConnect();

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("devlog","服务与活动成功绑定");
            // The cast holds because this connection is bound only to JWebSocketClientService,
            // whose binder hands back the service object.
            JWebSocketClientService.JWebSocketClientBinder binder = (JWebSocketClientService.JWebSocketClientBinder) service;
            jWebSClientService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; jWebSClientService keeps its last value.
            Log.e("devlog","服务与活动成功断开");
        }
    };
    private void bindService() {
        Intent bindIntent = new Intent(NetSettingsActivity.this, JWebSocketClientService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(whereActivity==1) {
            // unbindService throws IllegalArgumentException for a connection that is no longer
            // bound, such as after stopJWebSClientService. That error is caught and logged.
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                Log.e("devlog", "可以容忍的错误！！！");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Adding sends only "new_contact" 1 and no address extras.
        if(v.getId()==R.id.btn_addnew
           ||v.getId()==R.id.txt_addnew){
            Intent intent=new Intent(NetSettingsActivity.this,NetSettingsDetailActivity.class);
            intent.putExtra("new_contact",1);
            startActivityForResult(intent,REQUEST_EDIT_INFO    );
        }
    }
    public void refreshServerList(){

        // Assumes a non-null stored list, which onCreate seeds when none exists.
        List<ServerAddress> serverList=MySharedPreference.getServerList(getApplicationContext());

        // Clearing and refilling keeps the same list object instead of replacing it.
        serverlist.clear();
        serverlist.addAll(serverList);
        boolean selected=false;
        // Unlike onCreate, this checks the stored SELECTED flags, not NET's address.
        for(int i = 0; i< serverList.size(); i++){
            ServerAddress serverAddress= serverList.get(i);
            if(serverAddress.isSELECTED()==true){
                selected=true;
            }
        }
        // With no flagged entry, the first one is selected and saved. This relies on the list
        // never being empty, which the delete guard keeps true.
        if(selected==false){
            serverlist.get(0).setSELECTED(true);
            MySharedPreference.setServerList(serverlist,getApplicationContext());
        }
        redrawServerListView();
    }
    public void redrawServerListView(){
        // Rebuilds the adapter over serverlist so every row redraws with its current flag.
        adapter=new NetSettingsListAdapter(this,R.layout.item_netsettings,serverlist);
        list_netsettings.setAdapter(adapter);
    }
    /**
     * Leaves exactly one row selected when position is in range, and none when it is out of range.
     * The change stays in memory until OK saves it.
     */
    public void selectServer(int position){
        for(int i = 0; i< serverlist.size(); i++){
            ServerAddress serverAddress= serverlist.get(i);
            if(i==position){
                serverAddress.setSELECTED(true);
            }else{
                serverAddress.setSELECTED(false);
            }
        }
        redrawServerListView();
    }
}
