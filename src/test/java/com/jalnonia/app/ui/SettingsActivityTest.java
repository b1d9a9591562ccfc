/*
 * Drives the settings screen for a logged-in user: renaming, changing sex and avatar, clearing the
 * cache, opening related screens and logging out. open builds the intent the personal center would
 * send, carrying a UserInfoEntity.Information filled from the store's user. Dialog answers go
 * through answer, which clicks the latest alert dialog's button and idles the main looper so its
 * listener runs. The assertions then compare the screen text with the store user, which the
 * stubbed server updates.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.UserInfoEntity;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SettingsActivityTest extends AppTest {

    private Store.User user;

    @Before
    public void loggedIn() {
        user = store.addUser(newPhone());
        logIn(user);
    }

    /** The settings screen as the personal center opens it, with the user its login returned. */
    private SettingsActivity open() {
        UserInfoEntity.Information information = new UserInfoEntity.Information();
        information.setUid(user.uid);
        information.setUname(user.uname);
        information.setUsex(user.usex);
        information.setAvatarstatusurl("http://www.clinicboard.example/app/upload/" + user.avatar);
        information.setReview(user.review);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("user_info", information);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        // The button's handler posts work to the main looper; idling runs it before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rename(SettingsActivity settings, String name) {
        click(settings, R.id.tv_settings_username);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static boolean showsPicture(ImageView view) {
        // A BitmapDrawable means an image was decoded and set, not just some other drawable.
        return view.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void showsTheUserAndChangesTheName() {
        // The store code "2" must show as 女.
        user.usex = "2";
        SettingsActivity settings = open();
        assertEquals(user.uname, text(settings, R.id.tv_settings_username));
        assertEquals("女", text(settings, R.id.tv_settings_sex));
        assertEquals("未认证", text(settings, R.id.tv_settings_authenticate));

        // Eleven characters exceed the ten-character limit, so no request is sent.
        rename(settings, "一二三四五六七八九十一");
        assertEquals("用户名不能超过10个字符！", ShadowToast.getTextOfLatestToast());
        // The name is unchanged, and a new store user's name equals its phone number.
        assertEquals(user.tel, user.uname);

        // The surrounding spaces are trimmed before the name is sent and shown.
        rename(settings, " 王医生 ");
        waitForToast("修改成功");
        assertEquals("王医生", user.uname);
        assertEquals("王医生", text(settings, R.id.tv_settings_username));
        assertFalse(store.plainActions.contains("forum.php?Modify"));

        // A non-JSON reply must close the progress dialog and keep the last accepted name.
        store.downPage = "<html>502 Bad Gateway</html>";
        rename(settings, "李医生");
        waitForToast("修改失败");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("王医生", text(settings, R.id.tv_settings_username));
    }

    @Test
    public void changesTheSexAndTheAvatar() throws IOException {
        fillGallery();
        SettingsActivity settings = open();
        click(settings, R.id.tv_settings_sex);
        // The first list item stores "1", shown as 男.
        shadowOf(dialog()).clickOnItem(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForToast("修改成功");
        assertEquals("1", user.usex);
        assertEquals("男", text(settings, R.id.tv_settings_sex));

        String oldAvatar = user.avatar;
        // Picks from the gallery; the avatar shows on screen first, while the upload finishes
        // later.
        assertEquals(1, pick(settings, R.id.iv_settings_head, 4));
        assertTrue(showsPicture(settings.findViewById(R.id.iv_settings_head)));
        // The upload runs off the main thread, so the test waits until the store records a new
        // avatar path.
        waitFor(() -> !oldAvatar.equals(user.avatar));
        try (InputStream in = new URL("http://www.clinicboard.example/app/upload/" + user.avatar).openStream()) {
            byte[] bytes = in.readAllBytes();
            Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertNotNull(avatar);
            // The store serves back a decodable image that the test expects to be 320 pixels wide.
            assertEquals(320, avatar.getWidth());
        }
    }

    @Test
    public void clearingTheCacheShowsTheNewSize() throws IOException {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // Two MiB written to the cache directory is expected to show as a size starting with
            // "2.0".
            out.write(new byte[2 * 1024 * 1024]);
        }
        SettingsActivity settings = open();
        // The cache size is checked only after the avatar has loaded.
        waitFor(() -> showsPicture(settings.findViewById(R.id.iv_settings_head)));
        assertTrue(text(settings, R.id.tv_settings_cache).startsWith("2.0"));
        click(settings, R.id.btn_settings_clear_cache);
        answer(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the label reads "0K" and the file is gone.
        assertEquals("0K", text(settings, R.id.tv_settings_cache));
        assertFalse(cached.exists());
    }

    @Test
    public void opensChangePasswordAndTheServiceTerms() {
        SettingsActivity settings = open();
        click(settings, R.id.btn_settings_change_password);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), started.getComponent().getClassName());
        // The change-password screen gets the user's uid as the "uid" extra.
        assertEquals(user.uid, started.getStringExtra("uid"));
        click(settings, R.id.btn_settings_service);
        assertEquals(ServicePrivacyActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheStoredLogin() {
        SettingsActivity settings = open();
        click(settings, R.id.btn_settings_exit_login);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        // Logging out must remove the uid from the "user_info" preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .contains("uid"));
    }
}
