/*
 * Hosts MedicineCommunityFragment in a plain FragmentActivity and checks its post list against the
 * store. Shown ids are compared with store.posts() filtered by category, side-menu buttons switch
 * the category, and pull-down refresh and pull-up load-more change the rows. Item taps, the
 * posting menu, an editor's result and a POST_SUCCESS broadcast each start a screen or reload the
 * list. openTab must run before any helper that reads tab or list, and the anAuthor step gives
 * each test a store user to write posts as.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.MedicineCommunityEntity;
import com.jalnonia.app.fragment.MedicineCommunityFragment;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** The community tab, hosted in a plain FragmentActivity until the main screen is joined. */
public class CommunityTest extends AppTest {

    /**
     * Set before every test; posts added by the tests are written as this user.
     */
    private Store.User author;
    /**
     * host, tab and list are set by openTab and stay null until it runs.
     */
    private FragmentActivity host;
    private View tab;
    private ListView list;

    @Before
    public void anAuthor() {
        author = store.addUser(newPhone());
    }

    private void openTab() {
        host = Robolectric.setupActivity(FragmentActivity.class);
        MedicineCommunityFragment fragment = new MedicineCommunityFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Running the pending transaction now makes the fragment's view exist before getView is
        // called.
        host.getSupportFragmentManager().executePendingTransactions();
        tab = fragment.getView();
        list = tab.findViewById(R.id.lv_community_posting_list);
        // The list fills in the background, so wait until an adapter is set and at least one row
        // shows.
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
    }

    private List<String> shownIds() {
        // Maps each row, in adapter order, to its forum_id so it can be compared with newest.
        return IntStream.range(0, list.getCount())
                .mapToObj(i -> ((MedicineCommunityEntity.ListBean) list.getItemAtPosition(i)).getForum_id())
                .collect(Collectors.toList());
    }

    /** The newest posts of the category ("" for all), as many as the list should show. */
    private List<String> newest(String catId, int count) {
        // Takes the first count posts in store.posts() order that match the category. With three
        // posts in "347", newest("347", 10) returns just those three ids.
        return store.posts().stream().filter(post -> catId.isEmpty() || catId.equals(post.catId))
                .limit(count).map(post -> post.id).collect(Collectors.toList());
    }

    private void chooseCategory(int button) {
        // Category buttons sit in a side menu opened by the show-menu button, so each choice taps
        // that button first.
        tap(R.id.ib_medicine_community_show_menu);
        tab.findViewById(button).performClick();
    }

    private void tap(int id) {
        tab.findViewById(id).performClick();
    }

    @Test
    public void showsTheNewestPostsAndACategoryFromTheSideMenuAndOpensEachKind() {
        Store.Post post = store.addPost(author, "儿科讨论", "内容", "347", "2", "", "");
        // The vote post is added after the normal one, so it is newer and is expected at row 0
        // with the normal post at row 1.
        Store.Post vote = store.addVotePost(author, "儿科投票", "内容", "347", "", "", "1", Arrays.asList("是", "否"), 1);
        openTab();
        assertEquals(newest("", 10), shownIds());

        chooseCategory(R.id.ib_left_menu_erke);
        waitFor(() -> newest("347", 10).equals(shownIds()));
        assertEquals(vote.id, shownIds().get(0));
        assertEquals(post.id, shownIds().get(1));

        // Row 0, the vote, is expected to start VoteDetailsActivity, and row 1
        // PostDetailsActivity; both pass the post's id as "forum_id".
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VoteDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(vote.id, started.getStringExtra("forum_id"));
        list.performItemClick(null, 1, 1);
        started = shadowOf(host).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(post.id, started.getStringExtra("forum_id"));
    }

