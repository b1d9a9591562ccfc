/*
 * Tests the hot-posts screen, whose list shows posts in the order store.posts() returns them,
 * which puts the most recently added first. The screen loads a page of ten on opening, five more
 * when dragged up at the end of the list, and a fresh first page when pulled down. A reply that is
 * not JSON gives a toast and keeps the rows already shown. One test checks that a row reused for
 * another post does not keep a thumbnail started for the post it showed before.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.MedicineCommunityEntity;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class HotPostsActivityTest extends AppTest {

    private static String id(ListView list, int position) {
        // Rows are MedicineCommunityEntity.ListBean items, whose forum id matches Store.Post.id.
        return ((MedicineCommunityEntity.ListBean) list.getItemAtPosition(position)).getForum_id();
    }

    private static void layOut(View row, ListView list) {
        // The row is built outside the list, so it is measured at exactly the list's width with an
        // unspecified height and laid out at the origin, which gives it the size a row in the list
        // would have.
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
    }

    @Test
    public void aRecycledRowShowsNoThumbnailOfThePostItShowedBefore() {
        Store.User author = store.addUser(newPhone());
        // A 300 by 200 picture in the given colour; being wider than tall tells it apart from the
        // square loading placeholder. The three-image post lists the same picture three times,
        // joined by commas.
        String red = picture(300, 200, 0xFFC62828);
        store.addPost(author, "三张图", "内容", "350", "1", red + "," + red + "," + red, "");
        // With eight imageless posts between them, the ten newest are the one-image post at
        // position 0, the eight imageless posts at 1 to 8, and the three-image post at 9.
        for (int i = 1; i <= 8; i++) {
            store.addPost(author, "无图" + i, "内容", "350", "1", "", "");
        }
        store.addPost(author, "一张图", "内容", "350", "1", picture(300, 200, 0xFF1565C0), "");
        HotPostsActivity hot = Robolectric.setupActivity(HotPostsActivity.class);
        ListView list = hot.findViewById(R.id.lv_hot_posts);
        waitFor(() -> list.getCount() == 10);
        // below the screen, a row starts loading the three thumbnails, then is reused for the
        // one-picture post at once
        View row = list.getAdapter().getView(9, null, list);
        // Layout happens after each binding so that both the first and the second binding see a
        // sized row.
        layOut(row, list);
        list.getAdapter().getView(0, row, list);
        layOut(row, list);
        ImageView first = row.findViewById(R.id.iv_posting_item_image1);
        // The first slot must end up with the landscape thumbnail of the one-image post.
        waitFor(() -> first.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth()
                > ((BitmapDrawable) first.getDrawable()).getBitmap().getHeight());
        // Checked only after settle(), so a thumbnail still arriving for the three-image binding
        // would show up in slots 2 and 3 and fail the check.
        settle();
        for (int slot : new int[]{R.id.iv_posting_item_image2, R.id.iv_posting_item_image3}) {
            Drawable shown = ((ImageView) row.findViewById(slot)).getDrawable();
            // An empty slot, or a BitmapDrawable holding no bitmap, both count as showing nothing.
            assertTrue(shown == null || shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == null);
        }
    }

    @Test
    public void showsTheNewestPostsAndLoadsFiveMoreAtTheEnd() {
        Store.User author = store.addUser(newPhone());
        // Only the sixteenth and newest post gets a picture, so it is the one at the top of the
        // first page.
        for (int i = 1; i <= 16; i++) {
            store.addPost(author, "热帖" + i, "内容" + i, "350", "1", i == 16 ? picture(300, 200, 0xFF3366CC) : "", "");
        }
        List<Store.Post> newest = store.posts();
        HotPostsActivity hot = Robolectric.setupActivity(HotPostsActivity.class);
        ListView list = hot.findViewById(R.id.lv_hot_posts);
        // Sixteen posts exist, but the first page holds ten: positions 0 to 9 are the ten newest.
        waitFor(() -> list.getCount() == 10);
        for (int i = 0; i < 10; i++) {
            assertEquals(newest.get(i).id, id(list, i));
        }
        // Nothing has scrolled yet, so child 0 is the row for position 0.
        TextView title = list.getChildAt(0).findViewById(R.id.tv_posting_list_item_title);
        assertEquals("热帖16", title.getText().toString());
        assertEquals("【分享帖】", ((TextView) list.getChildAt(0).findViewById(R.id.tv_posting_list_item_type)).getText().toString());
        // its picture's thumbnail from the stand-in: landscape, where the loading placeholder is square
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.iv_posting_item_image1);
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth()
                > ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());

        // away from the end, dragging up scrolls the list and loads nothing
        drag(hot.findViewById(R.id.pullToRefreshLayout_hot_posts), -200);
        assertEquals("上拉加载更多", text(hot, R.id.tv_loadmore_state));

        // With the last row in view, pulling up loads the next five: positions 10 to 14, making 15
        // of the 16 posts.
        list.setSelection(9);
        waitFor(() -> list.getLastVisiblePosition() == 9);
        drag(hot.findViewById(R.id.pullToRefreshLayout_hot_posts), -800);
        waitFor(() -> list.getCount() == 15);
        for (int i = 10; i < 15; i++) {
            assertEquals(newest.get(i).id, id(list, i));
        }

        // a reply without JSON is told, and the posts already shown stay
        store.downPage = "<html>502 Bad Gateway</html>";
        // The footer is allowed to return to its idle text before the list is pulled up again.
        waitFor(() -> "上拉加载更多".equals(text(hot, R.id.tv_loadmore_state)));
        list.setSelection(14);
        waitFor(() -> list.getLastVisiblePosition() == 14);
        drag(hot.findViewById(R.id.pullToRefreshLayout_hot_posts), -800);
        waitForToast("加载失败！");
        // The failed page adds nothing and removes nothing.
        assertEquals(15, list.getCount());
    }

    @Test
    public void pullingDownShowsPostsMadeSinceOpening() {
        Store.User author = store.addUser(newPhone());
        store.addPost(author, "旧帖", "内容", "348", "2", "", "");
        HotPostsActivity hot = Robolectric.setupActivity(HotPostsActivity.class);
        ListView list = hot.findViewById(R.id.lv_hot_posts);
        waitFor(() -> list.getCount() > 0);
        // Added after the screen has loaded, so only the pull-down can show it.
        Store.Post fresh = store.addPost(author, "新帖", "内容", "347", "2", "", "");
        PullToRefreshLayout layout = hot.findViewById(R.id.pullToRefreshLayout_hot_posts);
        drag(layout, 800);
        // The header shows its refreshing text as soon as the drag is released.
        assertEquals("正在刷新...", text(hot, R.id.tv_refresh_state));
        waitFor(() -> fresh.id.equals(id(list, 0)));
        // the result shows, then the header hides again
        assertEquals("刷新成功", text(hot, R.id.tv_refresh_state));
        // The header is hidden again once the list is back at the top and the header shows its
        // idle text.
        waitFor(() -> list.getTop() == 0 && "下拉刷新".equals(text(hot, R.id.tv_refresh_state)));
    }
}
