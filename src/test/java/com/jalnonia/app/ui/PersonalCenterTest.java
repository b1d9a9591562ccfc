/*
 * Tests the personal center fragment inside a bare FragmentActivity, reaching each login state by
 * seeding the "user_info" or "third_login" preferences and the test store. openTab has to run
 * before the helpers, since name, showsAvatar and tapped read the fragment's view through the tab
 * field; closeTab destroys the host afterwards. The tests cover an automatic login from stored
 * credentials, a stored password that no longer matches, and a non-JSON reply followed by a
 * rebuilt view. They also cover a third-party account, a password login followed by logout, and a
 * third-party login that binds a phone.
 */
package com.jalnonia.app.ui;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.UserInfoEntity;
import com.jalnonia.app.fragment.PersonalCenterFragment;
import com.jalnonia.backend.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The personal center tab, hosted in a plain FragmentActivity until the main screen is joined. */
public class PersonalCenterTest extends AppTest {

    /**
     * Set by openTab and left null in any test that sets it back to null itself, which is what the
     * check in closeTab relies on.
     */
    private ActivityController<FragmentActivity> host;
    private PersonalCenterFragment fragment;
    private View tab;

    private void openTab() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new PersonalCenterFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Running the pending transaction now makes the fragment inflate its view at once; without
        // it getView() below would still be null.
        host.get().getSupportFragmentManager().executePendingTransactions();
        tab = fragment.getView();
    }

    /** The tab listens on EventBus until its activity is gone. */
    @After
    public void closeTab() {
        // host is null when the test never opened the tab or already destroyed the activity
        // itself, so it is not torn down twice.
        if (host != null) {
            host.pause().stop().destroy();
        }
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, MODE_PRIVATE);
    }

    /** A user with a password, stored as a password login leaves it. */
    private Store.User storedLogin(String password) {
        Store.User user = store.addUser(newPhone());
        // The store always keeps "secret1" as the real password while the preferences keep the
        // password passed in, so storedLogin("oldpass") yields a stored login that no longer
        // matches.
        user.pwd = encoded("secret1");
        prefs("user_info").edit().putString("uid", user.uid).putString("user_account", user.tel)
                .putString("password", encoded(password)).commit();
        return user;
    }

    private String name() {
        return ((TextView) tab.findViewById(R.id.tv_personal_center_username)).getText().toString();
    }

    private boolean showsAvatar() {
        // The avatar only counts as shown once the image view holds a BitmapDrawable.
        return ((ImageView) tab.findViewById(R.id.iv_personal_center_login)).getDrawable() instanceof BitmapDrawable;
    }

    private Intent tapped(int id) {
        tab.findViewById(id).performClick();
        // Returns null when the click starts no activity; each call consumes the intent it
        // returns.
        return shadowOf(host.get()).getNextStartedActivity();
    }

    @Test
    public void aStoredLoginLogsInOnShowAndEachEntryOpensWithTheUid() {
        Store.User user = storedLogin("secret1");
        user.uname = "赵医生";
        // With review set to "2" the v badge below is expected to become visible.
        user.review = "2";
        openTab();
        waitFor(() -> "赵医生".equals(name()) && showsAvatar());
        waitFor(() -> tab.findViewById(R.id.iv_personal_center_v).getVisibility() == View.VISIBLE);

        // The two arrays run in parallel: entry i must open screens[i], each intent carrying the
        // logged-in uid.
        int[] entries = {R.id.btn_my_post, R.id.btn_my_attention, R.id.btn_my_draft};
        Class<?>[] screens = {MyPostActivity.class, MyAttentionActivity.class, MyDraftActivity.class};
        for (int i = 0; i < entries.length; i++) {
            Intent started = tapped(entries[i]);
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(user.uid, started.getStringExtra("uid"));
        }
        Intent settings = tapped(R.id.ib_personal_center_settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        UserInfoEntity.Information information = settings.getParcelableExtra("user_info");
        assertEquals(user.uid, information.getUid());
        // Logged in, tapping the avatar opens settings; logged out, the same tap opens the login
        // screen instead.
        assertEquals(SettingsActivity.class.getName(), tapped(R.id.iv_personal_center_login).getComponent().getClassName());
    }

    @Test
    public void aStoredLoginWhosePasswordChangedIsCleared() {
        storedLogin("oldpass");
        openTab();
        // The uid key is polled because it is only removed once the login reply comes back; the
        // stored password must be gone along with it.
        waitFor(() -> !prefs("user_info").contains("uid"));
        assertFalse(prefs("user_info").contains("password"));
        assertEquals("点击登录", name());
    }

    @Test
    public void aReplyWithoutJsonOrAfterLeavingChangesNothingAndTheViewCanBeMadeAgain() {
        Store.User user = storedLogin("secret1");
        user.uname = "孙医生";
        store.downPage = "<html>502 Bad Gateway</html>";
        openTab();
        settle();
        // After the HTML reply the tab keeps its logged-out text even though valid credentials are
        // stored.
        assertEquals("点击登录", name());

        // Clearing downPage lets the next request succeed. Detaching and reattaching rebuilds the
        // fragment's view, so tab has to be read again before polling the name.
        store.downPage = null;
        host.get().getSupportFragmentManager().beginTransaction().detach(fragment).commit();
        host.get().getSupportFragmentManager().executePendingTransactions();
        host.get().getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        host.get().getSupportFragmentManager().executePendingTransactions();
        tab = fragment.getView();
        waitFor(() -> "孙医生".equals(name()));

        // The stored password is made stale just before the activity goes away. The uid still
        // being present after settling shows that a login reply arriving after destroy clears
        // nothing. Nulling host keeps closeTab from destroying the activity again.
        storedLogin("oldpass");
        host.pause().resume();
        host.pause().stop().destroy();
        host = null;
        settle();
        assertTrue(prefs("user_info").contains("uid"));
    }

    @Test
    public void aThirdPartyLoginShowsThatAccount() {
        Store.User user = store.addUser(newPhone());
        prefs("third_login").edit().putString("uid", user.uid).putString("uname", "微博用户")
                .putString("avatarstatusurl", "http://www.clinicboard.example/app/upload/" + user.avatar)
                .putString("review", "kong").commit();
        openTab();
        // The third-party name is asserted at once, with no wait, while the avatar is only waited
        // for, as it loads from its URL.
        assertEquals("微博用户", name());
        waitFor(this::showsAvatar);
        Intent posts = tapped(R.id.btn_my_post);
        assertEquals(user.uid, posts.getStringExtra("uid"));
    }

    @Test
    public void nobodyIsAskedToLogInAndALoginThenALogoutShowOnTheTab() {
        openTab();
        // Logged out, both the attention entry and settings stop at the same toast instead of
        // starting a screen.
        tab.findViewById(R.id.btn_my_attention).performClick();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        tab.findViewById(R.id.ib_personal_center_settings).performClick();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), tapped(R.id.iv_personal_center_login).getComponent().getClassName());

        Store.User user = store.addUser(newPhone());
        user.pwd = encoded("secret1");
        user.uname = "钱医生";
        // The login runs in a separate activity, yet the tab in the still-open host is expected to
        // update to the new user.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_login_user_account, user.tel);
        type(login, R.id.et_login_password, "secret1");
        click(login, R.id.btn_login);
        waitFor(() -> "钱医生".equals(name()) && showsAvatar());

        Intent open = tapped(R.id.ib_personal_center_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        click(settings, R.id.btn_settings_exit_login);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the logout work triggered by the dialog button before the
        // tab is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("点击登录", name());
        assertEquals(View.GONE, tab.findViewById(R.id.iv_personal_center_v).getVisibility());
        tab.findViewById(R.id.btn_my_post).performClick();
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBoundPhoneAndAThirdPartyLoginShowOnTheTab() {
        openTab();
        // A fresh phone number is appended so the platform uid is one no earlier login has used.
        String platformUid = "douban" + newPhone();
        LoginActivity login = signIn(platformUid);
        // An unbound platform uid makes the login screen start the bind-phone screen, which is
        // then built from that exact intent.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        BindPhoneActivity bind = Robolectric.buildActivity(BindPhoneActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        String phone = newPhone();
        type(bind, R.id.et_bind_phone_number, phone);
        click(bind, R.id.btn_bind_phone_verification_code);
        waitForToast("验证码发送成功！");
        type(bind, R.id.et_bind_phone_verification_code, store.codeFor(phone));
        click(bind, R.id.btn_bind_phone);
        // Right after binding, the tab shows the bound phone number as the user name.
        waitFor(() -> phone.equals(name()));

        // Renaming the bound account and signing in again with the same platform uid must show the
        // new name, so the second login resolves to the account the binding created.
        store.userByTel(phone).uname = "豆瓣用户";
        signIn(platformUid);
        waitFor(() -> "豆瓣用户".equals(name()));
    }

    /** Signs in on Douban through the Umeng stand-in's dialog. */
    private LoginActivity signIn(String platformUid) {
        // Types the platform uid into the dialog's edit field and confirms; idling the main looper
        // lets the login callbacks run before the caller inspects the screen.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.ib_login_douban);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(platformUid);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }
}
