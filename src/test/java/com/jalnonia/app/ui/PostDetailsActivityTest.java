/*
 * Tests the post details screen and the image viewer against a store post with two pictures, a
 * voice clip and twelve replies from a second user. open starts the screen with the post id and
 * waits until the header title arrives; reply reads a reply's text at a list position. The tests
 * check the header, the first page of replies and loading the rest on a pull-up, and the viewer's
 * start position. They also check that a like counts once per user, follow and unfollow, and a
 * post with no replies. The rest cover share being refused after a non-JSON reply, the share
 * chooser and the login prompt for a logged-out like.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.PostDetailEntity;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class PostDetailsActivityTest extends AppTest {

    private Store.User reader;
    private Store.Post post;

    @Before
    public void aPostWithPicturesVoiceAndTwelveReplies() {
        Store.User author = store.addUser(newPhone());
        reader = store.addUser(newPhone());
        String voice = android.util.Base64.encodeToString(new byte[32000], android.util.Base64.DEFAULT);
        post = store.addPost(author, "膝关节术后", "术后第三天，膝盖还是肿。", "350", "2",
                picture(320, 240, 0xFF2E7D32) + "," + picture(240, 320, 0xFFC62828), voice);
        // Replies are added 1 to 12 in order and listed newest first, so position 1 holds reply 12
        // and the last page ends with reply 2 then reply 1.
        for (int i = 1; i <= 12; i++) {
            store.addReply(post, reader, "回复" + i, "", "");
        }
    }

    private PostDetailsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailsActivity.class)
                .putExtra("forum_id", post.id);
        PostDetailsActivity details = Robolectric.buildActivity(PostDetailsActivity.class, intent).setup().get();
        waitFor(() -> "膝关节术后".equals(text(details, R.id.tv_post_details_header_title)));
        return details;
    }

    private static String reply(ListView list, int position) {
        return ((PostDetailEntity.ReplyBean) list.getItemAtPosition(position)).getForum_reply();
    }

    @Test
    public void opensWithItsTextPicturesAndRepliesAndLoadsTheRest() {
        PostDetailsActivity details = open();
        assertEquals("术后第三天，膝盖还是肿。", text(details, R.id.tv_post_details_header_content));
        assertEquals(post.user.uname, text(details, R.id.tv_post_details_header_user));
        assertEquals("2\"", text(details, R.id.tv_post_details_header_voice_time));
        // Opening counts one hit, and it is still 1 at the end, so loading more replies adds no
        // further hit.
        assertEquals(1, post.hits);
        ListView list = details.findViewById(R.id.lv_post_details_comment);
        // Header, first ten replies and footer: 1 + 10 + 1 = 12 rows; after loading the rest it is
        // 1 + 12 + 1 = 14.
        assertEquals(1 + 10 + 1, list.getCount());
        assertEquals("回复12", reply(list, 1));
        assertEquals("上拉加载更多评论", text(details, R.id.tv_post_details_footer));

        Gallery gallery = details.findViewById(R.id.gallery_post_details_header);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(2, gallery.getAdapter().getCount());
        // Gallery item 1 is passed on as "position" 1, and the viewer's pager must open on that
        // page.
        gallery.performItemClick(null, 1, 1);
        Intent viewer = shadowOf(details).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class, viewer).setup().get();
        assertEquals(1, ((ViewPager) show.findViewById(R.id.vp_show_image)).getCurrentItem());

        // The list is scrolled to its footer before the upward drag, and the wait confirms the
        // footer is on screen first.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        drag(details.findViewById(R.id.pullToRefreshLayout_post_details), -800);
        waitFor(() -> list.getCount() == 1 + 12 + 1);
        // Rows 11 and 12 are the last two replies, just before the footer at row 13.
        assertEquals(Arrays.asList("回复2", "回复1"), Arrays.asList(reply(list, 11), reply(list, 12)));
        assertEquals("暂无更多评论", text(details, R.id.tv_post_details_footer));
        assertEquals(1, post.hits);
    }

    @Test
    public void imageViewerOpensAtTheNearestPictureWhenThePositionIsPastTheEnd() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImageActivity.class)
                .putStringArrayListExtra("imageUrls", new ArrayList<>(Arrays.asList(
                        "http://www.medforum.example/app/" + post.pictures.get(0))))
                .putExtra("position", 2);
        ShowImageActivity show = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        assertEquals(0, ((ViewPager) show.findViewById(R.id.vp_show_image)).getCurrentItem());
    }

    @Test
    public void likeCountsOnce() {
        logIn(reader);
        PostDetailsActivity details = open();
        assertEquals("0", text(details, R.id.tv_post_details_header_dianzan));
        click(details, R.id.iv_post_details_header_dianzan);
        waitFor(() -> "1".equals(text(details, R.id.tv_post_details_header_dianzan)));
        assertTrue(post.likes.contains(reader.uid));
        // A second tap only shows the already-liked toast; reopening still shows 1 and refuses
        // again, so the like is known from the store and not just from the open screen.
        click(details, R.id.iv_post_details_header_dianzan);
        assertEquals("您已经赞过啦~~~", ShadowToast.getTextOfLatestToast());

        PostDetailsActivity again = open();
        assertEquals("1", text(again, R.id.tv_post_details_header_dianzan));
        click(again, R.id.iv_post_details_header_dianzan);
        assertEquals("您已经赞过啦~~~", ShadowToast.getTextOfLatestToast());
        assertEquals(1, post.likes.size());
    }

    @Test
    public void followThenUnfollow() {
        logIn(reader);
        PostDetailsActivity details = open();
        click(details, R.id.iv_post_details_guanzhu);
        waitForToast("关注成功");
        assertTrue(post.followers.contains(reader.uid));
        click(details, R.id.iv_post_details_guanzhu);
        waitForToast("取消关注成功");
        assertTrue(post.followers.isEmpty());
    }

    @Test
    public void aPostWithoutRepliesLoadsTheFirstOneThatComes() {
        // Replaces the fixture with a new post by the same author and no replies.
        post = store.addPost(post.user, "膝关节术后", "还没有回复", "350", "1", "", "");
        PostDetailsActivity details = open();
        ListView list = details.findViewById(R.id.lv_post_details_comment);
        assertEquals("暂无评论", text(details, R.id.tv_post_details_footer));
        store.addReply(post, reader, "第一条回复", "", "");
        // The reply is added after the screen opened, so it can only appear through the pull-up
        // load: 1 + 1 + 1 rows.
        drag(details.findViewById(R.id.pullToRefreshLayout_post_details), -800);
        waitFor(() -> list.getCount() == 1 + 1 + 1);
        assertEquals("第一条回复", reply(list, 1));
    }

    @Test
    public void aReplyWithoutJsonIsToldAndAPostNotLoadedIsNotShared() {
        store.downPage = "<html>502 Bad Gateway</html>";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailsActivity.class)
                .putExtra("forum_id", post.id);
        // The screen is built directly because open() would wait for a title that never arrives
        // when the store answers with HTML.
        PostDetailsActivity details = Robolectric.buildActivity(PostDetailsActivity.class, intent).setup().get();
        waitForToast("没有数据！");
        ShadowToast.reset();
        // Share is refused with the same no-data toast while no post has been loaded.
        click(details, R.id.iv_post_details_share);
        assertEquals("没有数据！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareThroughThePlatformChooserReportsSuccess() {
        PostDetailsActivity details = open();
        click(details, R.id.iv_post_details_share);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists eight entries; choosing item 1 shows the success toast at once.
        assertEquals(8, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likingWhileLoggedOutAsksToLogIn() {
        PostDetailsActivity details = open();
        click(details, R.id.iv_post_details_header_dianzan);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("立即登录？", shadowOf(dialog).getMessage().toString());
        // Confirming the login prompt starts the login screen, and no like is recorded.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(post.likes.isEmpty());
    }
}
