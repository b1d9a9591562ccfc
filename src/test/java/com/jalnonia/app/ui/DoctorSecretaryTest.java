/*
 * Covers the doctor secretary tab and two screens reached from it. A department tap starts
 * DoctorSecretaryDepartmentActivity, which lists records; a record tap starts
 * ShowSecretaryDetailsActivity, a five-page ViewPager with one indicator per page. openDepartment
 * builds the fragment in a plain FragmentActivity and waits for the list. assertOnPage steps the
 * pager's scroll by hand until the wanted page has settled, then checks the indicators, and
 * swipeLeft feeds in a synthetic finger swipe. The tests cover refresh and no-more in a list,
 * paging by tap and by swipe, sharing, and failure toasts.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.DepartmentIllnessTpyeEntity;
import com.jalnonia.app.fragment.DoctorSecretaryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The doctor secretary tab (hosted in a plain FragmentActivity until the main screen is joined) and its screens. */
public class DoctorSecretaryTest extends AppTest {

    /**
     * In page order: the indicator at index i is expected to be visible on page i and gone on
     * every other page.
     */
    private static final int[] INDICATORS = {R.id.ib_ruyuanjiluxia, R.id.ib_chuyuanjiluxia, R.id.ib_bingchengjiluxia,
            R.id.ib_shoushujiluxia, R.id.ib_zhiqingtongyishuxia};

