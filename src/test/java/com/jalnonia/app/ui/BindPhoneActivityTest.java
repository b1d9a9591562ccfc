/*
 * Drives third-party sign-in end to end under Robolectric. A platform button on LoginActivity
 * opens a dialog, the test types a platform uid into it, and confirming finishes the login screen
 * and starts BindPhoneActivity, which the test builds from the started intent. Each test then
 * requests a code, types a code, submits, and checks the toasts and the store's user records. Some
 * tests also check the "third_login" preferences, EventBus posts and the count of a login
 * broadcast. The store, newPhone, type, click, waitFor, waitForToast and broadcasts all come from
 * AppTest.
 */
package com.jalnonia.app.ui;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.BindAccountEntity;
import com.jalnonia.backend.Store;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class BindPhoneActivityTest extends AppTest {

    /**
     * Collects, in order, every BindAccountEntity.ListBean posted on an EventBus while registered,
     * so a test can read the first one posted during binding.
     */
    public static class Subscriber {
        final List<BindAccountEntity.ListBean> bound = new ArrayList<>();

        @Subscribe
        public void onBound(BindAccountEntity.ListBean user) {
            bound.add(user);
        }
    }

    /** Signs in on the platform through the Umeng stand-in's dialog. */
    private LoginActivity signIn(int platformButton, String platformUid) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, platformButton);
        // The platform button is expected to show an AlertDialog reached as the latest dialog, so
        // no other dialog may open between the click and this line.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(platformUid);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, so the finishing check
        // below sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        return login;
    }

    private BindPhoneActivity bindPhoneOpenedBy(LoginActivity login) {
        // The bind screen may start only after background work, so wait until an intent is queued;
        // getNextStartedActivity then takes it off the queue.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent started = shadowOf(login).getNextStartedActivity();
        // Building from the started intent keeps the extras the login screen set, such as "type"
        // and "usid".
        return Robolectric.buildActivity(BindPhoneActivity.class, started).setup().get();
    }

    @Test
    public void aReplyWithoutJsonFailsTheBinding() {
        BindPhoneActivity bind = bindPhoneOpenedBy(signIn(R.id.ib_login_qq, "qq" + newPhone()));
        // The HTML page is set only after sign-in has opened the bind screen, so sign-in itself
        // went through and only the binding request gets the non-JSON reply.
        store.downPage = "<html>502 Bad Gateway</html>";
        type(bind, R.id.et_bind_phone_number, newPhone());
        click(bind, R.id.btn_bind_phone_verification_code);
        // Any six digits will do here, because the expected failure toast comes from the reply
        // that is not JSON.
        type(bind, R.id.et_bind_phone_verification_code, "000000");
        click(bind, R.id.btn_bind_phone);
        waitForToast("绑定失败！");
        assertFalse(bind.isFinishing());
    }

    @Test
    public void newPlatformAccountIsBoundToAPhoneThenSignsInDirectly() {
        String platformUid = "qq" + newPhone();
        BindPhoneActivity bind = bindPhoneOpenedBy(signIn(R.id.ib_login_qq, platformUid));
        // The qq button is expected to pass type "1" and the uid typed into the dialog as "usid".
        assertEquals("1", bind.getIntent().getStringExtra("type"));
        assertEquals(platformUid, bind.getIntent().getStringExtra("usid"));

        // Registered before the code request so the post made when binding succeeds is caught,
        // then unregistered once the success toast shows.
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        String phone = newPhone();
        type(bind, R.id.et_bind_phone_number, phone);
        click(bind, R.id.btn_bind_phone_verification_code);
        waitForToast("验证码发送成功！");
        // After a successful send the code button is expected to stay disabled.
        assertFalse(bind.findViewById(R.id.btn_bind_phone_verification_code).isEnabled());
        // store.codeFor returns the code the store issued for this phone, so the submission is
        // expected to pass.
        type(bind, R.id.et_bind_phone_verification_code, store.codeFor(phone));
        click(bind, R.id.btn_bind_phone);
        waitForToast("绑定成功！");
        EventBus.getDefault().unregister(subscriber);

        Store.User user = store.userByTel(phone);
        // The same User object found by phone and by platform account shows the binding linked the
        // platform account to that phone's user.
        assertSame(user, store.userByPlatformAccount("1", platformUid));
        assertTrue(bind.isFinishing());
        assertEquals(user.uid, bind.getSharedPreferences("third_login", MODE_PRIVATE).getString("uid", null));
        assertEquals(user.uid, subscriber.bound.get(0).getUid());
        assertEquals(1, broadcasts("jalnonia.action.THIRD_LOGIN_SUCCESS"));

        // Clearing "third_login" means the uid read further down can only have been written by the
        // second sign-in.
        bind.getSharedPreferences("third_login", MODE_PRIVATE).edit().clear().commit();
        LoginActivity again = signIn(R.id.ib_login_qq, platformUid);
        // A platform account that is already bound signs in directly: the broadcast count rises to
        // 2, and no bind screen is started.
        waitFor(() -> broadcasts("jalnonia.action.THIRD_LOGIN_SUCCESS") == 2);
        assertEquals(user.uid, again.getSharedPreferences("third_login", MODE_PRIVATE).getString("uid", null));
        assertEquals(user.uname, again.getSharedPreferences("third_login", MODE_PRIVATE).getString("uname", null));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void wrongCodeBindsNothing() {
        String platformUid = "douban" + newPhone();
        BindPhoneActivity bind = bindPhoneOpenedBy(signIn(R.id.ib_login_douban, platformUid));
        type(bind, R.id.et_bind_phone_number, newPhone());
        type(bind, R.id.et_bind_phone_verification_code, "000000");
        // No code was requested, so "000000" is expected to be rejected and no account is stored
        // under type "3" for this uid.
        click(bind, R.id.btn_bind_phone);
        waitForToast("验证码错误！");
        assertFalse(bind.isFinishing());
        assertNull(store.userByPlatformAccount("3", platformUid));
    }

    @Test
    public void dismissingThePlatformDialogSignsNothingIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        click(login, R.id.ib_login_weibo);
        // Dismissing the dialog without pressing its positive button must leave the login screen
        // open and start nothing.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
