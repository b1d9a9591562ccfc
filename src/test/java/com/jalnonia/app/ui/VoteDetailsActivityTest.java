/*
 * Drives the vote details screen against vote posts created in the store by a separate author.
 * votePost makes a post with the options MR and CT, valid for the given days, and open waits until
 * the post's title is shown, so content from the store has loaded. Tests vote as another user,
 * close a vote as its author, and like a post as a visitor, checking the screen's text, progress
 * bars and buttons and the store's poll and likes.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class VoteDetailsActivityTest extends AppTest {

    private Store.User author;

    @Before
    public void anAuthor() {
        author = store.addUser(newPhone());
    }

    private Store.Post votePost(int days) {
        // A validity of 0 days makes a vote that shows "自动" and that the author closes by hand; 1
        // day makes a timed vote.
        return store.addVotePost(author, "首选影像检查", "腰痛首诊做什么？", "348", "", "", "1",
                Arrays.asList("MR", "CT"), days);
    }

    private static VoteDetailsActivity open(Store.Post post) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoteDetailsActivity.class)
                .putExtra("forum_id", post.id);
        VoteDetailsActivity details = Robolectric.buildActivity(VoteDetailsActivity.class, intent).setup().get();
        waitFor(() -> text(details, R.id.tv_vote_details_title).equals(post.title));
        return details;
    }

    private static int progress(VoteDetailsActivity details, int id) {
        return ((ProgressBar) details.findViewById(id)).getProgress();
    }

    @Test
    public void aSecondUserVotesAndSeesTheRoundedResults() {
        Store.Post post = votePost(1);
        for (int i = 0; i < 14; i++) {
            // Each answer string flags one option: seven voters pick MR and seven pick CT.
            store.vote(post, store.addUser(newPhone()).uid, i < 7 ? "1,0" : "0,1");
        }
        Store.User voter = store.addUser(newPhone());
        logIn(voter);
        VoteDetailsActivity details = open(post);
        // A one-day vote opened a moment after creation has less than 24 hours left, which shows
        // as 23 whole hours.
        assertTrue(text(details, R.id.tv_vote_details_residue).startsWith("投票剩余时间：23 小时"));
        click(details, R.id.btn_vote_details_vote);
        // With no option checked, voting is refused.
        assertEquals("请选择投票选项", ShadowToast.getTextOfLatestToast());

        RadioButton first = details.findViewById(R.id.rb_vote_details_option1);
        assertEquals("MR", first.getText().toString());
        first.setChecked(true);
        click(details, R.id.btn_vote_details_vote);
        waitForToast("投票成功");
        waitFor(() -> details.findViewById(R.id.ll_vote_details_result1).getVisibility() == View.VISIBLE);
        // After voting, the options are hidden and the vote button becomes a disabled count of
        // voters.
        assertEquals(View.GONE, details.findViewById(R.id.rg_vote_details).getVisibility());
        assertEquals("投票人数：15 人", text(details, R.id.btn_vote_details_vote));
        assertFalse(details.findViewById(R.id.btn_vote_details_vote).isEnabled());
        // 8 of 15 and 7 of 15
        assertEquals(53, progress(details, R.id.pb_vote_details_1));
        // 8/15 is 53.3% and 7/15 is 46.7%, so 53 and 47 show the percentages are rounded to the
        // nearest integer; truncation would give 46.
        assertEquals(47, progress(details, R.id.pb_vote_details_2));
        // count(0) is the first option, MR, now with eight votes.
        assertEquals(8, post.poll.count(0));
    }

    @Test
    public void theAuthorClosesAManualVote() {
        Store.Post post = votePost(0);
        logIn(author);
        VoteDetailsActivity details = open(post);
        // Only the author gets the close button on a vote without a time limit.
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_vote_details_close).getVisibility());
        click(details, R.id.btn_vote_details_close);
        waitForToast("关闭帖子成功");
        waitFor(() -> "投票已关闭".equals(text(details, R.id.tv_vote_details_residue)));
        assertFalse(post.poll.open());
        assertEquals(View.GONE, details.findViewById(R.id.btn_vote_details_close).getVisibility());
        // Closing hides the close button and shows the vote as closed with zero voters.
        assertEquals("投票人数：0 人", text(details, R.id.btn_vote_details_vote));
    }

    @Test
    public void aVisitorSeesNoCloseButtonAndLikesIt() {
        Store.Post post = votePost(0);
        Store.User visitor = store.addUser(newPhone());
        logIn(visitor);
        VoteDetailsActivity details = open(post);
        assertEquals(View.GONE, details.findViewById(R.id.btn_vote_details_close).getVisibility());
        assertEquals("投票剩余时间：自动", text(details, R.id.tv_vote_details_residue));
        // The failed like leaves the count at "0"; settle is used because there is no change to
        // wait for.
        store.downPage = "<html>502 Bad Gateway</html>";
        click(details, R.id.iv_vote_details_dianzan);
        settle();
        assertEquals("0", text(details, R.id.tv_vote_details_dianzan));
        store.downPage = null;
        // Once the store answers normally, the like counts and the visitor's uid is stored.
        click(details, R.id.iv_vote_details_dianzan);
        waitFor(() -> "1".equals(text(details, R.id.tv_vote_details_dianzan)));
        assertTrue(post.likes.contains(visitor.uid));
    }
}
