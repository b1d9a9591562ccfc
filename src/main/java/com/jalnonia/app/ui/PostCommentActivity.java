/*
 * Lets the user write a reply to a forum post, attach up to five pictures and one voice recording,
 * and send it all to the server in one form POST. Pictures picked through the image picker go into
 * a five-slot array whose indexes match the five preview containers. maxImageCount counts the free
 * slots and is both the picker limit and the test for whether any picture is attached. On publish,
 * attached pictures are first Base64-encoded on a background task, then joined into imagesData.
 * Only then does sendComment run, and its request body reads imagesData, voiceData, uid and
 * forumId.
 */
package com.jalnonia.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.utils.Base64Util;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.LogUtil;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.utils.UILImageLoader;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function:发表评论界面
 */

public class PostCommentActivity extends Activity implements View.OnClickListener, Consts {

    // 语音请求码
    private static final int RECORD_VOICE = 200;
    // 图片选择请求码
    private static final int IMAGE_PICKER = 201;
    private ImageButton ibPosstCommentBack;
    private EditText etPostCommentContent;
    private Button btnPostCommentPublish;
    private ImageButton ibPostCommentVoice;
    private ImageButton ibPostcommentPicture;
    private HorizontalScrollView hsPostComment;
    private RelativeLayout rlPostCommentAddimg;
    private ImageView ivPostCommentDelete1;
    private ImageView ivPostCommentDelete2;
    private ImageView ivPostCommentDelete3;
    private ImageView ivPostCommentDelete4;
    private ImageView ivPostCommentDelete5;
    private RelativeLayout rlPostCommentIv1;
    private RelativeLayout rlPostCommentIv2;
    private RelativeLayout rlPostCommentIv3;
    private RelativeLayout rlPostCommentIv4;
    private RelativeLayout rlPostCommentIv5;
    /**
     * Preview image views in slot order, so imageViews.get(i) always shows images[i].
     */
    private List<ImageView> imageViews;
    /**
     * Containers for each preview and its delete button, indexed like images; hiding one is how a
     * deleted picture disappears from the strip.
     */
    private List<RelativeLayout> rlImageContainer;

