/*
 * Drives the vote-posting screen in Robolectric against an in-process store. Each test starts
 * logged in with a title, content and three options already typed, then picks spinner entries,
 * presses publish and checks the toast, whether the screen finishes and what the store recorded.
 * Spinner choices go through choose so their listeners have run before the next click. Posts are
 * looked up by the user created in setup, so posts from other users in the shared store never
 * count.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class PostingVoteActivityTest extends AppTest {

    private Store.User user;
    private PostingVoteActivity posting;

    @Before
    public void loggedInOnTheVoteEditor() {
        user = store.addUser(newPhone());
        logIn(user);
        posting = Robolectric.setupActivity(PostingVoteActivity.class);
        // Only three options are filled, so the fourth option row is expected to stay hidden, and
        // the third field is later retyped to force a duplicate.
        type(posting, R.id.et_posting_vote_title, "术后镇痛首选");
        type(posting, R.id.et_posting_vote_content, "大家常用哪种方案？");
        type(posting, R.id.et_posting_vote_option1, "口服");
        type(posting, R.id.et_posting_vote_option2, "静脉");
        type(posting, R.id.et_posting_vote_option3, "神经阻滞");
    }

    /**
     * setSelection reports the change through the main looper; idling it runs the selection
     * callback now, otherwise publish could still see the old choice.
     */
    private void choose(int spinner, int position) {
        ((Spinner) posting.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Store.Post> postsByUser() {
        // Matching uses reference equality, so only the exact Store.User object added in setup
        // qualifies.
        return store.posts().stream().filter(post -> post.user == user).toList();
    }

    @Test
    public void publishesASingleChoiceVoteWithThreeOptions() {
        assertEquals(View.GONE, posting.findViewById(R.id.ll_posting_vote_option4).getVisibility());
        // The spinners' initial selection is refused as no category (last test), so position 1 is
        // chosen for both type and validity.
        choose(R.id.sp_posting_vote_type, 1);
        choose(R.id.sp_posting_vote_validity, 1);
        click(posting, R.id.btn_posting_vote_publish);
        waitForToast("发帖成功");
        assertTrue(posting.isFinishing());
        assertEquals(1, broadcasts("jalnonia.action.POST_SUCCESS"));
        Store.Post post = postsByUser().get(0);
        assertEquals("4", post.postags);
        assertEquals("350", post.catId);
        assertEquals("1", post.poll.type);
        assertEquals(Arrays.asList("口服", "静脉", "神经阻滞"), post.poll.options);
        // a week from now
        long days = (post.poll.closesAt - System.currentTimeMillis() + 60000) / 86400000L;
        assertEquals(7, days);
        assertFalse(store.plainActions.contains("forum.php?Vote"));
    }

    @Test
    public void aFailedPublishSendsNoDeletedPicturesNextTime() throws IOException {
        fillGallery();
        choose(R.id.sp_posting_vote_type, 1);
        choose(R.id.sp_posting_vote_validity, 1);
        click(posting, R.id.iv_posting_vote_picture);
        assertEquals(1, pick(posting, R.id.rl_posting_vote_addimg, 2));
        // A non-JSON page from the store makes the publish request fail; clearing it at 82 lets
        // the retry succeed.
        store.downPage = "<html>502 Bad Gateway</html>";
        click(posting, R.id.btn_posting_vote_publish);
        waitForToast("发生错误，发帖失败");
        store.downPage = null;
        click(posting, R.id.iv_posting_vote_delete1);
        click(posting, R.id.btn_posting_vote_publish);
        waitForToast("发帖成功");
        assertTrue(postsByUser().get(0).pictures.isEmpty());
    }

    @Test
    public void aMissingCategoryOrARepeatedOptionIsRefused() {
        click(posting, R.id.btn_posting_vote_publish);
        assertEquals("请选择相关交流区", ShadowToast.getTextOfLatestToast());
        // Position 5 passes the category check, so the duplicate-option check is what refuses the
        // second publish.
        choose(R.id.sp_posting_vote_type, 5);
        // The trailing space still counts as a repeat of "口服", so options are compared after
        // trimming.
        type(posting, R.id.et_posting_vote_option3, "口服 ");
        click(posting, R.id.btn_posting_vote_publish);
        assertEquals("选项不能重复！", ShadowToast.getTextOfLatestToast());
        assertFalse(posting.isFinishing());
        assertTrue(postsByUser().isEmpty());
    }
}
