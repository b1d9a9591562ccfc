/*
 * Covers resetting a password starting from the login screen. The forget-password button starts
 * FindPasswordActivity for a result; the test requests a code for a store user, types the code
 * store.codeFor returns and a new password, and submits. On success the store holds the encoded
 * new password and "user_info" holds no password. The result is then handed back to LoginActivity,
 * which is expected to fill the account field with the phone so that logging in with the new
 * password succeeds. Further tests check a wrong code and a reply that is not JSON.
 */
package com.jalnonia.app.ui;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FindPasswordActivityTest extends AppTest {

    @Test
    public void resetsThePasswordAndLogsInWithTheNewOne() {
        Store.User user = store.addUser(newPhone());
        user.pwd = encoded("oldpass1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.btn_forget_password);
        // The same intent is passed to receiveResult further down, so the login screen sees a
        // reply to its own request.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, started).setup().get();
        type(find, R.id.et_find_password_phone_number, user.tel);
        click(find, R.id.btn_find_password_verification_code);
        waitForToast("验证码发送成功！");
        type(find, R.id.et_find_password_verification_code, store.codeFor(user.tel));
        type(find, R.id.et_find_password_password, "newpass1");
        click(find, R.id.btn_find_password_ok);
        waitForToast("修改密码成功，请使用新密码登录！");
        assertTrue(find.isFinishing());
        assertEquals(encoded("newpass1"), user.pwd);
        // A reset is expected not to store any password in "user_info".
        assertFalse(find.getSharedPreferences("user_info", MODE_PRIVATE).contains("password"));

        // Hands the reset screen's result code and data back to the login screen.
        shadowOf(login).receiveResult(started, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        assertEquals(user.tel, text(login, R.id.et_login_user_account));
        type(login, R.id.et_login_password, "newpass1");
        click(login, R.id.btn_login);
        waitForToast("登录成功！");
    }

    @Test
    public void wrongCodeKeepsTheOldPassword() {
        Store.User user = store.addUser(newPhone());
        user.pwd = encoded("oldpass1");
        // Built with no intent and no code requested, so "000000" is expected to be rejected and
        // the stored pwd stays encoded("oldpass1").
        FindPasswordActivity find = Robolectric.setupActivity(FindPasswordActivity.class);
        type(find, R.id.et_find_password_phone_number, user.tel);
        type(find, R.id.et_find_password_verification_code, "000000");
        type(find, R.id.et_find_password_password, "newpass1");
        click(find, R.id.btn_find_password_ok);
        waitForToast("验证码错误！");
        assertEquals(encoded("oldpass1"), user.pwd);
        assertFalse(find.isFinishing());
    }

    @Test
    public void aReplyWithoutJsonIsToldAndClosesTheDialog() {
        FindPasswordActivity find = Robolectric.setupActivity(FindPasswordActivity.class);
        store.downPage = "<html>502 Bad Gateway</html>";
        type(find, R.id.et_find_password_phone_number, newPhone());
        // The code request also gets the HTML page; the test does not wait on it, only on the
        // toast from the later submission.
        click(find, R.id.btn_find_password_verification_code);
        type(find, R.id.et_find_password_verification_code, "000000");
        type(find, R.id.et_find_password_password, "newpass1");
        click(find, R.id.btn_find_password_ok);
        waitForToast("修改密码失败！");
        // The latest dialog, shown while the request runs, must be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(find.isFinishing());
    }
}
