/*
 * Drives MainActivity under Robolectric through tab switching, recreation, share links,
 * notification taps, the doctor's red point and the double back press. Every screen is built
 * through start, which records its controller so the @After method can pause, stop and destroy it;
 * tests that tear one down early remove it from the list first so it is not destroyed twice.
 * Waiting relies on the base class's looper helpers.
 */
package com.jalnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.jalnonia.app.fragment.DoctorSecretaryFragment;
import com.jalnonia.app.fragment.HomeFragment;
import com.jalnonia.app.fragment.MedicineCommunityFragment;
import com.jalnonia.app.fragment.MedicineImageFragment;
import com.jalnonia.app.fragment.PersonalCenterFragment;
import com.jalnonia.app.ui.NotificationActivity;
import com.jalnonia.app.ui.PostDetailsActivity;
import com.jalnonia.app.ui.ShowIllnessItemActivity;
import com.jalnonia.app.ui.ShowSecretaryDetailsActivity;
import com.jalnonia.backend.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

public class MainActivityTest extends AppTest {

    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** As the launcher starts the app. */
    private MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The tabs listen for broadcasts and EventBus until the main screen is gone. */
    @After
    public void closeMainScreens() {
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Null entries from the fragment manager are skipped; a result holding one class means only
     * that tab is showing.
     */
    private static List<Class<?>> shownTabs(MainActivity main) {
        List<Class<?>> shown = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment != null && !fragment.isHidden()) {
                shown.add(fragment.getClass());
            }
        }
        return shown;
    }

    @Test
    public void startsOnTheHomeTabAndEachTabButtonShowsOnlyItsFragment() {
        MainActivity main = launch();
        assertEquals(List.of(HomeFragment.class), shownTabs(main));
        // buttons[i] must show tabs[i]; home comes last so the loop ends back on the start tab.
        int[] buttons = {R.id.rb_medicine_image, R.id.rb_doctor_secretary, R.id.rb_medicine_community,
                R.id.rb_personal_center, R.id.rb_main};
        Class<?>[] tabs = {MedicineImageFragment.class, DoctorSecretaryFragment.class, MedicineCommunityFragment.class,
                PersonalCenterFragment.class, HomeFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            // Fragment transactions commit asynchronously, so they are applied before the check.
            main.getSupportFragmentManager().executePendingTransactions();
            assertEquals(List.of(tabs[i]), shownTabs(main));
        }
    }

    @Test
    public void aRecreatedMainScreenShowsOneSetOfTabsAndLeavingBeforeTheRepliesIsSafe() {
        launch();
        started.get(0).recreate();
        MainActivity main = started.get(0).get();
        // Five fragments after recreate means the restored tabs were reused and no second set was
        // added.
        assertEquals(5, main.getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());
        assertEquals(List.of(HomeFragment.class), shownTabs(main));

        // Removed from the list so the @After method does not destroy it again; settle then lets
        // replies that arrive after destroy be handled with no screen left.
        started.remove(0).pause().stop().destroy();
        settle();
    }

    @Test
    public void aShareLinkOpensItsScreen() {
        // Each row holds the query, the expected screen, the extra key and its expected value;
        // topic_id=7 must open PostDetailsActivity with forum_id "7".
        String[][] links = {{"topic_id=7", PostDetailsActivity.class.getName(), "forum_id", "7"},
                {"image_id=3", ShowIllnessItemActivity.class.getName(), "id", "3"},
                {"secre_id=2", ShowSecretaryDetailsActivity.class.getName(), "info_id", "2"}};
        for (String[] link : links) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.medapp.example/app/wx_is.php?" + link[0]));
            MainActivity main = start(view);
            // getNextStartedActivity takes the intent off the queue, so each pass sees only its
            // own screen's start.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(link[1], opened.getComponent().getClassName());
            assertEquals(link[3], opened.getStringExtra(link[2]));
        }
    }

    @Test
    public void aTappedNotificationOpensTheNotificationsDirectlyOrThroughTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's receivers.
        Intent tapped = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.ALERT", "新的回复");
        MainActivity main = launch();
        app.sendBroadcast(tapped);
        // The receiver runs on the main looper, so the looper is idled before the started activity
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), opened.getComponent().getClassName());

        started.remove(0).pause().stop().destroy();
        // With the main screen destroyed, the same tap must start MainActivity instead, which then
        // opens the notifications itself.
        assertFalse(MainActivity.isMainActivityRunning);
        app.sendBroadcast(tapped);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent viaMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), viaMain.getComponent().getClassName());
        MainActivity again = start(viaMain);
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVerifiedDoctorSeesTheRedPointOnceUntilOpeningThePersonalTab() {
        Store.User doctor = store.addUser(newPhone());
        doctor.review = "2";
        logIn(doctor);
        MainActivity main = launch();
        View redPoint = main.findViewById(R.id.iv_main_red_point);
        // The red point depends on a backend reply, hence the wait.
        waitFor(() -> redPoint.getVisibility() == View.VISIBLE);
        click(main, R.id.rb_personal_center);
        assertEquals(View.GONE, redPoint.getVisibility());

        MainActivity next = launch();
        // The wait needs two broadcasts, so one from the first screen alone cannot satisfy it
        // before the point is checked.
        waitFor(() -> broadcasts("jalnonia.action.HOME_GET_DATA_SUCCESS") >= 2);
        assertEquals(View.GONE, next.findViewById(R.id.iv_main_red_point).getVisibility());
    }

    @Test
    public void backOnceWarnsAndTwiceExits() {
        MainActivity main = launch();
        // The first back press only warns; the second finishes the screen without starting any
        // other.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
