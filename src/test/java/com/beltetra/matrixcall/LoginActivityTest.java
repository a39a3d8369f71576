/*
 * Robolectric tests of the registration and login screens against the server. A number is
 * registered through RegisterActivity, which stores the number and code in preferences and opens
 * LoginActivity. Each login test then sets a balance on the server and checks where login leads:
 * the main screen, a low-balance dialog, a pay toast, or back to registration. The last tests
 * cover a number the server does not know, a missing stored code, and an empty number field.
 */
package com.beltetra.matrixcall;

import static com.beltetra.matrixcall.TestSupport.app;
import static com.beltetra.matrixcall.TestSupport.confirm;
import static com.beltetra.matrixcall.TestSupport.dialogMessage;
import static com.beltetra.matrixcall.TestSupport.toast;
import static com.beltetra.matrixcall.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.beltetra.matrixcall.entity.ServerAddress;
import com.beltetra.matrixcall.global.GLOBAL;
import com.beltetra.matrixcall.global.MySharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        // Set before each test because GLOBAL fields are static and keep their value from one test
        // to the next.
        GLOBAL.AUDIO_SDK = 0;
    }

    /** Registers the number through RegisterActivity, as a new phone does, and returns the login screen. */
    private LoginActivity register(String phone) {
        // Goes through the screen rather than NET so the code is saved to preferences the way the
        // app saves it.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((TextView) register.findViewById(R.id.register_txt_phone)).setText(phone);
        register.findViewById(R.id.register_btn_register).performClick();
        Intent next = nextStarted(register);
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void registrationStoresNumberAndCodeAndOpensLogin() {
        LoginActivity login = register("13800000001");
        assertEquals("13800000001", MySharedPreference.getPhoneNumber(app()));
        // The stored code must be six characters long and must not appear in the text
        // readConfigureString returns.
        assertEquals(6, MySharedPreference.getAuthCode(app()).length());
        assertFalse(MySharedPreference.readConfigureString(app()).contains(MySharedPreference.getAuthCode(app())));
        assertEquals("13800000001", ((TextView) login.findViewById(R.id.login_txt_phone)).getText().toString());
    }

    @Test
    public void registrationWithoutNumberIsRefused() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.register_btn_register).performClick();
        toast(R.string.msg_input_phone);
        assertEquals("", MySharedPreference.getAuthCode(app()));
    }

    @Test
    public void paidLoginOpensMainScreenAndMarksTheServerInUse() {
        LoginActivity login = register("13800000001");
        // With the balance set to 100 before login, login opens QQMainActivity and marks the user
        // as main user.
        server.setBalance("13800000001", 100);
        login.findViewById(R.id.login_btn_login).performClick();
        assertEquals(QQMainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(1, GLOBAL.IS_MAINUSER);
        // The connected server is saved as the first list entry, with the test server's port and
        // marked selected.
        List<ServerAddress> list = MySharedPreference.getServerList(app());
        assertEquals(String.valueOf(server.getPort()), list.get(0).getPORT());
        assertTrue(list.get(0).isSELECTED());
    }

    @Test
    public void lowBalanceWarnsBeforeTheMainScreen() {
        LoginActivity login = register("13800000001");
        // A balance of 10 shows the pay-soon dialog and opens nothing until the dialog is
        // confirmed.
        server.setBalance("13800000001", 10);
        login.findViewById(R.id.login_btn_login).performClick();
        assertEquals(app().getString(R.string.dialog_pay_money_asap), dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        confirm();
        assertEquals(QQMainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void unpaidLoginShowsThePayMessage() {
        // No balance was set for this number, so login is refused with the pay message.
        register("13800000001").findViewById(R.id.login_btn_login).performClick();
        toast(R.string.msg_pay_money);
    }

    @Test
    public void unknownNumberGoesToRegistration() {
        // A code is stored, but the typed number is not registered, so login hands off to
        // RegisterActivity with the number in the phone_number extra.
        MySharedPreference.setAuthCode("123456", app());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_txt_phone)).setText("13900000000");
        login.findViewById(R.id.login_btn_login).performClick();
        Intent next = nextStarted(login);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13900000000", next.getStringExtra("phone_number"));
    }

    @Test
    public void withoutStoredCodeOnlyRegistrationOpens() {
        // With no code stored, login opens registration directly and shows no dialog.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_txt_phone)).setText("13900000000");
        login.findViewById(R.id.login_btn_login).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void emptyNumberSendsNoRequest() {
        MySharedPreference.setAuthCode("123456", app());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A code is stored but the number field is empty, so no dialog appears and no screen
        // opens.
        login.findViewById(R.id.login_btn_login).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