    @Test
    public void pullDownShowsANewPostAndLoadMoreAppendsFiveThenHasNoMore() {
        // 神经内科 (349): fourteen posts, then one more while the tab is open
        while (store.posts().stream().filter(post -> "349".equals(post.catId)).count() < 14) {
            store.addPost(author, "神内帖子", "内容", "349", "1", "", "");
        }
        openTab();
        chooseCategory(R.id.ib_left_menu_shennei);
        waitFor(() -> newest("349", 10).equals(shownIds()));

        Store.Post fresh = store.addPost(author, "神内新帖", "内容", "349", "1", "", "");
        // A drag of +800 pulls the list down to refresh; the post added just before is the newest,
        // so it becomes row 0.
        drag(tab.findViewById(R.id.pullToRefreshLayout_community), 800);
        waitFor(() -> fresh.id.equals(shownIds().get(0)));
        // Wait for the refresh header to go back to its idle text before the next drag.
        waitFor(() -> "下拉刷新".equals(text(host, R.id.tv_refresh_state)));

        // Load-more is triggered from the last row, so scroll there and wait until row 9 is
        // visible. With 15 posts in "349", the 10 shown plus the 5 left give 15 rows; a second
        // pull-up finds none and shows the no-more toast.
        list.setSelection(9);
        waitFor(() -> list.getLastVisiblePosition() == 9);
        drag(tab.findViewById(R.id.pullToRefreshLayout_community), -800);
        waitFor(() -> list.getCount() == 15);
        assertEquals(newest("349", 15), shownIds());
        waitFor(() -> "上拉加载更多".equals(text(host, R.id.tv_loadmore_state)));
        list.setSelection(14);
        waitFor(() -> list.getLastVisiblePosition() == 14);
        drag(tab.findViewById(R.id.pullToRefreshLayout_community), -800);
        waitForToast("没有更多数据！");
        assertEquals(15, list.getCount());
    }

    @Test
    public void thePostButtonAsksAGuestToLogIn() {
        openTab();
        // With nobody logged in, the posting button asks to log in: the positive button starts
        // LoginActivity and the post menu stays hidden.
        tap(R.id.ib_medicine_community_posting);
        assertEquals("立即登录？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, tab.findViewById(R.id.ll_medicine_community_post).getVisibility());
    }

    @Test
    public void eachPostTypeOpensItsEditorAndAPublishedPostShows() {
        logIn(author);
        openTab();
        // postags[i] is the value the editor started by buttons[i] is expected to receive as
        // "postags".
        String[] postags = {"1", "2", "0"};
        int[] buttons = {R.id.ib_medicine_community_post_share, R.id.ib_medicine_community_post_discuss,
                R.id.ib_medicine_community_post_other};
        ShadowActivity.IntentForResult editor = null;
        for (int i = 0; i < buttons.length; i++) {
            tap(R.id.ib_medicine_community_posting);
            assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_medicine_community_post).getVisibility());
            tab.findViewById(buttons[i]).performClick();
            // The loop keeps the last editor's intent so a result can be sent back for it further
            // down.
            editor = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(PostingNormalActivity.class.getName(), editor.intent.getComponent().getClassName());
            assertEquals(postags[i], editor.intent.getStringExtra("postags"));
        }
        tap(R.id.ib_medicine_community_posting);
        tab.findViewById(R.id.ib_medicine_community_post_vote).performClick();
        // The vote button starts PostingVoteActivity with a plain start, not for a result.
        assertEquals(PostingVoteActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // the normal editor returns RESULT_OK after publishing
        Store.Post published = store.addPost(author, "刚发布的帖子", "内容", "348", "0", "", "");
        // Returning RESULT_OK for the normal editor's request makes the tab reload, so the post
        // added just before shows first.
        shadowOf(host).receiveResult(editor.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> published.id.equals(shownIds().get(0)));
        // the vote editor broadcasts instead
        Store.Post votePost = store.addVotePost(author, "刚发布的投票", "内容", "348", "", "", "1", Arrays.asList("A", "B"), 1);
        // The vote path reloads on this broadcast instead; the earlier post must still be listed
        // after it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jalnonia.action.POST_SUCCESS"));
        waitFor(() -> votePost.id.equals(shownIds().get(0)));
        assertTrue(shownIds().contains(published.id));
    }
}
