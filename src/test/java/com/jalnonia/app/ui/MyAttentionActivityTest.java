/*
 * Tests the followed-posts screen, opened with a uid extra. Only posts whose followers include
 * that uid are listed, and each row opens the details screen that fits its post type. A reply that
 * is not JSON gives a toast and leaves no dialog showing.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class MyAttentionActivityTest extends AppTest {

    @Test
    public void listsTheFollowedPostsAndOpensEachInItsOwnScreen() {
        Store.User author = store.addUser(newPhone());
        Store.User user = store.addUser(newPhone());
        Store.Post post = store.addPost(author, "关注的帖子", "内容", "347", "1", "", "");
        store.addPost(author, "没关注的帖子", "内容", "347", "1", "", "");
        Store.Post vote = store.addVotePost(author, "关注的投票", "内容", "347", "", "", "1", Arrays.asList("是", "否"), 7);
        // Followers are added after the posts exist; the second ordinary post is left unfollowed,
        // so it must not be listed.
        post.followers.add(user.uid);
        vote.followers.add(user.uid);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAttentionActivity.class).putExtra("uid", user.uid);
        MyAttentionActivity follows = Robolectric.buildActivity(MyAttentionActivity.class, intent).setup().get();
        ListView list = follows.findViewById(R.id.lv_my_attention);
        waitFor(() -> list.getCount() == 2);

        // The vote was added last and heads the list, so position 0 opens the vote details and
        // position 1 the post details.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(follows).getNextStartedActivity();
        assertEquals(VoteDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(vote.id, started.getStringExtra("forum_id"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        started = shadowOf(follows).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(post.id, started.getStringExtra("forum_id"));
    }

    @Test
    public void aReplyWithoutJsonIsTold() {
        store.downPage = "<html>502 Bad Gateway</html>";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyAttentionActivity.class).putExtra("uid", "1");
        Robolectric.buildActivity(MyAttentionActivity.class, intent).setup();
        waitForToast("加载数据失败！");
        // The most recent dialog the screen opened must no longer be showing after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
