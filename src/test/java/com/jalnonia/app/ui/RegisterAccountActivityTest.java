/*
 * Drives the registration screen: code requests, local field checks, the server's refusals, and
 * the hand-back of the new phone to the login screen. The register helper types phone, code and
 * password and presses register, and each test reads the store to see whether a code was issued or
 * a user created. Success, refusal and failure show up as toasts, progress dialogs and whether the
 * activity finishes.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterAccountActivityTest extends AppTest {

    private RegisterAccountActivity open() {
        return Robolectric.setupActivity(RegisterAccountActivity.class);
    }

    private void register(RegisterAccountActivity register, String phone, String code, String password) {
        type(register, R.id.et_register_phone_number, phone);
        type(register, R.id.et_register_verification_code, code);
        type(register, R.id.et_register_password, password);
        click(register, R.id.btn_register);
    }

    @Test
    public void registersANewPhoneAndFillsItBackOnTheLoginScreen() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.btn_register_account);
        // The intent login sent for a result is reused to build the register screen and, at 156,
        // to route the result back to the login screen.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterAccountActivity register = Robolectric.buildActivity(RegisterAccountActivity.class, started).setup().get();
        String phone = newPhone();
        type(register, R.id.et_register_phone_number, phone);
        click(register, R.id.btn_register_verification_code);
        waitForToast("验证码发送成功！");
        // After a code is sent, the code button stays disabled.
        assertFalse(register.findViewById(R.id.btn_register_verification_code).isEnabled());
        String code = store.codeFor(phone);
        assertNotNull(code);

        register(register, phone, code, "secret1");
        waitForToast("注册成功！");
        assertTrue(register.isFinishing());
        // The store holds the encoded form of the password, not the typed text.
        assertEquals(encoded("secret1"), store.userByTel(phone).pwd);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(store.plainActions.contains("forum.php?Register"));

        // Delivering the register screen's result code and intent to the login screen must fill
        // the login phone field.
        shadowOf(login).receiveResult(started, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(phone, text(login, R.id.et_login_user_account));
    }

    @Test
    public void aReplyWithoutJsonIsToldAndClosesTheDialog() {
        RegisterAccountActivity register = open();
        // With the store answering every request with a non-JSON page, the code request and the
        // registration both fail; "000000" is just some code.
        store.downPage = "<html>502 Bad Gateway</html>";
        String phone = newPhone();
        type(register, R.id.et_register_phone_number, phone);
        click(register, R.id.btn_register_verification_code);
        register(register, phone, "000000", "secret1");
        waitForToast("注册失败！");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(register.isFinishing());
    }

    @Test
    public void codeRequestChecksThePhoneFirst() {
        RegisterAccountActivity register = open();
        click(register, R.id.btn_register_verification_code);
        assertEquals("手机号不能为空，请先输入手机号码！！", ShadowToast.getTextOfLatestToast());
        // An eleven-digit number can still fail the format check; no code may be issued and the
        // button stays enabled.
        type(register, R.id.et_register_phone_number, "12012345678");
        click(register, R.id.btn_register_verification_code);
        assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
        assertNull(store.codeFor("12012345678"));
        assertTrue(register.findViewById(R.id.btn_register_verification_code).isEnabled());
    }

    @Test
    public void missingFieldsAndShortPasswordsAreRefusedBeforeSending() {
        RegisterAccountActivity register = open();
        // A code of a single space is treated as empty.
        register(register, newPhone(), " ", "secret1");
        assertEquals("请填写必要信息！", ShadowToast.getTextOfLatestToast());
        // Five characters fail the password rule, so six is the minimum.
        register(register, newPhone(), "123456", "12345");
        assertEquals("密码不得少于6位！", ShadowToast.getTextOfLatestToast());
        // No progress dialog was ever shown, so both refusals happen before any request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongOrExpiredCodeAndKnownPhoneAreRefusedByTheServer() {
        RegisterAccountActivity register = open();
        String phone = newPhone();
        // No code was requested for this phone, so "000000" is wrong.
        register(register, phone, "000000", "secret1");
        click(register, R.id.btn_register); // a second submit replaces the first progress dialog
        waitForToast("验证码错误！");
        assertNull(store.userByTel(phone));
        // Waits until every dialog shown so far is closed, including the one the second submit
        // replaced.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        String late = newPhone();
        type(register, R.id.et_register_phone_number, late);
        // Sets the stub's code lifetime property to zero, after which this test expects the issued
        // code to be reported expired; the finally restores the default for later tests.
        System.setProperty("stub.code.seconds", "0");
        try {
            click(register, R.id.btn_register_verification_code);
            waitForToast("验证码发送成功！");
        } finally {
            System.clearProperty("stub.code.seconds");
        }
        register(register, late, store.codeFor(late), "secret1");
        waitForToast("验证码已过期！");
        assertNull(store.userByTel(late));

        // A phone already in the store is refused whatever code is sent.
        String known = store.addUser(newPhone()).tel;
        register(register, known, "000000", "secret1");
        waitForToast("该手机号码已注册过！");
        assertFalse(register.isFinishing());
    }
}
