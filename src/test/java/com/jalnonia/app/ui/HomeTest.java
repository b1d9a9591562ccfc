/*
 * Tests the home tab against the store inherited from AppTest. Setup adds an ordinary post and a
 * vote post with hit counts above every other post's, logs in a user whose review is "2", and
 * attaches a HomeFragment to a bare FragmentActivity so its view can be inspected. The helpers
 * wait for the asynchronously filled hot list and strips before reading them, and tapped() clicks
 * a view and takes the intent the host recorded. The tests check what the tab shows, which screen
 * each control starts, and that a pull-down picks up a post added after the first load.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.HomePageEntity;
import com.jalnonia.app.fragment.HomeFragment;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The home tab, hosted in a plain FragmentActivity until the main screen is joined. */
public class HomeTest extends AppTest {

    /**
     * Both are set in setup; vote is given one hit more than post, so the two should head the hot
     * list in that order.
     */
    private Store.Post vote;
    private Store.Post post;
    private FragmentActivity host;
    private View home;

    /**
     * Hit counts are assigned only after both posts exist, so mostHits() also covers them. If the
     * highest count in the store is 40, post gets 41 and vote gets 42, which puts them above every
     * other post.
     */
    @Before
    public void twoHotPostsAndTheHomePageOfAVerifiedDoctor() {
        Store.User author = store.addUser(newPhone());
        post = store.addPost(author, "首页热帖", "讨论内容", "348", "2", "", "");
        vote = store.addVotePost(author, "首页投票", "选哪个", "348", "", "", "1", Arrays.asList("甲", "乙"), 1);
        // the most read posts
        post.hits = mostHits() + 1;
        vote.hits = post.hits + 1;
        Store.User doctor = store.addUser(newPhone());
        // Set before logIn so the logged-in user already carries the review value that the load
        // broadcast is expected to repeat.
        doctor.review = "2";
        logIn(doctor);
        host = Robolectric.setupActivity(FragmentActivity.class);
        HomeFragment tab = new HomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        // A commit only schedules the transaction; running the pending transactions here is what
        // makes tab.getView() on the next line return the created view.
        host.getSupportFragmentManager().executePendingTransactions();
        home = tab.getView();
    }

    private int mostHits() {
        // orElse(0) covers a store with no posts, so the next post raised with mostHits() + 1 then
        // gets 1.
        return store.posts().stream().mapToInt(post -> post.hits).max().orElse(0);
    }