    // 帖子id
    private String forumId;
    // 用户id
    private String uid;
    // 图片选择器对象
    private ImagePicker imagePicker;
    // 最多有5张图片
    private int maxImageCount = 5;
    // 所有图片的Base64编码字符串，以 "," 分割
    private String imagesData = "";
    // 语音的Base64编码字符串
    private String voiceData = "";
    // 保存需要发送的图片，如果不需要发送该图片，其值为null
    private ImageItem[] images;
    /**
     * Tracks whether the horizontal preview strip is shown; only togglePictures reads and flips
     * it.
     */
    private boolean isPictureShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_comment);
        // getStringExtra returns null when the extra is absent, and that value is then sent as
        // forum_id.
        forumId = getIntent().getStringExtra("forum_id");
        SharedPreferences sp1 = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences sp2 = getSharedPreferences("third_login", Context.MODE_PRIVATE);
        // A uid stored under user_info wins over one under third_login; if neither file holds a
        // uid, uid stays null.
        if (sp1.contains("uid")) {
            uid = sp1.getString("uid", "");
        } else if (sp2.contains("uid")) {
            uid = sp2.getString("uid","");
        }
        // Order matters: listeners need the views found first, and initImagePicker creates the
        // images array that the delete handlers and onActivityResult index into.
        initViews();
        setListeners();
        initImagePicker();
    }

    /**
     * 初始化所有布局文件中组件
     */
    private void initViews() {
        ibPosstCommentBack = (ImageButton) findViewById(R.id.ib_post_comment_back);
        etPostCommentContent = (EditText) findViewById(R.id.et_post_comment_content);
        btnPostCommentPublish = (Button) findViewById(R.id.btn_post_comment_publish);
        ibPostCommentVoice = (ImageButton) findViewById(R.id.ib_post_comment_voice);
        ibPostcommentPicture = (ImageButton) findViewById(R.id.ib_post_comment_picture);
        hsPostComment = (HorizontalScrollView) findViewById(R.id.hs_post_comment);
        rlPostCommentAddimg = (RelativeLayout) findViewById(R.id.rl_post_comment_addimg);
        ImageView ivPostCommentPreview1 = (ImageView) findViewById(R.id.iv_post_comment_preview1);
        ImageView ivPostCommentPreview2 = (ImageView) findViewById(R.id.iv_post_comment_preview2);
        ImageView ivPostCommentPreview3 = (ImageView) findViewById(R.id.iv_post_comment_preview3);
        ImageView ivPostCommentPreview4 = (ImageView) findViewById(R.id.iv_post_comment_preview4);
        ImageView ivPostCommentPreview5 = (ImageView) findViewById(R.id.iv_post_comment_preview5);
        // Held in a list rather than separate fields so onActivityResult can pair slot i with its
        // view by index.
        imageViews = new ArrayList<>();
        imageViews.add(ivPostCommentPreview1);
        imageViews.add(ivPostCommentPreview2);
        imageViews.add(ivPostCommentPreview3);
        imageViews.add(ivPostCommentPreview4);
        imageViews.add(ivPostCommentPreview5);
        rlPostCommentIv1 = (RelativeLayout) findViewById(R.id.rl_post_comment_iv1);
        rlPostCommentIv2 = (RelativeLayout) findViewById(R.id.rl_post_comment_iv2);
        rlPostCommentIv3 = (RelativeLayout) findViewById(R.id.rl_post_comment_iv3);
        rlPostCommentIv4 = (RelativeLayout) findViewById(R.id.rl_post_comment_iv4);
        rlPostCommentIv5 = (RelativeLayout) findViewById(R.id.rl_post_comment_iv5);
        rlImageContainer = new ArrayList<>();
        rlImageContainer.add(rlPostCommentIv1);
        rlImageContainer.add(rlPostCommentIv2);
        rlImageContainer.add(rlPostCommentIv3);
        rlImageContainer.add(rlPostCommentIv4);
        rlImageContainer.add(rlPostCommentIv5);
        ivPostCommentDelete1 = (ImageView) findViewById(R.id.iv_post_comment_delete1);
        ivPostCommentDelete2 = (ImageView) findViewById(R.id.iv_post_comment_delete2);
        ivPostCommentDelete3 = (ImageView) findViewById(R.id.iv_post_comment_delete3);
        ivPostCommentDelete4 = (ImageView) findViewById(R.id.iv_post_comment_delete4);
        ivPostCommentDelete5 = (ImageView) findViewById(R.id.iv_post_comment_delete5);
    }

    /**
     * 给所有的UI组件设置监听器
     */
    private void setListeners() {
        ibPosstCommentBack.setOnClickListener(this);
        btnPostCommentPublish.setOnClickListener(this);
        ibPostcommentPicture.setOnClickListener(this);
        ibPostCommentVoice.setOnClickListener(this);
        rlPostCommentAddimg.setOnClickListener(this);
        ivPostCommentDelete1.setOnClickListener(this);
        ivPostCommentDelete2.setOnClickListener(this);
        ivPostCommentDelete3.setOnClickListener(this);
        ivPostCommentDelete4.setOnClickListener(this);
        ivPostCommentDelete5.setOnClickListener(this);
    }

    /**
     * 初始化图片选择器的配置参数
     */
    private void initImagePicker() {
        // 获取单例类的实例
        imagePicker = ImagePicker.getInstance();
        // 图片加载器
        imagePicker.setImageLoader(new UILImageLoader());
        // 多选模式
        imagePicker.setMultiMode(true);
        // 需要显示照相机
        imagePicker.setShowCamera(true);
        // 设置最大选择图片数量
        imagePicker.setSelectLimit(maxImageCount);
        // 设置图片需要裁剪
        imagePicker.setCrop(true);
        // 设置是否按矩形区域保存裁剪后的图片
        imagePicker.setSaveRectangle(false);
        // 设置图片裁剪风格
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);
        // 设置焦点宽度
        imagePicker.setFocusWidth(800);
        // 设置焦点高度
        imagePicker.setFocusHeight(800);
        // 设置输出图片的宽度
        imagePicker.setOutPutX(1000);
        // 设置输出图片的高度
        imagePicker.setOutPutY(1000);

        // Five fixed slots matching the five preview containers; a null slot is free and is
        // skipped when encoding.
        images = new ImageItem[5];
    }


    /**
     * UI控件单击监听器的回调方法
     * @param v 是被单击的控件
     */
    @Override
    public void onClick(View v) {
        // Handlers are chosen by view id, so every view registered in setListeners needs a case
        // here to do anything.
        switch (v.getId()) {
            case R.id.ib_post_comment_back:
                finish();
                break;
            case R.id.ib_post_comment_picture:
                togglePictures();
                break;
            case R.id.ib_post_comment_voice:
                startVoice();
                break;
            case R.id.btn_post_comment_publish:
                publish();
                break;
            case R.id.iv_post_comment_delete1:
                // Deleting frees the slot and returns it to the free count, e.g. three pictures
                // leave maxImageCount at 2 and deleting one raises it to 3; only the container is
                // hidden, and the next pick can reuse this slot.
                images[0] = null;
                maxImageCount++;
                rlPostCommentIv1.setVisibility(View.GONE);
                break;
            case R.id.iv_post_comment_delete2:
                images[1] = null;
                maxImageCount++;
                rlPostCommentIv2.setVisibility(View.GONE);
                break;
            case R.id.iv_post_comment_delete3:
                images[2] = null;
                maxImageCount++;
                rlPostCommentIv3.setVisibility(View.GONE);
                break;
            case R.id.iv_post_comment_delete4:
                images[3] = null;
                maxImageCount++;
                rlPostCommentIv4.setVisibility(View.GONE);
                break;
            case R.id.iv_post_comment_delete5:
                images[4] = null;
                maxImageCount++;
                rlPostCommentIv5.setVisibility(View.GONE);
                break;
            case R.id.rl_post_comment_addimg:
                addImage();
                break;
            default:
                break;
        }
    }

    /**
     * 添加图片
     */
    private void addImage() {
        // The picker limit is reset to the free slot count before every launch, e.g. two shown
        // pictures give a limit of 3, so the total can never pass five.
        imagePicker.setSelectLimit(maxImageCount);
        // With no free slot left the picker is not opened at all.
        if (maxImageCount > 0) {
            Intent intent = new Intent(this, ImageGridActivity.class);
            startActivityForResult(intent, IMAGE_PICKER);
        } else {
            ToastUtil.showShortToast(this, "最多只能选择五张图片！");
        }
    }

    /**
     * 切换显示/隐藏图片预览区域
     */
    private void togglePictures() {
        if (isPictureShow) {
            hsPostComment.setVisibility(View.GONE);
            // The animation is attached after the visibility change so the strip slides in or out
            // as it appears or hides.
            hsPostComment.setAnimation(AnimationUtils.makeOutAnimation(this, true));
            isPictureShow = false;
        } else {
            hsPostComment.setVisibility(View.VISIBLE);
            hsPostComment.setAnimation(AnimationUtils.makeInAnimation(this, true));
            isPictureShow = true;
        }
    }

    /**
     * 启动语音输入
     */
    private void startVoice() {
        // Permission is only checked here, never requested; when it is missing the user just gets
        // a dialog that must be closed with its button.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this, 5).setTitle("权限提示")
                    .setCancelable(false)
                    .setMessage("由于录音权限被禁，该功能无法使用，请打开手机设置->应用程序->E诊断->权限->麦克风，将该权限打开。")
                    .setPositiveButton("我知道了", null).show();
        } else {
            // The recording comes back through onActivityResult under RECORD_VOICE and is kept as
            // voiceData for the next send.
            Intent intent = new Intent(this, RecordDialogActivity.class);
            startActivityForResult(intent, RECORD_VOICE);
        }
    }

    /**
     * 发表帖子回复
     */
    private void publish() {
        // Text is required even when pictures or a voice recording are attached.
        if (TextUtils.isEmpty(etPostCommentContent.getText().toString())) {
            ToastUtil.showShortToast(this, "评论内容不能为空！");
        } else {
            // maxImageCount equals 5 only when every slot is null, so encoding is skipped and
            // imagesData is sent as it currently stands.
            if (maxImageCount == 5) {
                sendComment();
            } else {
                // Encoding can be slow, so it runs on the AsyncTask, and sendComment is called
                // from onPostExecute once the data is ready.
                ImageDataTask imageDataTask = new ImageDataTask();
                imageDataTask.execute();
            }
        }
    }

    /**
     * 异步任务。将图片转换成Base64编码，并连接成一个字符串
     */
    private class ImageDataTask extends AsyncTask<Void, Void, ArrayList<String>> {

        // 异步任务执行之前回调的方法
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work; the dialog is dismissed in
            // onPostExecute.
            ProgressDialogUtil.showDialog(PostCommentActivity.this, "正在处理图片数据...");
        }

        // 异步任务在后台执行的方法
        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> list = new ArrayList<>();
            // Walks all five slots in index order and skips null ones, so the output follows slot
            // order rather than the order of picking.
            for (ImageItem image : images) {
                // 如果image等于null，就不发送该图片
                if (image != null) {
                    // The local path is wrapped as a file URI for Universal Image Loader, whose
                    // loadImageSync blocks, which is acceptable here off the main thread.
                    String imageUrl = ImageDownloader.Scheme.FILE.wrap(image.path);
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
                    String imageData = Base64Util.bitmap2Base64(bitmap);
                    list.add(imageData);
                }
            }
            return list;
        }

        // 异步任务执行完成之后回调的方法
        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            // Joins the encoded pictures with commas and no trailing comma: three results A, B, C
            // give "A,B,C", and an empty list gives "".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                if (i == strings.size() - 1) {
                    sb.append(strings.get(i));
                } else {
                    sb.append(strings.get(i));
                    sb.append(",");
                }
            }
            // Replaces any value left from an earlier attempt, so a second publish sends only the
            // current pictures.
            imagesData = sb.toString();
            ProgressDialogUtil.dismissDialog();
            // 当处理图片全部完成后，向服务端发送数据
            sendComment();
        }
    }

    /**
     * 向服务端发送评论数据
     */
    private void sendComment() {
        // The text is read now and stored in a final local because the anonymous request class
        // reads it later.
        final String forumReply = etPostCommentContent.getText().toString();
        ProgressDialogUtil.showDialog(PostCommentActivity.this, "评论中...");
        String url = "http://www.forum-service.example/app/forum.php?ReplyAnd";
        // A new Volley queue is created for each send.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Drops anything before the first "{" so the rest parses as JSON, e.g.
                        // "xx{...}" becomes "{...}"; with no "{", indexOf returns -1, Math.max
                        // turns it into 0, and the whole string is kept.
                        s = s.substring(Math.max(0, s.indexOf("{")));
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Only the string "yes" counts as success; a missing code key throws
                            // JSONException and takes the failure path below.
                            String result = jsonObject.getString("code");
                            if ("yes".equals(result)) {
                                ToastUtil.showShortToast(PostCommentActivity.this, "评论成功！");
                                Intent intent = new Intent();
                                intent.setAction("jalnonia.action.COMMENT_SUCCESS");
                                // Other components listening for this action can react to the new
                                // reply, for example by refreshing a list.
                                sendBroadcast(intent);
                                ProgressDialogUtil.dismissDialog();
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                finish();
                            } else {
                                ToastUtil.showShortToast(PostCommentActivity.this, "评论失败！");
                                ProgressDialogUtil.dismissDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.showShortToast(PostCommentActivity.this, "评论失败！");
                            ProgressDialogUtil.dismissDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley error, such as a timeout or an HTTP error status, ends here, and the
                // activity stays open so the user can try again.
                ToastUtil.showShortToast(PostCommentActivity.this, "网络异常，评论失败！");
                ProgressDialogUtil.dismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("forum_id", forumId);
                params.put("forum_reply", forumReply);
                params.put("images", imagesData);
                params.put("voice", voiceData);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * 处理其他活动返回的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are recognized by the picker's result code; the request code is checked
        // inside to make sure the result belongs to this picker.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == IMAGE_PICKER) {
                ArrayList<ImageItem> imageDatas = (ArrayList<ImageItem>) data
                        .getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                // Each picked item goes into the lowest free slot and is removed from the list,
                // e.g. slots [A, null, B, null, null] with picks X and Y become [A, X, B, Y,
                // null]; the limit set in addImage keeps the number of picks within the free
                // slots.
                Iterator<ImageItem> it = imageDatas.iterator();
                while (it.hasNext()) {
                    for (int i = 0; i < images.length; i++) {
                        if (images[i] == null) {
                            images[i] = it.next();
                            it.remove();
                            break;
                        }
                    }
                }

                // RGB_565 uses two bytes per pixel, which keeps memory low for the small previews.
                DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.medicine_image_loading)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                // 显示在HorizontalScrollView中的图片
                maxImageCount = 5;
                // The free count is rebuilt from the array instead of adjusted, so it ends as five
                // minus the filled slots: three filled slots leave 2.
                for (int i = 0; i < images.length; i++) {
                    if (images[i] != null) {
                        String imageUrl = ImageDownloader.Scheme.FILE.wrap(images[i].path);
                        // Each filled slot shows its picture in the view with the same index, and
                        // its container is made visible again if it was hidden by an earlier
                        // delete.
                        ImageLoader.getInstance().displayImage(imageUrl, imageViews.get(i), imageOptions);
                        rlImageContainer.get(i).setVisibility(View.VISIBLE);
                        // 每张已显示的图片占用一个空位，剩余可选数量即空位数
                        maxImageCount--;
                        LogUtil.e("maxImageCount的值：" + maxImageCount);
                    }
                }
            } else {
                // Reached when the picker returns its items code but without data or for another
                // request code.
                ToastUtil.showShortToast(PostCommentActivity.this, "没有数据！");
            }
        } else if (requestCode == RECORD_VOICE && resultCode == RESULT_OK) {
            // 录音界面返回的语音，随评论一起发送
            voiceData = data.getStringExtra("audio_data");
        }
    }

}