    /** Taps a department on the tab and opens the list screen it starts. */
    private static DoctorSecretaryDepartmentActivity openDepartment(int button) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        DoctorSecretaryFragment tab = new DoctorSecretaryFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // The tapped department starts the list screen, which is built from that intent.
        tab.getView().findViewById(button).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        DoctorSecretaryDepartmentActivity department =
                Robolectric.buildActivity(DoctorSecretaryDepartmentActivity.class, started).setup().get();
        ListView list = department.findViewById(R.id.lv_doctor_secretary_departments);
        // Records load in the background, so return only once at least one row is shown.
        waitFor(() -> list.getCount() > 0);
        return department;
    }

    private static String title(ListView list, int position) {
        return ((DepartmentIllnessTpyeEntity.ListBean) list.getItemAtPosition(position)).getTitle();
    }

    /** The text of the page that the pager lays out at its current item ("" before it is laid out). */
    private static String shownPage(ViewPager pager) {
        // Once laid out, the page for item n sits at left n × width. With a width of 480 and
        // current item 3, this is the child whose left is 1440; before layout no child matches and
        // "" is returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return ((TextView) page).getText().toString();
            }
        }
        return "";
    }

    private static void assertOnPage(ShowSecretaryDetailsActivity details, int page, String text) {
        ViewPager pager = details.findViewById(R.id.vp_show_secretary_details);
        // each step is a frame: the pager's scroll animation moves on as the screen would draw it
        waitFor(() -> {
            // computeScroll moves the pager's scroller one step, so waitFor's repeated checks play
            // the scroll animation frame by frame.
            pager.computeScroll();
            // The current item and the scroll offset must both match, so a page that is selected
            // but still scrolling does not pass.
            return pager.getCurrentItem() == page && pager.getScrollX() == page * pager.getWidth()
                    && shownPage(pager).startsWith(text);
        });
        for (int i = 0; i < INDICATORS.length; i++) {
            assertEquals(i == page ? View.VISIBLE : View.GONE, details.findViewById(INDICATORS[i]).getVisibility());
        }
    }

    /** A finger swiping the pager from right to left. */
    private static void swipeLeft(View pager) {
        // With a width of 1000: down at x 900, ten moves 80 px left and 10 ms apart down to x 100,
        // then up at x 100 at 110 ms. Travelling 80% of the width carries the pager to the next
        // page.
        long time = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE,
                    from - pager.getWidth() * 0.08f * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP,
                from - pager.getWidth() * 0.8f, y, 0));
    }

    @Test
    public void aDepartmentListsItsRecordsRefreshesAndHasNoMore() {
        DoctorSecretaryDepartmentActivity department = openDepartment(R.id.ib_xinnei);
        assertEquals("心内", text(department, R.id.tv_doctor_secretary_departments_title));
        ListView list = department.findViewById(R.id.lv_doctor_secretary_departments);
        // The record expected as the last row is read before the refresh.
        assertEquals("急性前壁心肌梗死", title(list, list.getCount() - 1));
        int count = list.getCount();

        // A new record with five page texts, four of them empty; after a pull-down refresh it is
        // expected at row 0, one row more than before.
        store.addDoctorRecord("288", "心房颤动射频消融", Arrays.asList("<p>心悸一年。</p>", "", "", "", ""));
        drag(department.findViewById(R.id.pullToRefreshLayout_post_departments), 800);
        waitFor(() -> list.getCount() == count + 1);
        assertEquals("心房颤动射频消融", title(list, 0));

        // Wait for the refresh header to return to its idle text, then pull up; no more records
        // remain, so the no-more toast is expected.
        waitFor(() -> "下拉刷新".equals(text(department, R.id.tv_refresh_state)));
        drag(department.findViewById(R.id.pullToRefreshLayout_post_departments), -800);
        waitForToast("没有更多数据！");
    }

    @Test
    public void aRecordShowsItsPagesByTapAndSwipeAndIsShared() {
        DoctorSecretaryDepartmentActivity department = openDepartment(R.id.ib_guke);
        ListView list = department.findViewById(R.id.lv_doctor_secretary_departments);
        int position = list.getCount() - 1;
        assertEquals("腰椎间盘突出症", title(list, position));
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(department).getNextStartedActivity();
        ShowSecretaryDetailsActivity details =
                Robolectric.buildActivity(ShowSecretaryDetailsActivity.class, started).setup().get();
        assertEquals("腰椎间盘突出症", text(details, R.id.tv_doctor_secretary_details_title));
        assertOnPage(details, 0, "主诉：腰痛伴左下肢放射痛两月。");

        // Tapping an indicator button jumps straight to its page, here page 3; the swipe then
        // moves on to page 4.
        click(details, R.id.ib_shoushujilu);
        assertOnPage(details, 3, "在全麻下行椎间孔镜下髓核摘除术");
        swipeLeft(details.findViewById(R.id.vp_show_secretary_details));
        assertOnPage(details, 4, "暂无内容~~~");
        click(details, R.id.ib_bingchengjilu);
        assertOnPage(details, 2, "入院后完善腰椎MR检查");

        click(details, R.id.ib_doctor_secretary_departments_share);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the first share choice is expected to toast success and leave the pager on the
        // page it showed.
        shadowOf(chooser).clickOnItem(0);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertOnPage(details, 2, "入院后完善腰椎MR检查");
        assertTrue(chooser.getListView().getCount() > 1);
        // The record content request is expected not to be listed in store.plainActions.
        assertFalse(store.plainActions.contains("info.php?DoctorContent"));
    }

    @Test
    public void aReplyWithoutJsonIsToldAndARecordNotLoadedIsNotShared() {
        DoctorSecretaryDepartmentActivity department = openDepartment(R.id.ib_guke);
        ListView list = department.findViewById(R.id.lv_doctor_secretary_departments);
        // The HTML page is set after the list has loaded, so the rows stay and only the refresh
        // fails.
        store.downPage = "<html>502 Bad Gateway</html>";
        drag(department.findViewById(R.id.pullToRefreshLayout_post_departments), 800);
        waitForToast("刷新失败！");
        waitFor(() -> "刷新失败".equals(text(department, R.id.tv_refresh_state)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        ShowSecretaryDetailsActivity details = Robolectric.buildActivity(ShowSecretaryDetailsActivity.class,
                shadowOf(department).getNextStartedActivity()).setup().get();
        // The details screen loads while the page is still set, so its load fails too.
        waitForToast("加载失败！");
        // Clearing toasts means the toast read after the share tap can only come from that tap.
        ShadowToast.reset();
        click(details, R.id.ib_doctor_secretary_departments_share);
        assertEquals("加载失败！", ShadowToast.getTextOfLatestToast());
    }
}
