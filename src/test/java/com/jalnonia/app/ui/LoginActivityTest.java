/*
 * Tests the login screen against the store. A registered user logs in with the plain password; the
 * screen then stores uid, account and the encoded password under "user_info", sends one login
 * broadcast and finishes. A wrong password, an unregistered phone, empty fields and a reply that
 * is not JSON each leave the screen open with their own message. submit() opens a new activity,
 * types both fields and presses the button; replies come asynchronously, hence the waits.
 */
package com.jalnonia.app.ui;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    private Store.User registered(String password) {
        Store.User user = store.addUser(newPhone());
        // The store keeps the encoded form, and the test later expects this same encoded value,
        // not the plain text, in the preferences.
        user.pwd = encoded(password);
        return user;
    }

    private LoginActivity submit(String account, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_login_user_account, account);
        type(login, R.id.et_login_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void passwordLoginStoresTheUserAndBroadcastsIt() {
        Store.User user = registered("secret1");
        LoginActivity login = submit(user.tel, "secret1");
        // The button label changes as soon as the request is sent, before any reply arrives.
        assertEquals("登 录 中...", text(login, R.id.btn_login));
        waitForToast("登录成功！");
        assertTrue(login.isFinishing());
        SharedPreferences prefs = login.getSharedPreferences("user_info", MODE_PRIVATE);
        assertEquals(user.uid, prefs.getString("uid", null));
        assertEquals(user.tel, prefs.getString("user_account", null));
        assertEquals(user.pwd, prefs.getString("password", null));
        assertEquals(1, broadcasts("jalnonia.action.LOGIN_SUCCESS"));
        assertFalse(store.plainActions.contains("forum.php?Login"));
    }

    @Test
    public void aReplyWithoutJsonFailsTheLogin() {
        store.downPage = "<html>502 Bad Gateway</html>";
        LoginActivity login = submit(newPhone(), "secret1");
        // After the failure the button must be usable again, with its original label.
        waitForToast("登录失败！");
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals("登    录", text(login, R.id.btn_login));

        // A QQ login confirmed in the dialog also meets the non-JSON reply, and settle() lets it
        // finish before checking that no screen was started.
        click(login, R.id.ib_login_qq);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("qq" + newPhone());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsToldAndTheButtonComesBack() {
        Store.User user = registered("secret1");
        LoginActivity login = submit(user.tel, "secret2");
        waitForToast("登录密码错误！");
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals("登    录", text(login, R.id.btn_login));
        assertFalse(login.getSharedPreferences("user_info", MODE_PRIVATE).contains("uid"));
    }

    @Test
    public void emptyAccountOrPasswordIsRefusedWithoutARequest() {
        LoginActivity login = submit("", "secret1");
        // No request is made for empty fields, so the toast is read at once without waiting.
        assertEquals("账号不能为空！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_login_user_account, newPhone());
        // The account is filled this time so that the empty password is the only thing refused.
        type(login, R.id.et_login_password, "");
        click(login, R.id.btn_login);
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void unregisteredPhoneOffersRegistration() {
        LoginActivity login = submit(newPhone(), "secret1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该号码尚未注册，是否立即注册？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in place so that the next line can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(RegisterAccountActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordFieldDropsEmoji() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Both the surrogate pair and the single symbol after it are removed, leaving only the
        // four letters.
        type(login, R.id.et_login_password, "ab\uD83D\uDE00cd\u263A");
        assertEquals("abcd", text(login, R.id.et_login_password));
    }

    @Test
    public void backFinishes() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.ib_login_back);
        assertTrue(login.isFinishing());
        // Back only finishes the screen; it starts no other activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
