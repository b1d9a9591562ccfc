/*
 * Tests the screen listing a user's own posts, opened with a uid extra the same way the personal
 * center opens it. Rows come five at a time, newest first, with a hint toast about deleting; a
 * long press asks for confirmation and deletes the post from the store; pulling up at the end
 * loads the next page. The main test checks that loading more after a deletion skips none of the
 * remaining posts. A user with no posts gets a dialog, and a reply that is not JSON a toast.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.MyPostEntity;
import com.jalnonia.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class MyPostActivityTest extends AppTest {

    /** My posts as the personal center opens them. */
    private static MyPostActivity open(Store.User user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPostActivity.class).putExtra("uid", user.uid);
        return Robolectric.buildActivity(MyPostActivity.class, intent).setup().get();
    }

    private static String id(ListView list, int position) {
        // Rows are MyPostEntity.AttlistBean items, whose forum id matches Store.Post.id.
        return ((MyPostEntity.AttlistBean) list.getItemAtPosition(position)).getForum_id();
    }

    @Test
    public void aReplyWithoutJsonIsTold() {
        store.downPage = "<html>502 Bad Gateway</html>";
        open(store.addUser(newPhone()));
        waitForToast("加载数据失败！");
    }

    @Test
    public void listsMyPostsDeletesOneAndLoadsMoreWithoutSkipping() {
        Store.User user = store.addUser(newPhone());
        // Another user's post, which must not be listed.
        store.addPost(store.addUser(newPhone()), "别人的帖子", "内容", "350", "1", "", "");
        for (int i = 1; i <= 6; i++) {
            store.addPost(user, "我的帖子" + i, "内容" + i, "348", "2", "", "");
        }
        Store.Post vote = store.addVotePost(user, "我的投票", "选哪个", "348", "", "", "1", Arrays.asList("甲", "乙"), 1);
        // mine keeps the store's newest-first order: the vote at 0, then posts 6 down to 1 at 1 to
        // 6.
        List<Store.Post> mine = store.posts().stream().filter(post -> post.user == user).toList();

        MyPostActivity myPosts = open(user);
        ListView list = myPosts.findViewById(R.id.lv_my_post);
        // The first page is five rows: the vote and posts 6, 5, 4 and 3.
        waitFor(() -> list.getCount() == 5);
        assertEquals("长按可以删除帖子哦~~~", ShadowToast.getTextOfLatestToast());
        assertEquals(vote.id, id(list, 0));
        assertEquals("【投票贴】", ((TextView) list.getChildAt(0).findViewById(R.id.tv_posting_list_item_type)).getText().toString());
        assertEquals("【讨论帖】", ((TextView) list.getChildAt(1).findViewById(R.id.tv_posting_list_item_type)).getText().toString());

        // The listener is called directly with position 1, which is post 6, that is mine.get(1).
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        assertEquals("确认删除该帖子吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that the work started by the dialog button can run.
        shadowOf(Looper.getMainLooper()).idle();
        waitForToast("删除成功！");
        assertEquals(4, list.getCount());
        assertNull(store.post(mine.get(1).id));

        // After the deletion four rows remain (the vote and posts 5, 4, 3). A next page taken from
        // offset 4 returns posts 2 and 1; one taken from offset 5 would return only post 1, which
        // would skip post 2.
        list.setSelection(3);
        waitFor(() -> list.getLastVisiblePosition() == 3);
        drag(myPosts.findViewById(R.id.pullToRefreshLayout_my_post), -800);
        waitFor(() -> list.getCount() == 6);
        for (int i = 1; i < 6; i++) {
            // Position i must hold mine.get(i + 1), because the deleted post at index 1 no longer
            // takes up a row.
            assertEquals(mine.get(i + 1).id, id(list, i));
        }
    }

    @Test
    public void aUserWithNoPostsIsTold() {
        // With no posts, a dialog is shown instead of an empty list.
        open(store.addUser(newPhone()));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("您还没有发表任何帖子", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
