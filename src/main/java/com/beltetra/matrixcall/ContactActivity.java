/*
 * Shows the user's contacts, fetched from the server for the current search text, as a
 * letter-grouped list with a side index, and lets the user add, delete or pick contacts. The
 * intent extra fromWhich picks the mode: 1 makes the list a picker whose OK button adds the
 * checked contacts to a channel, other values show the add-new row, and 2 with selection mode on
 * shows a delete button. onResume and every search text change call refreshContactList, whose
 * reply fills contactList and makes refreshContactListView rebuild the adapter with a fresh
 * all-false selectedList. The action bar handlers and the select-all controls read and write that
 * same list and array by index, so an index means the same contact only until the next reload.
 */
package com.beltetra.matrixcall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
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
import com.beltetra.matrixcall.listadapter.ContactListAdapter;
import com.othershe.groupindexlib.decoration.DivideItemDecoration;
import com.othershe.groupindexlib.decoration.GroupHeaderItemDecoration;
import com.othershe.groupindexlib.helper.SortHelper;
import com.othershe.groupindexlib.listener.OnSideBarTouchListener;
import com.othershe.groupindexlib.weiget.SideBar;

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

public class ContactActivity extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener{

    /**
     * These view fields are filled by ContactActivity_ViewBinding when ButterKnife.bind runs in
     * onCreate, so they are null before that call.
     */
    @BindView(R.id.btn_addnew)
    ImageButton btn_addnew;
    @BindView(R.id.txt_addnew)
    TextView txt_addnew;
    @BindView(R.id.chk_selall)
    CheckBox chk_selall;
    @BindView(R.id.txt_selectall)
    TextView txt_selectall;
    @BindView(R.id.txt_keyword)
    SearchView search_keyword;

    ActionBar mActionbar;
    private Context context;

    /**
     * Contacts from the latest accepted server reply, sorted in place by username; index i here is
     * row i in the adapter and flag i in selectedList.
     */
    private List<User> contactList = new ArrayList<User>();

    /**
     * One checked flag per contact, rebuilt all false on every list refresh and handed to the
     * adapter; it stays null until the first successful reply.
     */
    private boolean[] selectedList = null;
    /**
     * Null until the first successful contact reply, which is why the OK and select-all handlers
     * test it before use.
     */
    private ContactListAdapter adapter = null;
    /**
     * Both decorations are kept so the next refresh can remove the old ones before adding new
     * ones.
     */
    private RecyclerView.ItemDecoration itemDecoration1 = null;
    private RecyclerView.ItemDecoration itemDecoration2 = null;
    private String m_current_phone = null;
    /**
     * Set from fromWhich in onCreate and changed by changeToSelectionMode and changeToAddMode;
     * initCustomActionBar reads it to decide which buttons to show and wire.
     */
    private boolean selectionMode;

    /**
     * Read once from the intent in onCreate with default 0: 1 opens the channel member picker, and
     * 2 enables the delete button while selection mode is on.
     */
    private int fromWhich;
    /**
     * Channel id from the intent, read only when fromWhich is 1 and passed on to addMembers.
     */
    private int channel;

