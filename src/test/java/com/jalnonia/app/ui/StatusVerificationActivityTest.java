/*
 * Drives the doctor verification screen, which swaps fragments found by tag: base info, licence,
 * success and, for a refused user, a fail page. The "state" extra chooses the first fragment
 * shown, and shown counts a fragment only when it exists and isn't hidden. fillBaseInfo fills the
 * six base fields and waits for the licence fragment; submitLicence then picks a photo, submits
 * and waits for the success fragment. The store's review flag and certification record show what
 * the server received, including when the screen is recreated, stopped or destroyed while a submit
 * is pending.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class StatusVerificationActivityTest extends AppTest {

    private Store.User user;

    @Before
    public void loggedInWithAGallery() throws IOException {
        user = store.addUser(newPhone());
        logIn(user);
        // Every test needs gallery images, since the licence photo is picked from them.
        fillGallery();
    }

    /** The verification screen as settings opens it for the state it shows. */
    private StatusVerificationActivity open(String state) {
        // Uid and state are the only extras the screen reads here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusVerificationActivity.class)
                .putExtra("uid", user.uid).putExtra("state", state);
        return Robolectric.buildActivity(StatusVerificationActivity.class, intent).setup().get();
    }

    private static boolean shown(StatusVerificationActivity verification, String tag) {
        Fragment fragment = verification.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && !fragment.isHidden();
    }

    private static void fillBaseInfo(StatusVerificationActivity verification) {
        type(verification, R.id.et_verification_name, "李明");
        type(verification, R.id.et_verification_hospital, "市第一医院");
        type(verification, R.id.et_verification_department, "影像科");
        type(verification, R.id.et_verification_job, "主治医师");
        type(verification, R.id.et_verification_phone, "13900001111");
        type(verification, R.id.et_verification_profile, "从事影像诊断十年");
        click(verification, R.id.btn_verification_next);
        waitFor(() -> shown(verification, "licenseFragment"));
    }

    private void submitLicence(StatusVerificationActivity verification) {
        // Submit stays disabled until a licence photo has been picked.
        assertFalse(verification.findViewById(R.id.btn_license_submit).isEnabled());
        assertEquals(1, pick(verification, R.id.iv_verification_license, 3));
        assertTrue(verification.findViewById(R.id.btn_license_submit).isEnabled());
        click(verification, R.id.btn_license_submit);
        waitForToast("提交成功！");
        waitFor(() -> shown(verification, "successFragment"));
        assertFalse(shown(verification, "licenseFragment"));
    }

    @Test
    public void anUnverifiedUserAppliesWithALicencePhoto() {
        StatusVerificationActivity verification = open("未认证");
        type(verification, R.id.et_verification_name, "李明");
        // One filled field is not enough; the base info fragment must stay in place.
        click(verification, R.id.btn_verification_next);
        assertEquals("请填写完整的基本信息！", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(verification, "licenseFragment"));

        fillBaseInfo(verification);
        assertFalse(shown(verification, "baseInfoFragment"));
        submitLicence(verification);

        // A submitted application sets the user's review to "0".
        assertEquals("0", user.review);
        Store.Certification certification = user.certification;
        assertNotNull(certification);
        assertEquals("李明", certification.name);
        assertEquals("主治医师", certification.job);
        assertEquals("13900001111", certification.phone);
        assertEquals("从事影像诊断十年", certification.profile);
    }

    @Test
    public void aRecreatedScreenShowsOneSetOfFragmentsAndASubmitMayEndInTheBackground() {
        ActivityController<StatusVerificationActivity> controller = Robolectric.buildActivity(StatusVerificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StatusVerificationActivity.class)
                        .putExtra("uid", user.uid).putExtra("state", "未认证")).setup();
        // Recreating restores the fragment manager's fragments; counting three non-null fragments
        // shows the screen did not add a second set.
        controller.recreate();
        StatusVerificationActivity verification = controller.get();
        assertEquals(3, verification.getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());

        fillBaseInfo(verification);
        assertEquals(1, pick(verification, R.id.iv_verification_license, 3));
        click(verification, R.id.btn_license_submit);
        // The screen is paused, saved and stopped with the submit in flight; the server must still
        // receive it, and settle then runs the leftover callbacks against the stopped screen.
        controller.pause().saveInstanceState(new Bundle()).stop();
        waitFor(() -> "0".equals(user.review));
        settle();
    }

    @Test
    public void aSubmitWhoseScreenIsLeftBeforeTheReplyEndsQuietly() throws InterruptedException {
        ActivityController<StatusVerificationActivity> controller = Robolectric.buildActivity(StatusVerificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StatusVerificationActivity.class)
                        .putExtra("uid", user.uid).putExtra("state", "未认证")).setup();
        StatusVerificationActivity verification = controller.get();
        fillBaseInfo(verification);
        assertEquals(1, pick(verification, R.id.iv_verification_license, 3));
        click(verification, R.id.btn_license_submit);
        // the server has the form; its reply waits on the main looper, which runs only after the user has left
        for (int i = 0; i < 500 && !"0".equals(user.review); i++) {
            Thread.sleep(20);
        }
        assertEquals("0", user.review);
        // Cancelling the progress dialog and destroying the screen mimics the user leaving; settle
        // then runs the queued reply, which must end without error.
        ShadowDialog.getLatestDialog().cancel();
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void aRefusedUserSeesTheFailPageAndAppliesAgain() {
        // The store already marks this user as refused before the screen opens on the fail page.
        user.review = "1";
        StatusVerificationActivity verification = open("审核未通过");
        assertTrue(shown(verification, "failFragment"));
        click(verification, R.id.btn_verification_fail_submit);
        waitFor(() -> shown(verification, "baseInfoFragment"));
        assertFalse(shown(verification, "failFragment"));

        fillBaseInfo(verification);
        submitLicence(verification);
        assertEquals("0", user.review);
        // The second application's details replace the certification record.
        assertEquals("市第一医院", user.certification.hospital);
    }
}
