/*
 * Opens the service terms screen, checks its text and that the back button finishes it.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertTrue;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServicePrivacyActivityTest extends AppTest {

    @Test
    public void showsTheTermsTextAndGoesBack() {
        ServicePrivacyActivity privacy = Robolectric.setupActivity(ServicePrivacyActivity.class);
        // The text only has to contain the heading, so other changes to the terms text leave this
        // check passing.
        assertTrue(text(privacy, R.id.tv_service_privacy).contains("服务协议与隐私权政策"));
        click(privacy, R.id.ib_service_back);
        assertTrue(privacy.isFinishing());
    }
}
