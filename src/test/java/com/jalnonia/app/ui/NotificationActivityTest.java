/*
 * Drives the notification screen through Robolectric against the test store. The first test checks
 * that the list shows the site notices and that tapping an entry starts a view intent for its
 * link. It also checks that an entry without a link starts nothing, and that a toast appears when
 * no activity can handle the link. The second test makes the store answer with an HTML error page
 * and expects the load-failure toast both on opening and after a pull-to-refresh.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NotificationActivityTest extends AppTest {

    @Test
    public void listsTheSiteNotificationsAndOpensALinkInTheBrowser() {
        NotificationActivity notices = Robolectric.setupActivity(NotificationActivity.class);
        ListView list = notices.findViewById(R.id.lv_notification);
        waitFor(() -> list.getCount() == 3);
        assertEquals("影像科交流区开放",
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_notification_item_title)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent browser = shadowOf(notices).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.medapp.example/app/notice.php?id=1"), browser.getData());
        // the last one has no link
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertNull(shadowOf(notices).getNextStartedActivity());

        // no browser on the phone
        shadowOf(notices.getApplication()).checkActivities(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("无法打开该链接！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyWithoutJsonIsToldOnOpenAndOnRefresh() {
        store.downPage = "<html>502 Bad Gateway</html>";
        NotificationActivity notices = Robolectric.setupActivity(NotificationActivity.class);
        waitForToast("加载数据失败！");
        // The loading dialog has to be dismissed even though the reply could not be parsed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clearing the first toast means the next wait can only match a toast shown after the
        // refresh.
        ShadowToast.reset();
        drag(notices.findViewById(R.id.pullToRefreshLayout_notification), 800);
        waitForToast("加载数据失败！");
        waitFor(() -> "刷新失败".equals(text(notices, R.id.tv_refresh_state)));
    }
}
