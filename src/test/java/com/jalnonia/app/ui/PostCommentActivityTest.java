/*
 * Exercises the reply screen of a forum post, logged in as the author of a fresh store post with
 * the gallery filled before each test. open passes the post id as "forum_id". Tests then type,
 * attach pictures or a recording, publish, and read the result straight from the store's reply
 * list. They cover text-only and picture-plus-voice replies with the uploaded files fetched back
 * by URL, and an empty reply. They also cover the five-picture limit with freed slots, recordings
 * stopped by the time limit or too short, a non-JSON reply and an unknown post id.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

public class PostCommentActivityTest extends AppTest {

    /**
     * Delete buttons of the five picture slots, in slot order: DELETE[0] clears the first slot.
     */
    private static final int[] DELETE = {R.id.iv_post_comment_delete1, R.id.iv_post_comment_delete2,
            R.id.iv_post_comment_delete3, R.id.iv_post_comment_delete4, R.id.iv_post_comment_delete5};

    private Store.User user;
    private Store.Post post;

    @Before
    public void loggedInOnAPost() throws IOException {
        // The same user writes the post and the replies, so reply.user is expected to be this
        // user.
        user = store.addUser(newPhone());
        post = store.addPost(user, "术后康复", "请教术后多久可以下地", "350", "2", "", "");
        logIn(user);
        fillGallery();
    }

    private PostCommentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommentActivity.class)
                .putExtra("forum_id", post.id);
        return Robolectric.buildActivity(PostCommentActivity.class, intent).setup().get();
    }

    private static byte[] fetch(String url) throws IOException {
        // try-with-resources closes the stream even when reading fails; readAllBytes returns the
        // whole body.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void repliesWithTextOnly() {
        PostCommentActivity comment = open();
        type(comment, R.id.et_post_comment_content, "一般两周左右");
        click(comment, R.id.btn_post_comment_publish);
        waitForToast("评论成功！");
        assertTrue(comment.isFinishing());
        // Exactly one comment-success broadcast must be sent per publish.
        assertEquals(1, broadcasts("jalnonia.action.COMMENT_SUCCESS"));
        Store.Reply reply = post.replies.get(0);
        assertEquals("一般两周左右", reply.text);
        assertEquals(user, reply.user);
        // A reply without attachments is stored with no pictures and an empty voice string, not
        // null.
        assertTrue(reply.pictures.isEmpty());
        assertEquals("", reply.voice);
    }

    @Test
    public void repliesWithTwoPicturesAndAVoice() throws IOException {
        PostCommentActivity comment = open();
        click(comment, R.id.ib_post_comment_picture);
        assertEquals(View.VISIBLE, comment.findViewById(R.id.hs_post_comment).getVisibility());
        // Picking gallery items 0 and 2 fills two slots, so the second slot is shown and the third
        // stays hidden.
        assertEquals(2, pick(comment, R.id.rl_post_comment_addimg, 0, 2));
        assertEquals(View.VISIBLE, comment.findViewById(R.id.rl_post_comment_iv2).getVisibility());
        assertEquals(View.GONE, comment.findViewById(R.id.rl_post_comment_iv3).getVisibility());

        RecordDialogActivity recorder = openRecorder(comment, R.id.ib_post_comment_voice);
        assertTrue(recorder.getWindow().isFloating());
        View start = recorder.findViewById(R.id.btn_record_dialog_start);
        press(start, MotionEvent.ACTION_DOWN);
        // The looper advance shows the timer. Real time then passes as well, so the recording is
        // not dropped as too short the way an instant press and release is in
        // tooShortARecordingIsDropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.tv_record_dialog_time).getVisibility());
        sleepReal(1100);
        press(start, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.btn_record_dialog_ok).getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.btn_record_dialog_try).getVisibility());
        returnRecording(comment, recorder);

        type(comment, R.id.et_post_comment_content, "附上片子和语音");
        click(comment, R.id.btn_post_comment_publish);
        waitForToast("评论成功！");
        Store.Reply reply = post.replies.get(0);
        assertEquals("附上片子和语音", reply.text);
        assertEquals(2, reply.pictures.size());
        assertTrue(reply.voice.endsWith(".mp3"));

        // served back by URL: the voice, and each picture small and full (the full one found as the reply list finds it)
        byte[] voice = fetch("http://www.forum-app.example/app/" + reply.voice);
        assertEquals((byte) 0xFF, voice[0]);
        for (String picture : reply.pictures) {
            String thumb = Store.thumbnailOf(picture);
            Bitmap small = decode(fetch("http://www.medforum.example/app/" + thumb));
            // The full-size path is derived from the thumbnail by removing every "small/" and
            // every "_s". For example, "u/small/a_s.jpg" becomes "u/a.jpg".
            Bitmap full = decode(fetch("http://www.medforum.example/app/" + thumb.replaceAll("small/", "").replaceAll("_s", "")));
            assertEquals(320, full.getWidth());
            assertTrue(small.getWidth() < full.getWidth());
        }
    }

    @Test
    public void emptyReplyIsRefused() {
        PostCommentActivity comment = open();
        click(comment, R.id.btn_post_comment_publish);
        assertEquals("评论内容不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(post.replies.isEmpty());
        assertFalse(comment.isFinishing());
    }

    @Test
    public void freedSlotsCanBePickedAgainUpToFive() {
        PostCommentActivity comment = open();
        // Six items are offered but only five slots exist, so pick reports 5.
        assertEquals(5, pick(comment, R.id.rl_post_comment_addimg, 0, 1, 2, 3, 4, 5));
        comment.findViewById(DELETE[0]).performClick();
        comment.findViewById(DELETE[1]).performClick();
        // Deleting the first two slots frees two; picking one more item fills just one of them.
        assertEquals(1, pick(comment, R.id.rl_post_comment_addimg, 5));
        // slots 1, 3, 4 and 5 are filled: one is free
        assertEquals(1, pick(comment, R.id.rl_post_comment_addimg, 0, 1));
        for (int id : new int[]{R.id.rl_post_comment_iv1, R.id.rl_post_comment_iv2, R.id.rl_post_comment_iv5}) {
            assertEquals(View.VISIBLE, comment.findViewById(id).getVisibility());
        }
        // With every slot taken, tapping add only shows the limit toast.
        click(comment, R.id.rl_post_comment_addimg);
        assertEquals("最多只能选择五张图片！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingStoppedByTheTimeLimitCanBeKept() {
        PostCommentActivity comment = open();
        RecordDialogActivity recorder = openRecorder(comment, R.id.ib_post_comment_voice);
        // Even when the recorder's time limit ends the recording, the ok button appears so the
        // clip can be kept.
        recordFullMinute(recorder);
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.btn_record_dialog_ok).getVisibility());
        returnRecording(comment, recorder);
        type(comment, R.id.et_post_comment_content, "一分钟的语音");
        click(comment, R.id.btn_post_comment_publish);
        waitForToast("评论成功！");
        assertTrue(post.replies.get(0).voice.endsWith(".mp3"));
    }

    @Test
    public void tooShortARecordingIsDropped() {
        RecordDialogActivity recorder = openRecorder(open(), R.id.ib_post_comment_voice);
        View start = recorder.findViewById(R.id.btn_record_dialog_start);
        press(start, MotionEvent.ACTION_DOWN);
        // Pressing and releasing with no time between them is refused, and the ok button stays
        // INVISIBLE rather than GONE.
        press(start, MotionEvent.ACTION_UP);
        assertEquals("录音时间太短！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, recorder.findViewById(R.id.btn_record_dialog_ok).getVisibility());
    }

    @Test
    public void aReplyWithoutJsonIsToldAndClosesTheDialog() {
        PostCommentActivity comment = open();
        // The HTML reply is set after the screen opened, so only the publish request fails. The
        // progress dialog must still be closed and the screen kept open for another try.
        store.downPage = "<html>502 Bad Gateway</html>";
        type(comment, R.id.et_post_comment_content, "一般两周左右");
        click(comment, R.id.btn_post_comment_publish);
        waitForToast("评论失败！");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(comment.isFinishing());
    }

    @Test
    public void unknownPostIsRefusedByTheServer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommentActivity.class)
                .putExtra("forum_id", "999999");
        PostCommentActivity comment = Robolectric.buildActivity(PostCommentActivity.class, intent).setup().get();
        type(comment, R.id.et_post_comment_content, "有人吗");
        click(comment, R.id.btn_post_comment_publish);
        waitForToast("评论失败！");
        assertFalse(comment.isFinishing());
    }

    private static Bitmap decode(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // decodeByteArray returns null for bytes that are not a decodable image, so a bad upload
        // fails here rather than later.
        assertNotNull(bitmap);
        return bitmap;
    }

    private static void sleepReal(long millis) {
        try {
            // Blocks the test thread for wall-clock time, unlike idling the looper, which only
            // moves Robolectric's clock. An interrupt is turned into an AssertionError so the test
            // fails.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
