/*
 * Shows the members of one conference channel in a list grouped by letter and lets the user remove
 * all of them at once. onCreate reads the channel number from the intent and titles the action bar
 * from GLOBAL.CHANNEL_DATA. Each onResume calls refreshContactList, which fetches the members over
 * the network, refills contactList and rebuilds the RecyclerView through refreshContactListView.
 * The remove-all image and text open a confirmation dialog that calls removeMember("*"). A
 * successful delete reloads the list, while the back button and a failed delete request set result
 * 1 and finish.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.beltetra.matrixcall.entity.User;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.LanguageUtils;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.listadapter.MemberListAdapter;
import com.othershe.groupindexlib.decoration.DivideItemDecoration;
import com.othershe.groupindexlib.decoration.GroupHeaderItemDecoration;
import com.othershe.groupindexlib.helper.SortHelper;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 多人会议成员管理界面
 */
public class MemberActivity extends AppCompatActivity  implements View.OnClickListener {

    /**
     * Channel number from the "channel" extra. It is sent as a string in both requests and also
     * indexes CHANNEL_DATA as channel-1, so callers must pass 1 or more.
     */
    private int channel;
    private Context context;
    ActionBar mActionbar;
    /**
     * Member list shared by the network callback and the view. It is cleared and refilled on each
     * successful load and sorted in place before display.
     */
    private List<User> contactList = new ArrayList<>();
    /**
     * The adapter and both decorations are kept in fields so that a rebuild can remove the
     * previous decorations before adding new ones.
     */
    private MemberListAdapter adapter = null;
    private RecyclerView.ItemDecoration itemDecoration1 = null;
    private RecyclerView.ItemDecoration itemDecoration2 = null;
    private String m_current_phone = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LanguageUtils before anything else runs, so later
        // getString calls resolve in the app's chosen language.
        super.attachBaseContext(LanguageUtils.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        ButterKnife.bind(this);
        // Keeps the screen on while this activity is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        channel=getIntent().getIntExtra("channel",0);
        context=this;
        initCustomActionBar();

        // These fields are filled by ButterKnife.bind above, so the bind must come before the
        // listeners are set or the fields are still null.
        btn_removeall.setOnClickListener(this);
        txt_removeall.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate makes the first load and every return to this
        // screen fetch a fresh member list.
        refreshContactList();
    }


