/*
 * Covers the normal posting screen and the draft box, logged in as a fresh user with the gallery
 * filled. open starts posting with a "postags" type, openDraft starts it from an intent the draft
 * list produced, and postsByUser picks this user's posts out of the store. The tests publish with
 * a wheel category, pictures and a voice, and retry after a failed publish with the pictures
 * removed. They also refuse an empty title and drop a cancelled recording. Finally, a draft saved
 * on back is listed, published from the draft box, or deleted by a long press.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.MedicineCommunityEntity;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

public class PostingNormalActivityTest extends AppTest {

    private Store.User user;

    @Before
    public void loggedIn() throws IOException {
        user = store.addUser(newPhone());
        logIn(user);
        fillGallery();
    }

    /** The posting screen as the community tab opens it for a post of this type. */
    private static PostingNormalActivity open(String postags) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostingNormalActivity.class)
                .putExtra("postags", postags);
        return Robolectric.buildActivity(PostingNormalActivity.class, intent).setup().get();
    }

    private static PostingNormalActivity openDraft(Intent intent) {
        return Robolectric.buildActivity(PostingNormalActivity.class, intent).setup().get();
    }

    private MyDraftActivity openDrafts() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyDraftActivity.class).putExtra("uid", user.uid);
        return Robolectric.buildActivity(MyDraftActivity.class, intent).setup().get();
    }

    /** Taps a button of the dialog on top; its listener runs on the main looper. */
    private static void answer(int button) {
        // The dialog's listener work runs on the main looper, so it is idled before the caller
        // checks toasts or finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Store.Post> postsByUser() {
        // Matches by reference, so only the Store.User object created in loggedIn counts.
        return store.posts().stream().filter(post -> post.user == user).toList();
    }

    @Test
    public void publishesWithACategoryFromTheWheelPicturesAndAVoice() {
        PostingNormalActivity posting = open("2");
        // one row up the wheel: from 影像科 to 神经外科
        View wheel = posting.findViewById(R.id.wv_posting_normal);
        // The catId of "345" checked below comes from this one-row move of the wheel.
        drag(wheel, -wheel.getHeight() / 5f);
        click(posting, R.id.ib_posting_normal_picture);
        assertEquals(2, pick(posting, R.id.rl_posting_normal_addimg, 1, 3));
        RecordDialogActivity recorder = openRecorder(posting, R.id.ib_posting_normal_voice);
        recordFullMinute(recorder);
        returnRecording(posting, recorder);
        assertEquals(View.VISIBLE, posting.findViewById(R.id.iv_posting_normal_voice_hong).getVisibility());
        type(posting, R.id.et_posting_normal_title, "腰椎术后复查");
        type(posting, R.id.et_posting_normal_content, "附片子和语音说明");
        click(posting, R.id.btn_posting_normal_publish);
        waitForToast("发帖成功！");
        assertTrue(posting.isFinishing());
        // The screen must finish with RESULT_OK and send exactly one post-success broadcast.
        assertEquals(Activity.RESULT_OK, shadowOf(posting).getResultCode());
        assertEquals(1, broadcasts("jalnonia.action.POST_SUCCESS"));

        Store.Post post = postsByUser().get(0);
        assertEquals("腰椎术后复查", post.title);
        assertEquals("附片子和语音说明", post.detail);
        assertEquals("345", post.catId);
        assertEquals("2", post.postags);
        assertEquals(2, post.pictures.size());
        assertTrue(post.voice.endsWith(".mp3"));

        // The new post is expected first in the hot posts list, which is read from the same store.
        HotPostsActivity hot = Robolectric.setupActivity(HotPostsActivity.class);
        ListView list = hot.findViewById(R.id.lv_hot_posts);
        waitFor(() -> list.getCount() > 0);
        assertEquals(post.id, ((MedicineCommunityEntity.ListBean) list.getItemAtPosition(0)).getForum_id());
    }

    @Test
    public void aFailedPublishSendsNoDeletedPicturesNextTime() {
        PostingNormalActivity posting = open("1");
        click(posting, R.id.ib_posting_normal_picture);
        assertEquals(2, pick(posting, R.id.rl_posting_normal_addimg, 1, 3));
        type(posting, R.id.et_posting_normal_title, "先失败");
        type(posting, R.id.et_posting_normal_content, "再删图重发");
        // The HTML reply is set only for the first publish; it is cleared before the retry.
        store.downPage = "<html>502 Bad Gateway</html>";
        click(posting, R.id.btn_posting_normal_publish);
        waitForToast("发帖失败！");
        assertFalse(posting.isFinishing());
        store.downPage = null;
        click(posting, R.id.iv_posting_normal_delete1);
        click(posting, R.id.iv_posting_normal_delete2);
        // Both pictures were deleted after the failure, so the successful publish must carry none
        // of the pictures from the failed attempt.
        click(posting, R.id.btn_posting_normal_publish);
        waitForToast("发帖成功！");
        assertTrue(postsByUser().get(0).pictures.isEmpty());
    }

    @Test
    public void anEmptyTitleIsRefused() {
        PostingNormalActivity posting = open("1");
        type(posting, R.id.et_posting_normal_content, "只有内容");
        click(posting, R.id.btn_posting_normal_publish);
        assertEquals("标题或详情不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(posting.isFinishing());
        assertTrue(postsByUser().isEmpty());
    }

    @Test
    public void aCancelledRecordingIsNotSent() {
        PostingNormalActivity posting = open("1");
        RecordDialogActivity recorder = openRecorder(posting, R.id.ib_posting_normal_voice);
        recordFullMinute(recorder);
        returnRecording(posting, recorder);
        recorder = openRecorder(posting, R.id.ib_posting_normal_voice);
        click(recorder, R.id.btn_record_dialog_cancel);
        // The cancel is handed back by hand: the recorder's result code and intent are delivered
        // to the posting screen for the intent it started.
        shadowOf(posting).receiveResult(shadowOf(posting).getNextStartedActivityForResult().intent,
                shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        // The voice marker returns to INVISIBLE, so the recording kept earlier is dropped and the
        // post goes out with an empty voice.
        assertEquals(View.INVISIBLE, posting.findViewById(R.id.iv_posting_normal_voice_hong).getVisibility());
        type(posting, R.id.et_posting_normal_title, "不带语音");
        type(posting, R.id.et_posting_normal_content, "录音已取消");
        click(posting, R.id.btn_posting_normal_publish);
        waitForToast("发帖成功！");
        assertEquals("", postsByUser().get(0).voice);
    }

    @Test
    public void aDraftSavedOnBackIsListedAndPublishedFromTheDraftBox() {
        PostingNormalActivity posting = open("1");
        type(posting, R.id.et_posting_normal_title, "草稿标题");
        type(posting, R.id.et_posting_normal_content, "草稿内容");
        // A back key with unsent text raises the save prompt; answering positive saves the draft,
        // toasts and finishes the screen.
        posting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("帖子尚未发送，是否保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("保存草稿成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(posting.isFinishing());

        MyDraftActivity drafts = openDrafts();
        ListView list = drafts.findViewById(R.id.lv_my_draft);
        assertEquals(1, list.getCount());
        // Opening a non-empty draft box shows the long-press hint as a toast.
        assertEquals("长按可以删除草稿哦~~~", ShadowToast.getTextOfLatestToast());
        // The row is built from the adapter for position 0 instead of being read from the
        // ListView's children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("草稿标题", ((TextView) row.findViewById(R.id.tv_my_draft_item_title)).getText().toString());
        assertEquals("【分享帖】", ((TextView) row.findViewById(R.id.tv_my_draft_item_type)).getText().toString());

        list.performItemClick(row, 0, 0);
        // Publishing from the draft keeps its content and its post type "1", and afterwards the
        // draft box opens with the empty-box dialog.
        PostingNormalActivity fromDraft = openDraft(shadowOf(drafts).getNextStartedActivity());
        assertEquals("草稿标题", text(fromDraft, R.id.et_posting_normal_title));
        click(fromDraft, R.id.btn_posting_normal_publish);
        waitForToast("发帖成功！");
        assertTrue(fromDraft.isFinishing());
        Store.Post post = postsByUser().get(0);
        assertEquals("草稿内容", post.detail);
        assertEquals("1", post.postags);

        openDrafts();
        assertEquals("暂无草稿", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aDraftIsDeletedByALongPress() {
        PostingNormalActivity posting = open("2");
        type(posting, R.id.et_posting_normal_title, "要删的草稿");
        // The on-screen back button raises the same save prompt as the back key.
        click(posting, R.id.ib_posting_normal_back);
        answer(DialogInterface.BUTTON_POSITIVE);

        MyDraftActivity drafts = openDrafts();
        ListView list = drafts.findViewById(R.id.lv_my_draft);
        assertEquals(1, list.getCount());
        // The long-click listener is called directly with a null view, so deleting must work from
        // the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("确定删除该草稿？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("删除草稿成功！", ShadowToast.getTextOfLatestToast());
        // After confirming, the list is empty at once, and reopening the draft box shows the
        // empty-box dialog.
        assertEquals(0, list.getCount());
        openDrafts();
        assertEquals("暂无草稿", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
