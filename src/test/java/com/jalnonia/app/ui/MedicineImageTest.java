/*
 * Tests the medicine-image tab and the screens it leads to. openPart() hosts MedicineImageFragment
 * in a bare FragmentActivity, taps a body-part button and builds ShowMedicineImageActivity from
 * the intent the host recorded; every test reaches the part screen this way. From there the tests
 * cover the bundled image list and the image viewer, the network gallery switched by the CT and DR
 * buttons, the illness tab's filter, refresh and item screen, and the toasts shown when the
 * store's reply is not JSON.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.IllnessTypeEntity;
import com.jalnonia.app.entity.MedicineImageEntity;
import com.jalnonia.app.fragment.MedicineImageFragment;
import com.jalnonia.app.view.MyGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The medicine image tab (hosted in a plain FragmentActivity until the main screen is joined) and its screens. */
public class MedicineImageTest extends AppTest {

    /** Taps a body part on the tab and opens the screen it starts. */
    private static ShowMedicineImageActivity openPart(int button) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        MedicineImageFragment tab = new MedicineImageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        tab.getView().findViewById(button).performClick();
        // The intent is only recorded, not launched, so the next line builds the target activity
        // from it and runs it through setup.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ShowMedicineImageActivity.class, started).setup().get();
    }

    private static Bitmap shown(ImageView view) {
        // Gives null for any drawable that is not a BitmapDrawable, including a null drawable,
        // since instanceof is false for null.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static String gallery(MyGallery gallery, int position) {
        // Gallery items are MedicineImageEntity objects, compared by their file name.
        return ((MedicineImageEntity) gallery.getAdapter().getItem(position)).getFileName();
    }

    private static String illness(ListView list, int position) {
        return ((IllnessTypeEntity.ListBean) list.getItemAtPosition(position)).getTitle();
    }

    @Test
    public void aBodyPartListsItsBundledImagesAndOpensOne() {
        ShowMedicineImageActivity neck = openPart(R.id.ib_neck);
        assertEquals("颈", text(neck, R.id.tv_show_medicine_image_title));
        ListView list = neck.findViewById(R.id.lv_show_medicine_images);
        // The list holds one more row than the 36 images, and the images start at position 1.
        assertEquals(36 + 1, list.getCount());
        // the first bundled image, neck's colour
        waitFor(() -> list.getChildCount() > 1 && shown(list.getChildAt(1).findViewById(R.id.iv_show_medicine_image_item)) != null
                && shown(list.getChildAt(1).findViewById(R.id.iv_show_medicine_image_item)).getWidth() == 1);
        assertEquals(Color.rgb(0xC8, 0x28, 0x2A),
                shown(list.getChildAt(1).findViewById(R.id.iv_show_medicine_image_item)).getPixel(0, 0) | 0xFF000000);

        // Because of the extra first row, position 3 is the third image.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent started = shadowOf(neck).getNextStartedActivity();
        assertEquals("d003.jpg", started.getStringExtra("file_name"));
        ShowImageActivity viewer = Robolectric.buildActivity(ShowImageActivity.class, started).setup().get();
        // The viewer loads the same one-pixel-wide file named in the intent.
        assertEquals(1, shown(viewer.findViewById(R.id.iv_show_image)).getWidth());
    }

    @Test
    public void theGalleryShowsEachKindOfNetworkImage() {
        ShowMedicineImageActivity neck = openPart(R.id.ib_neck);
        MyGallery gallery = neck.findViewById(R.id.gallery_show_medicine_image);
        // The gallery starts with the network images for the default image type, which the store
        // serves as two entries here.
        waitFor(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 2);
        assertTrue(gallery(gallery, 1).endsWith("/system/ajaxDone/uploads/medical/neck-mr-2.jpg"));
        gallery.performItemClick(null, 1, 1);
        Intent started = shadowOf(neck).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("position", -1));
        // The viewer gets the clicked position and the gallery's whole URL list, so it can page
        // between them.
        assertEquals(gallery(gallery, 1), started.getStringArrayListExtra("imageUrls").get(1));

        click(neck, R.id.rb_show_medicine_image_normal_CT);
        // Each radio button reloads the gallery for its type: one image for CT, none for DR.
        waitFor(() -> gallery.getAdapter().getCount() == 1 && gallery(gallery, 0).endsWith("neck-ct-1.jpg"));
        click(neck, R.id.rb_show_medicine_image_normal_DR);
        waitFor(() -> gallery.getAdapter().getCount() == 0);
        // the default picture instead of the black background
        assertTrue(gallery.getBackground() instanceof BitmapDrawable);
        // Clicking position 0 of the empty gallery must start nothing.
        gallery.performItemClick(null, 0, 0);
        assertNull(shadowOf(neck).getNextStartedActivity());
    }

    @Test
    public void aReplyWithoutJsonIsToldOnTheIllnessTab() {
        store.downPage = "<html>502 Bad Gateway</html>";
        ShowMedicineImageActivity neck = openPart(R.id.ib_neck);
        click(neck, R.id.rb_show_medicine_image_illness);
        // The first load of the illness tab fails, and then a pull-down refresh fails with its own
        // toast and header text.
        waitForToast("加载失败！");
        drag(neck.findViewById(R.id.pullToRefreshLayout_post_illness), 800);
        waitForToast("刷新失败！");
        waitFor(() -> "刷新失败".equals(text(neck, R.id.tv_refresh_state)));
    }

    @Test
    public void theIllnessTabFiltersSearchesRefreshesAndOpensAnItem() {
        ShowMedicineImageActivity neck = openPart(R.id.ib_neck);
        click(neck, R.id.rb_show_medicine_image_illness);
        ListView list = neck.findViewById(R.id.lv_show_illness_type);
        waitFor(() -> list.getAdapter() != null && list.getCount() >= 3);
        // The full count is kept to compare with after the refresh.
        int count = list.getCount();
        assertEquals("颈椎病", illness(list, 0));

        EditText search = neck.findViewById(R.id.et_search_medicine_image_illness);
        // Typing filters as the text changes: one title contains this text.
        search.setText("椎间");
        assertEquals(1, list.getCount());
        assertEquals("颈椎间盘突出", illness(list, 0));
        search.setText("颈椎 ");
        assertEquals(0, list.getCount());
        // The same text with a trailing space matches nothing while typed, but matches two items
        // once submitted through the search action.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, list.getCount());

        // The filter is cleared first so that the refreshed count is the full list, now one item
        // longer.
        search.setText("");
        store.addMedicalItem("315", "颈椎管狭窄", "<p>MR示椎管矢状径小于10mm。</p>");
        drag(neck.findViewById(R.id.pullToRefreshLayout_post_illness), 800);
        waitFor(() -> list.getCount() == count + 1);
        search.setText("狭窄");
        assertEquals(1, list.getCount());
        assertEquals("颈椎管狭窄", illness(list, 0));

        // Position 0 of the filtered list is the added item.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(neck).getNextStartedActivity();
        assertEquals(ShowIllnessItemActivity.class.getName(), started.getComponent().getClassName());
        ShowIllnessItemActivity item = Robolectric.buildActivity(ShowIllnessItemActivity.class, started).setup().get();
        assertEquals("颈椎管狭窄", text(item, R.id.tv_show_illness_item_title));
        // The content is loaded after the screen opens, and is checked for its text without the
        // paragraph markup.
        waitFor(() -> text(item, R.id.tv_show_illness_item_content).startsWith("MR示椎管矢状径小于10mm。"));
    }

    @Test
    public void anIllnessItemOpenedFromALinkShowsItsOwnTitle() {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ShowIllnessItemActivity.class)
                .putExtra("id", "6");
        ShowIllnessItemActivity item = Robolectric.buildActivity(ShowIllnessItemActivity.class, link).setup().get();
        waitFor(() -> "前交叉韧带断裂".equals(text(item, R.id.tv_show_illness_item_title)));
        assertEquals("暂无内容~~~", text(item, R.id.tv_show_illness_item_content));

        store.downPage = "<html>502 Bad Gateway</html>";
        // A second screen for the same link, this time with a reply that is not JSON, fails with a
        // toast.
        Robolectric.buildActivity(ShowIllnessItemActivity.class, link).setup();
        waitForToast("加载失败！");
    }
}
