/*
 * HomeSearchActivity searches one keyword across illness items and doctor records, showing both
 * kinds as HomeSearchEntity rows in one list. Each row starts a screen for its kind:
 * ShowIllnessItemActivity with "id", or ShowSecretaryDetailsActivity with "info_id" and "title".
 * The search button is enabled only for text that is not blank. The keyboard's search action
 * searches too, no match shows an alert dialog, and a reply that is not JSON shows a toast.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.HomeSearchEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeSearchActivityTest extends AppTest {

    private static String title(ListView list, int position) {
        return ((HomeSearchEntity) list.getItemAtPosition(position)).getTitle();
    }

    @Test
    public void aKeywordFindsIllnessItemsAndDoctorRecordsAndEachOpensItsScreen() {
        HomeSearchActivity search = Robolectric.setupActivity(HomeSearchActivity.class);
        type(search, R.id.et_home_search, "突出");
        click(search, R.id.btn_home_search);
        ListView list = search.findViewById(R.id.lv_home_search);
        // The keyword is expected to match exactly two entries in the store's data: an illness
        // item at row 0 and a doctor record at row 1.
        waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
        assertEquals("颈椎间盘突出", title(list, 0));
        assertEquals("腰椎间盘突出症", title(list, 1));

        list.performItemClick(null, 0, 0);
        Intent illness = shadowOf(search).getNextStartedActivity();
        assertEquals(ShowIllnessItemActivity.class.getName(), illness.getComponent().getClassName());
        // "2" and "1" are the ids those two entries carry in the store's data.
        assertEquals("2", illness.getStringExtra("id"));
        list.performItemClick(null, 1, 1);
        Intent record = shadowOf(search).getNextStartedActivity();
        assertEquals(ShowSecretaryDetailsActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("1", record.getStringExtra("info_id"));
        assertEquals("腰椎间盘突出症", record.getStringExtra("title"));
    }

    @Test
    public void anEmptyBoxKeepsTheButtonOffAndNoMatchSaysSo() {
        HomeSearchActivity search = Robolectric.setupActivity(HomeSearchActivity.class);
        assertFalse(search.findViewById(R.id.btn_home_search).isEnabled());
        // Text made only of spaces counts as blank and keeps the button disabled.
        type(search, R.id.et_home_search, "   ");
        assertFalse(search.findViewById(R.id.btn_home_search).isEnabled());
        EditText box = search.findViewById(R.id.et_home_search);
        box.setText("没有这种病");
        assertTrue(search.findViewById(R.id.btn_home_search).isEnabled());
        // The editor action with IME_ACTION_SEARCH acts like the keyboard's search key, so
        // searching works without the button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No match is expected to show an alert with the no-content message and a title.
        waitFor(() -> "暂无相关内容".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals("抱歉", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        store.downPage = "<html>502 Bad Gateway</html>";
        // The same box searches again, this time getting the HTML page, so the failure toast is
        // expected instead of a dialog.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForToast("加载数据失败！");
    }
}