    @Override
    protected void attachBaseContext(Context context) {
        // The context returned by LanguageUtils.wrapContext becomes the base context, so strings
        // and resources for this screen are resolved through it.
        super.attachBaseContext(LanguageUtils.wrapContext(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);

        // fromWhich has to be read before initCustomActionBar below, because the title and the
        // visible buttons depend on it.
        fromWhich = getIntent().getIntExtra("fromWhich",0);
        if(fromWhich == 1) {
            channel = getIntent().getIntExtra("channel",0);
            selectionMode = true;
            // Picker mode hides the add-new row and shows the select-all row in its place.
            findViewById(R.id.layout_addnew).setVisibility(View.GONE);
            findViewById(R.id.layout_selectall).setVisibility(View.VISIBLE);
        }else {
            selectionMode = false;
        }

        this.initCustomActionBar();
        this.context = this;

        this.btn_addnew.setOnClickListener(this);
        this.txt_addnew.setOnClickListener(this);
        this.chk_selall.setOnClickListener(this);
        this.txt_selectall.setOnClickListener(this);

        // Keeps the search field expanded instead of showing only the search icon.
        this.search_keyword.setIconifiedByDefault(false);
        // The SearchView's inner text field, magnifier icon and close button are looked up by
        // their framework ids so each can be tinted with the app text color.
        int searchTextId = this.search_keyword.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = this.search_keyword.findViewById(searchTextId);
        textView.setTextColor(getColor(R.color.main_textcolor));// 设置输入框中的内容的字体颜色
        textView.setHintTextColor(getColor(R.color.main_textcolor));
        // From here on each text change reloads the list through onQueryTextChange.
        this.search_keyword.setOnQueryTextListener(this);

        int searchMagIconId = this.search_keyword.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView imgIcon = this.search_keyword.findViewById(searchMagIconId);
        imgIcon.setColorFilter(getColor(R.color.main_textcolor));

        int searchCloseId = this.search_keyword.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView imgClose = this.search_keyword.findViewById(searchCloseId);
        imgClose.setColorFilter(getColor(R.color.main_textcolor));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is fetched again each time the screen comes back, so a contact added in
        // ContactDetailActivity appears on return.
        this.refreshContactList();
    }

    private void refreshContactList(){
        // load contact list filtered by the search keyword
        GLOBAL.showProgressBar(this, getString(R.string.msg_loading));
        // The keyword comes from the SearchView's inner EditText; the reply handler compares it
        // with that same field's text at reply time.
        int searchTextId = this.search_keyword.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText editText = this.search_keyword.findViewById(searchTextId);
        String keyword = editText.getText().toString();
        // The request is keyed by the user's own number and the keyword; the reply is JSON with
        // code, msg and data, and data is parsed from its string form into an array.
        NET.get_contacts(GLOBAL.PHONE_NUMBER, keyword).enqueue(new Callback<ResponseBody>(){
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response){
                // A reply for an older search text is dropped; the reply for the current text
                // fills the list.
                if(!keyword.equals(editText.getText().toString())) return;
                try {
                    // An empty body is treated as a connection error and the current list stays as
                    // it was.
                    if(response.body() == null){
                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                        GLOBAL.hideProgressBar();
                        return;
                    }
                    String resultString = response.body().string();
                    JSONObject result = new JSONObject(resultString);
                    String code = result.getString("code");
                    String msg = result.getString("msg");
                    // Only code 200 replaces the list; any other code shows an error and leaves
                    // the previous contacts on screen.
                    if(code.equals("200")){
                        JSONArray data = new JSONArray(result.getString("data"));
                        // Cleared just before filling, so the list holds exactly the entries of
                        // this reply, and an empty data array gives an empty list.
                        contactList.clear();
                        for(int i = 0; i < data.length(); i++) {
                            JSONObject user_json = data.getJSONObject(i);
                            User user = new User(user_json);
                            contactList.add(user);
                        }
                        // Rebuilding the view also resets every checked flag, so any new search or
                        // reload clears the rows the user had checked.
                        refreshContactListView();
                    }else{
                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                    }
                    GLOBAL.hideProgressBar();
                } catch (IOException e) {
                    e.printStackTrace();
                    GLOBAL.hideProgressBar();
                } catch (JSONException e) {
                    e.printStackTrace();
                    GLOBAL.hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t){
                // A network failure only hides the progress bar and keeps the old list.
                GLOBAL.hideProgressBar();
            }
        });
    }

    /**
     * Rebuilds the whole list view from contactList: sorts it, derives the letter tags, makes a
     * new selection array and adapter, and swaps in new header and divider decorations and side
     * bar handling. It must run after contactList is filled, and the sort must come before the
     * adapter and array are made so that indexes line up.
     */
    private void refreshContactListView(){
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        final SideBar sideBar = (SideBar) findViewById(R.id.side_bar);
        final TextView tip = (TextView) findViewById(R.id.tip);
        // Contacts are ordered and grouped by the first letter of their username.
        SortHelper<User> sortHelper = new SortHelper<User>() {
            @Override
            public String sortField(User category) {
                return category.getUsername();//根据用户名索引
            }
        };

        final LinearLayoutManager layoutManager = new LinearLayoutManager(ContactActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        //排序
        sortHelper.sortByLetter(contactList);

        //索引
        final List<String> tags = sortHelper.getTags(contactList);
        // Any previous adapter and selection array are dropped; the old checked state is not
        // carried over.
        if(this.adapter != null){
            this.adapter = null;
        }

        if(this.selectedList != null){
           this.selectedList = null;
        }

        // Java already starts a new boolean array all false, and the loop sets that state
        // explicitly; 5 contacts give 5 false flags.
        this.selectedList = new boolean[contactList.size()];
        for(int i = 0; i < this.selectedList.length; i++){
            this.selectedList[i] = false;
        }

        // The adapter gets the same array object held in this.selectedList, so select-all writes
        // that array and then asks the adapter to redraw.
        this.adapter = new ContactListAdapter(ContactActivity.this, this.contactList, false, this.selectionMode, this.selectedList);

        // Without removing the previous decoration, each refresh would add another one and headers
        // and dividers would be drawn more than once.
        if (this.itemDecoration1 != null) {
            list.removeItemDecoration(this.itemDecoration1);
            this.itemDecoration1 = null;
        }
        // One group header per tag from the sorted list, with header height 30 and left padding
        // 20.
        this.itemDecoration1 = new GroupHeaderItemDecoration(ContactActivity.this)
                .setTags(tags)
                .setGroupHeaderHeight(30)
                .setGroupHeaderLeftPadding(20);
        list.addItemDecoration(this.itemDecoration1);

        if (this.itemDecoration2 != null) {
            list.removeItemDecoration(this.itemDecoration2);
            this.itemDecoration2 = null;
        }
        this.itemDecoration2 = new DivideItemDecoration().setTags(tags);
        list.addItemDecoration(this.itemDecoration2);
        list.setAdapter(this.adapter);

        // Touching a letter on the side bar shows it in the tip view and scrolls to the first
        // contact in that group.
        sideBar.setOnSideBarTouchListener(tags, new OnSideBarTouchListener() {
            @Override
            public void onTouch(String touchWord, int firstPosition) {
                tip.setVisibility(View.VISIBLE);
                tip.setText(touchWord);
                // The up-arrow entry scrolls to the top; firstPosition -1 means no contact starts
                // with that letter, so the list stays where it is.
                if ("↑".equals(touchWord)) {
                    layoutManager.scrollToPositionWithOffset(0, 0);
                } else if (firstPosition != -1) {
                    layoutManager.scrollToPositionWithOffset(firstPosition, 0);
                }
            }

            @Override
            public void onTouchEnd() {
                // The tip is hidden again when the finger leaves the side bar.
                tip.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the custom action bar and wires its back, OK and delete buttons from fromWhich and
     * selectionMode; returns false when the activity has no support action bar. It runs again on
     * every mode switch, setting the custom layout anew each time.
     */
    private boolean initCustomActionBar() {
        this.mActionbar = getSupportActionBar();
        if (this.mActionbar == null) {
            return false;
        }

        this.mActionbar.setDisplayShowCustomEnabled(true);

        this.mActionbar.setCustomView(R.layout.top_back_center_right_bar);

        TextView txtTitle = (TextView) this.mActionbar.getCustomView().findViewById(R.id.txt_actionbar_title);
        if(this.fromWhich == 1){
            txtTitle.setText(getString(R.string.activity_select_contact));
        }else {
            txtTitle.setText(getString(R.string.activity_contact));
        }

        this.mActionbar.getCustomView().findViewById(R.id.img_actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Both buttons start hidden, and only the one for the current mode is shown below.
        this.mActionbar.getCustomView().findViewById(R.id.btn_actionbar_ok).setVisibility(View.INVISIBLE);
        this.mActionbar.getCustomView().findViewById(R.id.btn_actionbar_del).setVisibility(View.INVISIBLE);

        if(this.selectionMode == true){
            if(this.fromWhich == 1) {
                this.mActionbar.getCustomView().findViewById(R.id.btn_actionbar_ok).setVisibility(View.VISIBLE);
                this.mActionbar.getCustomView().findViewById(R.id.btn_actionbar_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing can be picked before the first contact list reply.
                        if(adapter == null) return;
                        // Collects the checked contacts into an array of {"phone_number": ...}
                        // objects, skipping the user's own number.
                        JSONArray ary = new JSONArray();
                        boolean[] selectedList = adapter.getSelectedList();
                        // includeNumber ends as the phone of the last checked contact visited, own
                        // number included; only_name ends as the name and extra line of the last
                        // contact added to the array.
                        String includeNumber = "";
                        String only_name = "";
                        for(int i = 0; i < contactList.size(); i++){
                            if(selectedList[i] == true){
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("phone_number", contactList.get(i).getTelephone());
                                    includeNumber = contactList.get(i).getTelephone();
                                    // The user's own number is never added, though it still sets
                                    // includeNumber for the check below.
                                    if(includeNumber.equals(GLOBAL.PHONE_NUMBER)){
                                        continue;
                                    }
                                    only_name = contactList.get(i).getUsername();
                                    String line2 = contactList.get(i).getExtra();
                                    // only_name becomes "username\nextra"; it is used as the alias
                                    // only when exactly one contact ends up in the array.
                                    only_name+="\n";
                                    only_name+=line2;
                                    ary.put(obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // If only the own row is checked, the array is empty and includeNumber
                        // equals the own number, so the self error shows; with nothing checked,
                        // the next check shows the pick-a-contact error instead.
                        if(ary.length() == 0 && includeNumber.equals(GLOBAL.PHONE_NUMBER)){
                            Toasty.error(getApplicationContext(), getString(R.string.不能添加自己), 4000).show();
                            return;
                        }

                        if(ary.length() == 0) {
                            Toasty.error(getApplicationContext(), getString(R.string.请选择联系人), 4000).show();
                            return;
                        }

                        // A single picked contact is added under its own name and extra line.
                        if(ary.length() == 1){
                            addMembers(channel, only_name, ary);
                        }else if(ary.length() > 1){
                            // With 10 contacts, 9 added numbers (for example everyone but the
                            // user) are sent under the fixed alias 广播 without asking for a group
                            // name.
                            if(ary.length() == contactList.size() - 1){
                                addMembers(channel, "广播", ary);
                                return;
                            }
                            // Any other count above one asks for a group name in a dialog before
                            // adding.
                            LayoutInflater inflater = LayoutInflater.from(ContactActivity.this);
                            final View inputView = inflater.inflate(R.layout.dialog_inputbox, null);
                            final AlertDialog nameInputDialog = new AlertDialog.Builder(ContactActivity.this)
                                    .setTitle(getString(R.string.请输入分组名称))
                                    .setView(inputView)
                                    .setPositiveButton(getString(R.string.dialog_ok), (d, w) -> {

                                    })
                                    .setNegativeButton(getString(R.string.dialog_cancel), null)
                                    .create();
                            nameInputDialog.show();
                            // The positive button's listener is replaced after show(), so a click
                            // with an empty name keeps the dialog open instead of closing it as a
                            // dialog button does by default.
                            nameInputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    EditText et = (EditText) inputView.findViewById(R.id.et_input);
                                    if(et.getText().toString().equals("")){
                                        return;
                                    }
                                    nameInputDialog.dismiss();
                                    String group_name = et.getText().toString();
                                    addMembers(channel, group_name, ary);
                                }
                            });
                        }
                    }
                });
            }else if(this.fromWhich == 2){
                this.mActionbar.getCustomView().findViewById(R.id.btn_actionbar_del).setVisibility(View.VISIBLE);
                this.mActionbar.getCustomView().findViewById(R.id.btn_actionbar_del).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Users whose IS_MAINUSER is 0 may not change contacts, so nothing is
                        // sent.
                        if(GLOBAL.IS_MAINUSER == 0){
                            Toasty.info(getApplicationContext(), getString(R.string.msg_no_change_contacts)).show();
                            return;
                        }
                        // Every checked contact goes into the delete array, the user's own number
                        // included.
                        JSONArray ary = new JSONArray();
                        boolean[] selectedList = adapter.getSelectedList();
                        for(int i = 0; i < contactList.size(); i++){
                            if(selectedList[i] == true){
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("phone_number", contactList.get(i).getTelephone());
                                    ary.put(obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The array is sent as a JSON string together with the user's own number.
                        GLOBAL.showProgressBar(ContactActivity.this, getString(R.string.msg_loading));
                        NET.delete_contact(GLOBAL.PHONE_NUMBER, ary.toString()).enqueue(new Callback<ResponseBody>(){
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response){
                                try {
                                    // An empty body shows a connection error and returns before
                                    // the reload below.
                                    if(response.body() == null){
                                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                                        GLOBAL.hideProgressBar();
                                        return;
                                    }
                                    String resultString = response.body().string();
                                    JSONObject result = new JSONObject(resultString);
                                    String code = result.getString("code");
                                    String msg = result.getString("msg");
                                    // Code 200 shows success; any other code shows an error, and
                                    // the reload below runs in both cases.
                                    if(code.equals("200")){
                                        Toasty.success(getApplicationContext(), getString(R.string.msg_server_data_success)).show();
                                    }else{
                                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                                    }
                                    GLOBAL.hideProgressBar();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Runs after any reply with a body, whatever the delete result
                                // was: the list is reloaded and the screen returns to add mode.
                                refreshContactList();
                                changeToAddMode();
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t){
                                GLOBAL.hideProgressBar();
                            }
                        });
                    }
                });
            }
        }

        return true;
    }

    /**
     * Adds the given numbers to the channel under alias_name. Code 200, and also a read or parse
     * exception, reach setResult(1) and close the screen; code 105 and other codes show an error
     * and keep the screen open; a network failure shows an error and closes without setting a
     * result.
     */
    public void addMembers(int channel, String alias_name, JSONArray phone_numbers){
        GLOBAL.showProgressBar(ContactActivity.this, getString(R.string.msg_loading));
        NET.add_channel_member(GLOBAL.PHONE_NUMBER, String.valueOf(channel), alias_name, phone_numbers.toString()).enqueue(new Callback<ResponseBody>(){
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response){
                try {
                    // The progress bar is hidden first, so every branch below leaves it hidden.
                    GLOBAL.hideProgressBar();
                    if(response.body() == null){
                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                        return;
                    }
                    String resultString = response.body().string();
                    JSONObject result = new JSONObject(resultString);
                    String code = result.getString("code");
                    String msg = result.getString("msg");
                    // Code 200 falls through to setResult below; code 105 has its own error
                    // message, and any other code gets the generic data error.
                    if(code.equals("200")){

                    }else if(code.equals("105")){
                        Toasty.error(getApplicationContext(), getString(R.string.按键名称冲突)).show();
                        return;
                    }else{
                        Toasty.error(getApplicationContext(), getString(R.string.msg_server_data_error)).show();
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Result 1 tells the calling screen that members were added.
                setResult(1);
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t){
                // On failure the screen still closes, but the result stays unset.
                Toasty.error(getApplicationContext(), getString(R.string.msg_server_connect_error)).show();
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The add-new icon and its label both open ContactDetailActivity, unless IS_MAINUSER is 0.
        if (view.getId() == R.id.btn_addnew || view.getId() == R.id.txt_addnew) {
            if(GLOBAL.IS_MAINUSER == 0){
                Toasty.info(getApplicationContext(), getString(R.string.msg_no_change_contacts)).show();
                return;
            }
            Intent intent = new Intent(ContactActivity.this, ContactDetailActivity.class);
            // The extra new_contact set to 1 is passed so the detail screen is opened for a new
            // contact.
            intent.putExtra("new_contact", 1);
            ContactActivity.this.startActivity(intent);
        }else if(view.getId() == R.id.txt_selectall){
            // The label toggles the checkbox itself, then fills the selection as a checkbox click
            // does. Before the first contact list reply there is nothing to select.
            if(adapter == null) return;
            chk_selall.setChecked(!chk_selall.isChecked());
            for(int i = 0; i < selectedList.length; i++){
                selectedList[i] = chk_selall.isChecked();
            }
            adapter.notifyDataSetChanged();
        }else if(view.getId() == R.id.chk_selall){
            // The click has already flipped the checkbox, so its new state is copied to every
            // entry. Before the first contact list reply the box is flipped back.
            if(adapter == null){
                chk_selall.setChecked(false);
                return;
            }
            for(int i = 0; i < selectedList.length; i++){
                selectedList[i] = chk_selall.isChecked();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the current adapter, the action bar and the bottom rows to selection mode; adapter
     * is used directly, so a contact list must already be loaded.
     */
    public void changeToSelectionMode(){
        adapter.setSelectionMode(true);
        adapter.notifyDataSetChanged();
        this.selectionMode = true;
        this.initCustomActionBar();
        findViewById(R.id.layout_addnew).setVisibility(View.GONE);
        findViewById(R.id.layout_selectall).setVisibility(View.VISIBLE);
    }

    /**
     * Switches back to add mode, showing the add-new row and hiding select-all; like
     * changeToSelectionMode it needs an adapter, and it runs after each delete reply with a body.
     */
    public void changeToAddMode(){
        adapter.setSelectionMode(false);
        adapter.notifyDataSetChanged();
        this.selectionMode = false;
        this.initCustomActionBar();
        findViewById(R.id.layout_addnew).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_selectall).setVisibility(View.GONE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView; the search already runs on each
        // text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke starts a new request; replies for older text are dropped in
        // refreshContactList, so only the newest text fills the list.
        this.refreshContactList();

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
