package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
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
    }
}