    /**
     * 刷新通讯录用户数据
     */
    private void refreshContactList() {
        // The progress bar shown here is hidden inside the callback. The null-body branch hides it
        // before returning, and the other caught paths reach the hide at the end of onResponse.
        GLOBAL.showProgressBar(MemberActivity.this,getString(R.string.msg_loading));
        NET.get_channel_member(
                GLOBAL.PHONE_NUMBER,
                String.valueOf(channel)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    // Retrofit leaves body() null for non-2xx responses, so those are reported as
                    // a connection error.
                    if(response.body()==null){
                        Toasty.error(getApplicationContext(),getString(R.string.msg_server_connect_error)).show();
                        GLOBAL.hideProgressBar();
                        return;
                    }
                    // string() reads the whole body once and may throw IOException, which lands in
                    // the connection-error catch below.
                    String responseString= response.body().string();

                    JSONObject json = new JSONObject(responseString);
                    // getString throws JSONException when "code" or "msg" is missing, which routes
                    // to the data-error toast.
                    String code = json.getString("code");
                    String msg=json.getString("msg");
                    if(code.equals("200"))
                    {
                        // "data" is read as a string and parsed again, which accepts either a real
                        // JSON array or a string holding one. contactList is cleared only after
                        // this parse succeeds, so a malformed array keeps the old members on
                        // screen.
                        JSONArray data=new JSONArray(json.getString("data"));
                        contactList.clear();
                        for(int i=0;i<data.length();i++){
                            JSONObject user_data=data.getJSONObject(i);
                            User user=new User(user_data);
                            contactList.add(user);
                        }
                        refreshContactListView();
                    }else{
                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                }
                GLOBAL.hideProgressBar();
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toasty.error(getApplicationContext(),getString(R.string.msg_server_connect_error)).show();
                GLOBAL.hideProgressBar();
            }
        });
    }

    /**
     * 重刷新通讯录listview的数据
     */
    private void refreshContactListView(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        // Groups members by the first letter of their username.
        SortHelper<User> mSortHelper = new SortHelper<User>() {
            @Override
            public String sortField(User user) {
                return user.getUsername();
            }
        };

        // The list is sorted in place before the tags are computed and the adapter is built. This
        // keeps the header and divider tags lined up with the row order.
        mSortHelper.sortByLetter(contactList);
        List<String> tagList = mSortHelper.getTags(contactList);

        if(adapter != null)
            adapter = null;

        // A new adapter is built over the same contactList on every refresh.
        adapter = new MemberListAdapter(this, contactList,false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // addItemDecoration stacks decorations, so the previous one is removed first. Without
        // this, each refresh would draw another set of group headers.
        if(itemDecoration1 != null) {
            recyclerView.removeItemDecoration(itemDecoration1);
            itemDecoration1 = null;
        }
        itemDecoration1 = new GroupHeaderItemDecoration(this)
                .setTags(tagList)
                .setGroupHeaderHeight(30)
                .setGroupHeaderLeftPadding(20);
        recyclerView.addItemDecoration(itemDecoration1);



        // Same replacement for the divider decoration, which also needs the new tag list.
        if(itemDecoration2 != null) {
            recyclerView.removeItemDecoration(itemDecoration2);
            itemDecoration2 = null;
        }

        itemDecoration2 = new DivideItemDecoration().setTags(tagList);
        recyclerView.addItemDecoration(itemDecoration2);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 自定义actionbar的布局
     */
    private boolean initCustomActionBar() {
        // Without an action bar the method returns false, and neither the title nor the back
        // handler is set up. onCreate ignores the return value.
        mActionbar = getSupportActionBar();
        if (mActionbar == null) {
            return false;
        }
        mActionbar.setDisplayShowCustomEnabled(true);
        mActionbar.setCustomView(R.layout.top_back_center_bar);

        TextView txt_title = (TextView) mActionbar.getCustomView().findViewById(R.id.txt_actionbar_title);
        // Channel numbers start at 1, so channel 3 reads CHANNEL_DATA[2].
        txt_title.setText(GLOBAL.CHANNEL_DATA[channel-1].getTitle());

        mActionbar.getCustomView().findViewById(R.id.img_actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 1 tells the calling activity that this screen was closed.
                setResult(1);
                finish();
            }
        });

        return true;
    }



    /**
     * 会议成员操作操作：如果phone为"*"就代表全部删除
     */
    public void removeMember(String phone){
        // A phone value of "*" asks the server to delete every member of the channel. On code 200
        // the list is reloaded through refreshContactList, which shows its own progress bar. A
        // null body or a non-200 code shows an error and returns, leaving the screen open. IO and
        // JSON exceptions are only logged and fall through to the "*" check.
        GLOBAL.showProgressBar(MemberActivity.this,getString(R.string.msg_loading));
        NET.delete_channel_member(GLOBAL.PHONE_NUMBER,
                String.valueOf(channel),
                phone
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // The progress bar is hidden first, so each early return below has already
                    // cleared it.
                    GLOBAL.hideProgressBar();
                    if(response.body()==null){
                        Toasty.error(getApplicationContext(),getString(R.string.msg_server_connect_error)).show();
                        return;
                    }
                    String responseString= response.body().string();
                    JSONObject json = new JSONObject(responseString);
                    String code = json.getString("code");
                    String msg=json.getString("msg");
                    if(code.equals("200")){
                        refreshContactList();
                    }else{
                        Toasty.error(getApplicationContext(),getString(R.string.msg_server_data_error)).show();
                        return;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // After a remove-all request the screen closes with result 1 instead of waiting
                // for the reload.
                if(phone == "*"){
                    setResult(1);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure closes the screen with result 1, for a single phone as well as
                // for "*".
                Toasty.error(getApplicationContext(),getString(R.string.msg_server_connect_error)).show();
                setResult(1);
                finish();
            }
        });
    }
    /**
     * These fields are package-private because MemberActivity_ViewBinding assigns them directly
     * when ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.btn_removeall) ImageButton btn_removeall;
    @BindView(R.id.txt_removeall) TextView txt_removeall;

    @Override
    public void onClick(View view){
        // The image button and its text label share the same action.
        if(view.getId()==R.id.btn_removeall
            ||view.getId()==R.id.txt_removeall){
            new AlertDialog.Builder(MemberActivity.this)
                    .setTitle(getString(R.string.dialog_title_notice))
                    .setMessage(getString(R.string.确定要全部删除吗))
                    .setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {
                        // Only the confirm button deletes. Cancel has a null listener and just
                        // dismisses the dialog.
                        removeMember("*");
                    })
                    .setNegativeButton(getString(R.string.dialog_cancel), null)
                    .show();

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
