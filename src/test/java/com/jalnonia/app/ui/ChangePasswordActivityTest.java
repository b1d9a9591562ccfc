/*
 * Opens ChangePasswordActivity for a fresh store user whose stored pwd is encoded("oldpass1"),
 * then fills and submits the old, new and confirm fields. Checks cover the toasts, whether the
 * screen finishes, the user's pwd in the store and the "password" kept in the "user_info"
 * preferences. fieldsAreCheckedBeforeSending reads the latest toast straight after each click
 * without waiting, so those checks must be decided before any request is sent.
 */
package com.jalnonia.app.ui;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordActivityTest extends AppTest {

    /**
     * Set by open and read by the tests after submitting, so open must run first in each test.
     */
    private Store.User user;

    private ChangePasswordActivity open() {
        user = store.addUser(newPhone());
        // The store keeps pwd in encoded form, so every comparison against it also goes through
        // encoded.
        user.pwd = encoded("oldpass1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)
                .putExtra("uid", user.uid);
        // The activity reads the user from the "uid" extra.
        return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
    }

    private void submit(ChangePasswordActivity change, String old, String newPassword, String confirm) {
        type(change, R.id.et_change_pwd_old, old);
        type(change, R.id.et_change_pwd_new, newPassword);
        type(change, R.id.et_change_pwd_confirm, confirm);
        click(change, R.id.btn_change_pwd_submit);
    }

    @Test
    public void changesThePassword() {
        ChangePasswordActivity change = open();
        submit(change, "oldpass1", "newpass1", "newpass1");
        waitForToast("修改成功！");
        assertTrue(change.isFinishing());
        assertEquals(encoded("newpass1"), user.pwd);
        assertEquals(encoded("newpass1"),
                change.getSharedPreferences("user_info", MODE_PRIVATE).getString("password", null));
        // The change request is expected not to be listed in store.plainActions.
        assertFalse(store.plainActions.contains("forum.php?Modifypwd"));
    }

    @Test
    public void aReplyWithoutJsonIsToldAndClosesTheDialog() {
        ChangePasswordActivity change = open();
        store.downPage = "<html>502 Bad Gateway</html>";
        submit(change, "oldpass1", "newpass1", "newpass1");
        waitForToast("修改失败！");
        // The latest dialog, shown while the request runs, must be closed after the failure, and
        // the screen stays open for another try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(change.isFinishing());
    }

    @Test
    public void wrongOldPasswordIsTold() {
        ChangePasswordActivity change = open();
        submit(change, "oldpass2", "newpass1", "newpass1");
        waitForToast("原始密码错误！");
        assertFalse(change.isFinishing());
        // A rejected old password leaves the stored pwd unchanged.
        assertEquals(encoded("oldpass1"), user.pwd);
    }

    @Test
    public void fieldsAreCheckedBeforeSending() {
        ChangePasswordActivity change = open();
        // Each submission breaks one rule in turn: an empty old field, a new password of 4
        // characters against the 6 minimum, then a confirm field that differs.
        submit(change, "", "newpass1", "newpass1");
        assertEquals("请填写必要信息！", ShadowToast.getTextOfLatestToast());
        submit(change, "oldpass1", "new1", "new1");
        assertEquals("新密码长度不得小于6位！", ShadowToast.getTextOfLatestToast());
        submit(change, "oldpass1", "newpass1", "newpass2");
        assertEquals("两次新密码输入不一致，请检查！", ShadowToast.getTextOfLatestToast());
        assertEquals(encoded("oldpass1"), user.pwd);
    }
}