    private ListView hotPosts() {
        ListView list = home.findViewById(R.id.lv_main_hot_forum);
        // The list is filled after an asynchronous load, so callers get it back only once an
        // adapter is attached and holds at least one row.
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    private static String hotPost(ListView list, int position) {
        // Rows are HotForumBean items, whose forum id is compared with Store.Post.id.
        return ((HomePageEntity.HotForumBean) list.getItemAtPosition(position)).getForum_id();
    }

    /** The items of a home strip. */
    private ViewGroup strip(int id) {
        // The strip view wraps a single container whose children are the items; the wait covers
        // strips that are filled after the view exists.
        ViewGroup items = (ViewGroup) ((ViewGroup) home.findViewById(id)).getChildAt(0);
        waitFor(() -> items.getChildCount() > 0);
        return items;
    }

    private Intent tapped(View view) {
        view.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // click started, or null if nothing was started.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void showsTheSeedBannersStripsAndTheHotPostsAndBroadcastsTheReview() {
        ListView list = hotPosts();
        // vote has the most hits, so it is expected above post.
        assertEquals(vote.id, hotPost(list, 0));
        assertEquals(post.id, hotPost(list, 1));
        // A null convertView makes the adapter build a fresh row, so the check does not depend on
        // which rows are laid out on screen.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("【投票贴】", ((TextView) row.findViewById(R.id.tv_posting_list_item_type)).getText().toString());
        assertEquals("首页投票", ((TextView) row.findViewById(R.id.tv_posting_list_item_title)).getText().toString());

        ViewGroup wenmi = strip(R.id.my_horizontal_scrollview_wenmi);
        // These strip items are not created by the test; their counts and titles come from what
        // the store serves for the home page.
        assertEquals(4, wenmi.getChildCount());
        assertEquals("急性前壁心肌梗死", ((TextView) wenmi.getChildAt(1).findViewById(R.id.tv_home_strip_item)).getText().toString());
        ViewGroup yingxiang = strip(R.id.my_horizontal_scrollview_yingxiang);
        assertEquals(3, yingxiang.getChildCount());
        assertEquals("颈椎病", ((TextView) yingxiang.getChildAt(0).findViewById(R.id.tv_home_strip_item)).getText().toString());

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // orElseThrow fails the test if no broadcast with this action was sent at all.
        Intent loaded = broadcasts.stream().filter(i -> "jalnonia.action.HOME_GET_DATA_SUCCESS".equals(i.getAction()))
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals("2", loaded.getStringExtra("review"));
    }

    @Test
    public void eachItemAndButtonOpensItsScreen() {
        ListView list = hotPosts();
        // The banner opens its link with a generic ACTION_VIEW intent rather than naming an app
        // screen.
        Intent banner = tapped(home.findViewById(R.id.banner_avd));
        assertEquals(Intent.ACTION_VIEW, banner.getAction());
        assertEquals(Uri.parse("http://www.medapp.example/app/notice.php?id=1"), banner.getData());

        // Tapping the second record in the strip passes its info id and the same title the strip
        // shows.
        Intent record = tapped(strip(R.id.my_horizontal_scrollview_wenmi).getChildAt(1));
        assertEquals(ShowSecretaryDetailsActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("3", record.getStringExtra("info_id"));
        assertEquals("急性前壁心肌梗死", record.getStringExtra("title"));
        Intent illness = tapped(strip(R.id.my_horizontal_scrollview_yingxiang).getChildAt(0));
        assertEquals(ShowIllnessItemActivity.class.getName(), illness.getComponent().getClassName());
        assertEquals("1", illness.getStringExtra("id"));

        // The activity started depends on the post type: position 0 is the vote and opens the vote
        // details, and position 1 is the ordinary post and opens the post details.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(host).getNextStartedActivity();
        assertEquals(VoteDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(vote.id, details.getStringExtra("forum_id"));
        list.performItemClick(null, 1, 1);
        assertEquals(PostDetailsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        assertEquals(HotPostsActivity.class.getName(),
                tapped(home.findViewById(R.id.btn_main_hot_forum)).getComponent().getClassName());
        assertEquals(NotificationActivity.class.getName(),
                tapped(home.findViewById(R.id.ib_home_message)).getComponent().getClassName());
        assertEquals(HomeSearchActivity.class.getName(),
                tapped(home.findViewById(R.id.tv_search_home)).getComponent().getClassName());
    }

    @Test
    public void aPullDownShowsAPostAddedSinceAndTheTopBarComesBack() {
        hotPosts();
        Store.Post fresh = store.addPost(store.addUser(newPhone()), "刚发的热帖", "内容", "350", "1", "", "");
        // mostHits() now includes the vote, so fresh is raised above it and should become the top
        // row.
        fresh.hits = mostHits() + 1;
        // A positive drag pulls the layout down; right after it the search bar is expected to be
        // hidden.
        drag(home.findViewById(R.id.pullToRefreshLayout_home), 800);
        assertEquals(View.GONE, home.findViewById(R.id.rl_home_search).getVisibility());
        ListView list = home.findViewById(R.id.lv_main_hot_forum);
        // The refreshed list is read again through the adapter until the new post is at position
        // 0, after which the search bar must reappear.
        waitFor(() -> fresh.id.equals(hotPost(list, 0)));
        waitFor(() -> home.findViewById(R.id.rl_home_search).getVisibility() == View.VISIBLE);
    }
}
