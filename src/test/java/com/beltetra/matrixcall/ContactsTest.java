/*
 * Robolectric tests that drive ContactActivity, ContactDetailActivity and CopyContactsListMultiple
 * against the server. Contacts are seeded with NET.add_contact, and each test checks the server's
 * state again with NET.get_contacts. The list always holds the user's own entry besides the added
 * contacts. Tests cover sorting with letter headers, the side bar, keyword search, adding and
 * editing, selection and deletion, error replies, the child-user lock, and importing from the
 * phone's contacts provider.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.bar;
import static com.beltetra.matrixcall.TestSupport.nextStarted;
import static com.beltetra.matrixcall.TestSupport.toast;
import static com.beltetra.matrixcall.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltetra.matrixcall.global.CopyContactsListMultiple;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.NET;
import com.beltetra.matrixcall.listadapter.ContactListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends TestSupport {
    static final String ME = "13800000001";

    @Before
    public void setUp() throws Exception {
        // Registers the number first so the account exists for the NET calls below, then sets the
        // globals that login would otherwise set.
        NET.register(ME).execute();
        GLOBAL.PHONE_NUMBER = ME;
        GLOBAL.IS_MAINUSER = 1;
    }

    /**
     * Takes names and phones in pairs: ("Alice", "13944444444") becomes [{realname: Alice,
     * phone_number: 13944444444, extra: x}]. Everything goes in one add_contact call, and an odd
     * count throws on the missing phone.
     */
    void add(String... namesAndPhones) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < namesAndPhones.length; i += 2) {
            list.put(new JSONObject().put("realname", namesAndPhones[i]).put("phone_number", namesAndPhones[i + 1]).put("extra", "x"));
        }
        NET.add_contact(ME, list.toString()).execute();
    }

    /**
     * Reads the server's stored contacts through get_contacts with an empty keyword, from the
     * "data" array of the reply.
     */
    JSONArray stored() throws Exception {
        return new JSONObject(NET.get_contacts(ME, "").execute().body().string()).getJSONArray("data");
    }

    /**
     * fromWhich 2 opens the list for managing contacts. The helper waits until the adapter exists
     * and shows exactly rows rows, which include the own entry, so an account with no added
     * contacts shows 1.
     */
    ContactActivity open(int rows) {
        Intent intent = new Intent(app(), ContactActivity.class).putExtra("fromWhich", 2);
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        waitFor(() -> list(contacts).getAdapter() != null && list(contacts).getAdapter().getItemCount() == rows);
        return contacts;
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    /**
     * Reads the i-th laid-out child, so it sees only rows currently attached to the RecyclerView.
     */
    static String name(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txt_username)).getText().toString();
    }

    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) if (name(list, i).equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    @Test
    public void contactsAreSortedByLetterUnderHeadersAndTheSideBarJumps() throws Exception {
        List<String> contacts = new ArrayList<>();
        // Thirteen names, Bname to Nname, with numbers built from the letter's offset (B gives
        // 1390000001). Four more follow, making 17 contacts, and the own entry brings the list to
        // 18 rows.
        for (char c = 'B'; c <= 'N'; c++) {
            contacts.add(c + "name");
            contacts.add("139000000" + (c - 'A'));
        }
        contacts.addAll(Arrays.asList("Zoe", "13911111111", "张三", "13922222222", "Andy", "13933333333", "Alice", "13944444444"));
        add(contacts.toArray(new String[0]));
        ContactActivity activity = open(18);
        ContactListAdapter adapter = (ContactListAdapter) list(activity).getAdapter();
        // Alice and Andy fill A (0 and 1), so B starts at 2. 张三 is expected under Z at 15, ahead
        // of Zoe, and the own number is expected last, at 17.
        assertEquals("Alice", adapter.getItem(0).getUsername());
        assertEquals("Bname", adapter.getItem(2).getUsername());
        assertEquals("张三", adapter.getItem(15).getUsername());
        assertEquals(ME, adapter.getItem(17).getTelephone());
        RecyclerView.LayoutManager layout = list(activity).getLayoutManager();
        // Only the first row of a letter group gets a header decoration: Alice has one, and Andy
        // in the same group has none.
        assertTrue(layout.getTopDecorationHeight(list(activity).getChildAt(0)) > 0);
        assertEquals(0, layout.getTopDecorationHeight(list(activity).getChildAt(1)));

        View sideBar = activity.findViewById(R.id.side_bar);
        // 5.5 / 17 is the middle of the sixth of 17 equal slots down the bar, which must be E. E's
        // first row is position 5, after A (0 and 1), B, C and D.
        float y = sideBar.getHeight() * 5.5f / 17;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        TextView tip = activity.findViewById(R.id.tip);
        assertEquals("E", tip.getText().toString());
        waitFor(() -> ((LinearLayoutManager) layout).findFirstVisibleItemPosition() == 5);
        // Lifting the finger must hide the letter tip again.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void typingInTheSearchFieldReloadsWithTheKeyword() throws Exception {
        add("Alice", "13944444444", "Bob", "13933333333");
        // Three rows show: Alice, Bob and the own entry. The query then reloads the list with
        // keyword Bob, leaving one row.
        ContactActivity activity = open(3);
        ((SearchView) activity.findViewById(R.id.txt_keyword)).setQuery("Bob", false);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        assertEquals("Bob", name(list(activity), 0));
    }

    /**
     * Builds the detail screen from the intent that the given activity last started.
     */
    ContactDetailActivity detail(Activity from) {
        return Robolectric.buildActivity(ContactDetailActivity.class, nextStarted(from)).setup().get();
    }

    /**
     * Fills both fields and presses the action-bar OK, which either saves or refuses with a toast.
     */
    static void fill(ContactDetailActivity detail, String name, String phone) {
        ((EditText) detail.findViewById(R.id.detail_txt_name)).setText(name);
        ((EditText) detail.findViewById(R.id.detail_txt_phone)).setText(phone);
        bar(detail, R.id.btn_actionbar_ok).performClick();
    }

    @Test
    public void contactsAreAddedAndEdited() throws Exception {
        ContactActivity activity = open(1);
        activity.findViewById(R.id.btn_addnew).performClick();
        ContactDetailActivity detail = detail(activity);
        // An empty phone is refused with a toast and the screen stays open, so the same detail
        // screen is filled again.
        fill(detail, "Alice", "");
        toast(R.string.msg_input_name_phone);
        fill(detail, "Alice", "13944444444");
        waitFor(detail::isFinishing);
        // The server list holds the own entry plus Alice, hence 2.
        assertEquals(2, stored().length());

        ContactActivity again = open(2);
        // Tapping a row's phone opens the detail screen prefilled with that contact.
        row(list(again), "Alice").findViewById(R.id.txt_phone).performClick();
        detail = detail(again);
        assertEquals("13944444444", ((EditText) detail.findViewById(R.id.detail_txt_phone)).getText().toString());
        fill(detail, "Alicia", "13944444444");
        waitFor(detail::isFinishing);
        // Alice's entry at index 1 now carries the new name, so saving an existing contact updates
        // it rather than adding one.
        assertEquals("Alicia", stored().getJSONObject(1).getString("realname"));
    }

    @Test
    public void aLongPressSelectsContactsToDeleteButNeverTheOwnNumber() throws Exception {
        add("Alice", "13944444444", "Bob", "13933333333", "Carl", "13922222222");
        ContactActivity activity = open(4);
        RecyclerView list = list(activity);
        row(list, "Alice").findViewById(R.id.txt_username).performLongClick();
        // Idles the main looper so the UI changes posted by the long press run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar(activity, R.id.btn_actionbar_del).getVisibility());
        // The own number's checkbox is disabled, and tapping its name in selection mode leaves it
        // unchecked.
        assertFalse(row(list, ME).findViewById(R.id.chk_sel).isEnabled());
        row(list, ME).findViewById(R.id.txt_username).performClick();
        assertFalse(((CheckBox) row(list, ME).findViewById(R.id.chk_sel)).isChecked());

        // Select all checks every selectable row; a second tap clears them all again.
        activity.findViewById(R.id.txt_selectall).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) activity.findViewById(R.id.chk_selall)).isChecked());
        assertTrue(((CheckBox) row(list, "Carl").findViewById(R.id.chk_sel)).isChecked());
        activity.findViewById(R.id.txt_selectall).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) row(list, "Carl").findViewById(R.id.chk_sel)).isChecked());

        // Alice is picked by her checkbox and Bob by tapping his phone, so both ways select a row;
        // delete then removes both.
        row(list, "Alice").findViewById(R.id.chk_sel).performClick();
        row(list, "Bob").findViewById(R.id.txt_phone).performClick();
        bar(activity, R.id.btn_actionbar_del).performClick();
        toast(R.string.msg_server_data_success);
        // Carl and the own entry remain on screen and on the server, and leaving selection mode
        // hides the delete button.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, stored().length());
        assertEquals(View.INVISIBLE, bar(activity, R.id.btn_actionbar_del).getVisibility());
    }

    @Test
    public void errorAnswersAreReportedAndNothingIsPickedBeforeTheList() throws Exception {
        add("Alice", "13944444444");
        ContactActivity activity = open(2);
        row(list(activity), "Alice").findViewById(R.id.txt_username).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        row(list(activity), "Alice").findViewById(R.id.chk_sel).performClick();
        // From here every server answer is set by answerAll(500, ""), so deleting the selected
        // Alice ends in the connect-error toast.
        answerAll(500, "");
        bar(activity, R.id.btn_actionbar_del).performClick();
        toast(R.string.msg_server_connect_error);
        // Clears the earlier toast so the next check sees the one raised by the search reload.
        ShadowToast.reset();
        ((SearchView) activity.findViewById(R.id.txt_keyword)).setQuery("A", false);
        toast(R.string.msg_server_connect_error);
        // The progress indicator must be hidden again after the failed reload.
        waitFor(TestSupport::progressHidden);

        answerAll(0, "");
        // fromWhich 1 opens the list for picking. With answers now set by answerAll(0, ""), both
        // select-all controls and OK are pressed, and chk_selall must end unchecked.
        Intent intent = new Intent(app(), ContactActivity.class).putExtra("fromWhich", 1);
        ContactActivity picker = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        waitFor(TestSupport::progressHidden);
        picker.findViewById(R.id.txt_selectall).performClick();
        picker.findViewById(R.id.chk_selall).performClick();
        bar(picker, R.id.btn_actionbar_ok).performClick();
        assertFalse(((CheckBox) picker.findViewById(R.id.chk_selall)).isChecked());
    }

    @Test
    public void aChildUserCannotChangeContacts() {
        // With IS_MAINUSER 0 the add button only shows a toast and opens no detail screen.
        GLOBAL.IS_MAINUSER = 0;
        ContactActivity activity = open(1);
        activity.findViewById(R.id.btn_addnew).performClick();
        toast(R.string.msg_no_change_contacts);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** The phone's contacts, as the host's contacts provider holds them. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // MatrixCursor.addRow throws unless the row length equals the projection length, so
            // the app's query must ask for exactly two columns, name first and number second.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Numbers come with spaces, with dashes and plain, to check how each is stored on
            // import.
            cursor.addRow(new Object[]{"Dan", "139 1111 2222"});
            cursor.addRow(new Object[]{"Eve", "139-2222-3333"});
            cursor.addRow(new Object[]{"Fay", "13933334444"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneContactsAreImportedInOneRequest() throws Exception {
        ProviderInfo info = new ProviderInfo();
        // Registered under the contacts authority so the app's contact queries reach
        // PhoneContacts.
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneContacts.class).create(info);
        ContactActivity activity = open(1);
        activity.findViewById(R.id.btn_addnew).performClick();
        ContactDetailActivity detail = detail(activity);
        detail.findViewById(R.id.btn_import).performClick();
        Intent intent = nextStarted(detail);
        CopyContactsListMultiple copy = Robolectric.buildActivity(CopyContactsListMultiple.class, intent).setup().get();
        waitFor(() -> list(copy).getChildCount() == 3);
        // OK with nothing selected shows the R.string.请选择联系人 toast and keeps the screen open.
        bar(copy, R.id.btn_actionbar_ok).performClick();
        toast(R.string.请选择联系人);

        row(list(copy), "Dan").findViewById(R.id.chk_sel).performClick();
        // Dan is selected by his checkbox and Eve by tapping her name; Fay stays unselected.
        row(list(copy), "Eve").findViewById(R.id.txt_username).performClick();
        bar(copy, R.id.btn_actionbar_ok).performClick();
        waitFor(copy::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(copy).getResultCode());
        // Dan's "139 1111 2222" is stored as 13911112222, so spaces are stripped. With the own
        // entry at 0, Dan and Eve make three entries, and Fay was not sent.
        assertEquals("13911112222", stored().getJSONObject(1).getString("phone_number"));
        assertEquals("Eve", stored().getJSONObject(2).getString("realname"));
        assertEquals(3, stored().length());
        // Passing the import's RESULT_OK back to the detail screen finishes it as well.
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
    }
}
