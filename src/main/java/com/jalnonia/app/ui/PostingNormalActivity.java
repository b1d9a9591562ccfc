/*
 * Lets a user compose a forum post with a title, a body, a category chosen on a wheel, up to five
 * pictures and an optional voice recording, then send it or keep it as a local draft. onCreate
 * reads the user id and, when an id extra is given, loads that draft row into the form; onClick
 * then routes clicks to picking, deleting, recording, saving or publishing. Picked pictures live
 * in the five-slot images array, whose indexes match the preview and container lists, while
 * maxImageCount tracks the free slots. Publishing copies the text and category into fields,
 * Base64-encodes the pictures on a background task when any slot is filled, and posts everything
 * in one Volley form request. On success it deletes the draft or returns RESULT_OK, then
 * broadcasts and finishes.
 */
package com.jalnonia.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.db.MyDatabaseHelper;
import com.jalnonia.app.utils.Base64Util;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.CurrentTimeUtil;
import com.jalnonia.app.utils.FilterEmojiUtil;
import com.jalnonia.app.utils.LogUtil;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.utils.UILImageLoader;
import com.jp.wheelview.WheelView;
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
 * 普通或互动帖子
 */

public class PostingNormalActivity extends Activity implements View.OnClickListener, Consts {

    private ImageButton ibPostingNormalBack;
    private Button btnPostingNormalPublish;
    private EditText etPostingNormalTitle;
    private EditText etPostingNormalContent;
    private ImageButton ibPostingNormalPicture;
    private HorizontalScrollView hsPostingNormal;
    private RelativeLayout rlPostingNormalAddimg;
    private ImageButton ibPostingNormalVoice;
    private ImageView ivPostingNormalVoiceHong;
    /**
     * Preview images for the five slots in slot order, so index i shows images[i].
     */
    private List<ImageView> imageViews;
    private RelativeLayout rlPostingNormalIv1;
    private RelativeLayout rlPostingNormalIv2;
    private RelativeLayout rlPostingNormalIv3;
    private RelativeLayout rlPostingNormalIv4;
    private RelativeLayout rlPostingNormalIv5;
    /**
     * Per-slot containers in the same order as imageViews; onActivityResult shows the container of
     * each filled slot and the delete clicks hide it again.
     */
    private List<RelativeLayout> rlImageContainer;
    private ImageView ivPostingNormalDelete1;
    private ImageView ivPostingNormalDelete2;
    private ImageView ivPostingNormalDelete3;
    private ImageView ivPostingNormalDelete4;
    private ImageView ivPostingNormalDelete5;
    /**
     * Category wheel; publish maps its selected index to a category id.
     */
    private WheelView wvPostingNormal;

    /**
     * Opened as jalnonia.db at version 1 and used only for the post_draft table in initData,
     * saveDraft and deletePost.
     */
    private MyDatabaseHelper databaseHelper;

    private ImagePicker imagePicker;
    /**
     * Starts at 5 with no slot filled. onActivityResult resets it to 5 minus the filled slots,
     * each delete adds one, and addImage passes it to the picker as the selection limit. publish
     * reads the value 5 as meaning no pictures.
     */
    private int maxImageCount = 5;//还可以选择的图片数量
    /**
     * False at start, so the first tap of the picture button reveals the picture strip.
     */
    private boolean isPictureShow;
    /**
     * Request codes that let onActivityResult tell a picker result from a recording result.
     */
    private static final int IMAGE_PICKER = 666;
    private static final int RECORD_VOICE = 667;

    /**
     * Sent with both drafts and posts; onCreate fills it from the stored login data.
     */
    private String uid;
    /**
     * Tag string taken from the draft row or the launching intent, and sent unchanged with drafts
     * and posts.
     */
    private String postags;

    private String voiceData = "";//语音的编码字符串
    /**
     * ImageDataTask fills this with the encoded pictures joined by commas; publish clears it when
     * no slot is filled.
     */
    private String imagesData = "";//图片的编码字符串
    /**
     * Copies of the edit texts taken in publish; getParams reads these rather than the views.
     */
    private String forumTitle = "";
    private String forumContent = "";
    /**
     * Category id string chosen from the wheel index in publish; it stays null until the first
     * publish.
     */
    private String catId;

    /**
     * Created anew on each sendPost call and dismissed by either Volley listener.
     */
    private ProgressDialog progressDialog;
    /**
     * A null entry is a free slot; after deletes, the filled slots need not be next to each other.
     */
    private ImageItem[] images;//保存加载的图片对象，遍历使用 。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posting_normal);
        databaseHelper = new MyDatabaseHelper(this, "jalnonia.db", null, 1);

        SharedPreferences pref = getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences preferences = getSharedPreferences("third_login", MODE_PRIVATE);
        // The user_info store is checked first, so its uid wins when both stores hold one; when
        // neither holds one, uid stays null.
        if (pref.contains("uid")) {
            uid = pref.getString("uid", "");
        } else if (preferences.contains("uid")) {
            uid = preferences.getString("uid", "");
        }

        // The views must be found before initData writes draft text into them and before listeners
        // and input filters are attached.
        initViews();
        initData();
        setListeners();
        initImagePicker();

        //过滤emoji表情
        etPostingNormalTitle.setFilters(FilterEmojiUtil.getInputFilters());
        etPostingNormalContent.setFilters(FilterEmojiUtil.getInputFilters());
    }

    /**
     * Finds every view and fills the two slot lists, so that index i in imageViews and
     * rlImageContainer is slot i of images.
     */
    private void initViews() {
        //初始化滚轮控件
        wvPostingNormal = (WheelView) findViewById(R.id.wv_posting_normal);
        // The label order here fixes the index-to-category mapping in publish: index 0 becomes
        // "350" and index 4 becomes "347".
        ArrayList<String> postTypes = new ArrayList<>();
        postTypes.add("骨科相关交流区");
        postTypes.add("神经内科相关交流区");
        postTypes.add("影像科相关交流区");
        postTypes.add("神经外科相关交流区");
        postTypes.add("儿科相关交流区");
        wvPostingNormal.setData(postTypes);
        // Index 2 is preselected, so a post sent without touching the wheel gets category "348".
        wvPostingNormal.setDefault(2);

        ibPostingNormalBack = (ImageButton) findViewById(R.id.ib_posting_normal_back);
        btnPostingNormalPublish = (Button) findViewById(R.id.btn_posting_normal_publish);
        etPostingNormalTitle = (EditText) findViewById(R.id.et_posting_normal_title);
        etPostingNormalContent = (EditText) findViewById(R.id.et_posting_normal_content);
        ibPostingNormalPicture = (ImageButton) findViewById(R.id.ib_posting_normal_picture);
        hsPostingNormal = (HorizontalScrollView) findViewById(R.id.hs_posting_normal);
        rlPostingNormalAddimg = (RelativeLayout) findViewById(R.id.rl_posting_normal_addimg);
        ibPostingNormalVoice = (ImageButton) findViewById(R.id.ib_posting_normal_voice);
        ivPostingNormalVoiceHong = (ImageView) findViewById(R.id.iv_posting_normal_voice_hong);
        ImageView ivPostingNormalPreview1 = (ImageView) findViewById(R.id.iv_posting_normal_preview1);
        ImageView ivPostingNormalPreview2 = (ImageView) findViewById(R.id.iv_posting_normal_preview2);
        ImageView ivPostingNormalPreview3 = (ImageView) findViewById(R.id.iv_posting_normal_preview3);
        ImageView ivPostingNormalPreview4 = (ImageView) findViewById(R.id.iv_posting_normal_preview4);
        ImageView ivPostingNormalPreview5 = (ImageView) findViewById(R.id.iv_posting_normal_preview5);
        imageViews = new ArrayList<>();
        imageViews.add(ivPostingNormalPreview1);
        imageViews.add(ivPostingNormalPreview2);
        imageViews.add(ivPostingNormalPreview3);
        imageViews.add(ivPostingNormalPreview4);
        imageViews.add(ivPostingNormalPreview5);

        rlPostingNormalIv1 = (RelativeLayout) findViewById(R.id.rl_posting_normal_iv1);
        rlPostingNormalIv2 = (RelativeLayout) findViewById(R.id.rl_posting_normal_iv2);
        rlPostingNormalIv3 = (RelativeLayout) findViewById(R.id.rl_posting_normal_iv3);
        rlPostingNormalIv4 = (RelativeLayout) findViewById(R.id.rl_posting_normal_iv4);
        rlPostingNormalIv5 = (RelativeLayout) findViewById(R.id.rl_posting_normal_iv5);
        rlImageContainer = new ArrayList<>();
        rlImageContainer.add(rlPostingNormalIv1);
        rlImageContainer.add(rlPostingNormalIv2);
        rlImageContainer.add(rlPostingNormalIv3);
        rlImageContainer.add(rlPostingNormalIv4);
        rlImageContainer.add(rlPostingNormalIv5);

        ivPostingNormalDelete1 = (ImageView) findViewById(R.id.iv_posting_normal_delete1);
        ivPostingNormalDelete2 = (ImageView) findViewById(R.id.iv_posting_normal_delete2);
        ivPostingNormalDelete3 = (ImageView) findViewById(R.id.iv_posting_normal_delete3);
        ivPostingNormalDelete4 = (ImageView) findViewById(R.id.iv_posting_normal_delete4);
        ivPostingNormalDelete5 = (ImageView) findViewById(R.id.iv_posting_normal_delete5);
    }

    /**
     * Every click lands in onClick, which dispatches on the view id; the preview images themselves
     * get no listener.
     */
    private void setListeners() {
        ibPostingNormalBack.setOnClickListener(this);
        btnPostingNormalPublish.setOnClickListener(this);
        ibPostingNormalPicture.setOnClickListener(this);
        rlPostingNormalAddimg.setOnClickListener(this);
        ivPostingNormalDelete1.setOnClickListener(this);
        ivPostingNormalDelete2.setOnClickListener(this);
        ivPostingNormalDelete3.setOnClickListener(this);
        ivPostingNormalDelete4.setOnClickListener(this);
        ivPostingNormalDelete5.setOnClickListener(this);
        ibPostingNormalVoice.setOnClickListener(this);
    }

    /**
     * Configures the shared ImagePicker instance; addImage sets the limit again before each pick,
     * because the free-slot count changes.
     */
    private void initImagePicker() {
        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new UILImageLoader());   //设置图片加载器
        imagePicker.setMultiMode(true);    //设置是否为多选模式
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setSelectLimit(maxImageCount);    //最大选择数量
        imagePicker.setCrop(true);        //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(false); //是否按矩形区域保存（单选有效）
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);                       //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);                      //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);                         //保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);                         //保存文件的高度。单位像素

        // Five slots, one for each preview view.
        images = new ImageItem[5];
    }

    /**
     * An id extra of -1, or no extra at all, means a new post whose tags come from the intent; any
     * other id loads that post_draft row into the form.
     */
    private void initData() {
        int id = getIntent().getIntExtra("id", -1);
        if (id != -1) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            Cursor cursor = db.query("post_draft", null, "id=?", new String[]{id + ""}, null, null, null);
            // If no row has that id, the form stays empty and postags stays null; the cursor is
            // closed either way.
            if (cursor.moveToFirst()) {
                etPostingNormalTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
                etPostingNormalContent.setText(cursor.getString(cursor.getColumnIndex("content")));
                postags = cursor.getString(cursor.getColumnIndex("postags"));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } else {
            postags = getIntent().getStringExtra("postags");
        }
    }

    /**
     * Dispatches every click on the screen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_posting_normal_back:
                back();
                break;
            case R.id.ib_posting_normal_picture:
                togglePictures();
                break;
            case R.id.ib_posting_normal_voice:
                startVoiceActivity();
                break;
            case R.id.btn_posting_normal_publish:
                publish();
                break;
            case R.id.iv_posting_normal_delete1:
                // Logs the array length, which stays 5, then frees slot 0.
                LogUtil.e("移除第1个控件时，imges的长度" + images.length);
                // Clearing a slot frees it for the next pick and raises the remaining count by
                // one. The count is not capped, so a later pick recomputes it from the filled
                // slots.
                images[0] = null;
                maxImageCount++;
                rlPostingNormalIv1.setVisibility(View.GONE);
                break;
            // Same steps as slot 1. The freed slot's preview keeps its old bitmap while hidden;
            // the next pick that fills the slot redraws it.
            case R.id.iv_posting_normal_delete2:
                LogUtil.e("移除第2个控件时，imges的长度" + images.length);
                images[1] = null;
                maxImageCount++;
                rlPostingNormalIv2.setVisibility(View.GONE);
                break;
            case R.id.iv_posting_normal_delete3:
                LogUtil.e("移除第3个控件时，imges的长度" + images.length);
                images[2] = null;
                maxImageCount++;
                rlPostingNormalIv3.setVisibility(View.GONE);
                break;
            case R.id.iv_posting_normal_delete4:
                LogUtil.e("移除第4个控件时，imges的长度" + images.length);
                images[3] = null;
                maxImageCount++;
                rlPostingNormalIv4.setVisibility(View.GONE);
                break;
            case R.id.iv_posting_normal_delete5:
                LogUtil.e("移除第5个控件时，imges的长度" + images.length);
                images[4] = null;
                maxImageCount++;
                rlPostingNormalIv5.setVisibility(View.GONE);
                break;
            case R.id.rl_posting_normal_addimg:
                addImage();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the recorder only when RECORD_AUDIO is already granted; otherwise only an explanatory
     * dialog appears and no permission request is made. The recording comes back through
     * onActivityResult under RECORD_VOICE.
     */
    private void startVoiceActivity() {
        if (ContextCompat.checkSelfPermission(PostingNormalActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(PostingNormalActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("权限提示")
                    .setCancelable(false)
                    .setMessage("由于录音权限被禁，该功能无法使用，请打开手机设置->应用程序->E诊断->权限->麦克风，将该权限打开。")
                    .setPositiveButton("我知道了",null)
                    .show();
        } else {
            Intent intent = new Intent(PostingNormalActivity.this, RecordDialogActivity.class);
            startActivityForResult(intent, RECORD_VOICE);
        }
    }

    /**
     * Without a free slot the picker is not opened. Example: with three slots filled, the picker
     * allows two more selections.
     */
    private void addImage() {
        imagePicker.setSelectLimit(maxImageCount);
        if (maxImageCount > 0) {
            Intent intent = new Intent(PostingNormalActivity.this, ImageGridActivity.class);
            startActivityForResult(intent, IMAGE_PICKER);
        } else {
            ToastUtil.showShortToast(PostingNormalActivity.this, "最多只能选择五张图片！");
        }
    }

    /**
     * Flips the picture strip between shown and hidden and plays a matching animation;
     * isPictureShow must stay in step with the real visibility.
     */
    private void togglePictures() {
        if (isPictureShow) {
            hsPostingNormal.setVisibility(View.GONE);
            hsPostingNormal.setAnimation(AnimationUtils.makeOutAnimation(PostingNormalActivity.this, true));
            isPictureShow = false;
        } else {
            hsPostingNormal.setVisibility(View.VISIBLE);
            hsPostingNormal.setAnimation(AnimationUtils.makeInChildBottomAnimation(PostingNormalActivity.this));
            isPictureShow = true;
        }
    }

    /**
     * Shared by the back button and the hardware back key. With both fields empty it finishes at
     * once; otherwise the dialog offers save (saveDraft, then finish), discard (deletePost, then
     * finish) or cancel, which only closes the dialog.
     */
    private void back() {
        if (TextUtils.isEmpty(etPostingNormalTitle.getText().toString()) &&
                TextUtils.isEmpty(etPostingNormalContent.getText().toString())) {
            finish();
        } else {
            new AlertDialog.Builder(PostingNormalActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("提示")
                    .setMessage("帖子尚未发送，是否保存")
                    .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveDraft();
                            finish();
                        }
                    })
                    .setNeutralButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding removes the stored draft only when the screen was opened
                            // from one; a new post has no row to remove.
                            deletePost();
                            finish();
                            ToastUtil.showShortToast(PostingNormalActivity.this, "放弃保存！");
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Deletes the post_draft row whose id came in the intent; with id -1 nothing is deleted.
     */
    private void deletePost() {
        int id = getIntent().getIntExtra("id", -1);
        if (id != -1) {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.delete("post_draft", "id=?", new String[]{id + ""});
        }
    }

    /**
     * Writes uid, title, body, current time and tags to post_draft, updating the row named by the
     * intent id or inserting a new row for id -1. Pictures and voice are not stored in the row.
     */
    private void saveDraft() {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values;
        int id = getIntent().getIntExtra("id", -1);
        if (id != -1) {
            values = new ContentValues();
            values.put("uid", uid);
            values.put("title", etPostingNormalTitle.getText().toString());
            values.put("content", etPostingNormalContent.getText().toString());
            values.put("add_time", CurrentTimeUtil.getCurrentTime());
            values.put("postags", postags);
            // update returns the number of rows changed, so 0 means no row had that id.
            int result = db.update("post_draft", values, "id=?", new String[]{id + ""});
            if (result != 0) {
                ToastUtil.showShortToast(PostingNormalActivity.this, "保存草稿成功！");
            } else {
                ToastUtil.showShortToast(PostingNormalActivity.this, "保存草稿失败！");
            }
        } else {
            values = new ContentValues();
            values.put("uid", uid);
            values.put("title", etPostingNormalTitle.getText().toString());
            values.put("content", etPostingNormalContent.getText().toString());
            values.put("add_time", CurrentTimeUtil.getCurrentTime());
            values.put("postags", postags);
            // insert returns -1 when the row could not be written.
            if (db.insert("post_draft", null, values) != -1) {
                ToastUtil.showShortToast(PostingNormalActivity.this, "保存草稿成功！");
            } else {
                ToastUtil.showShortToast(PostingNormalActivity.this, "保存草稿失败！");
            }
        }
    }

    /**
     * Needs both title and body to be non-empty. The values are copied into fields here because
     * getParams reads them later, when Volley builds the request.
     */
    private void publish() {
        if (!TextUtils.isEmpty(etPostingNormalTitle.getText().toString()) &&
                !TextUtils.isEmpty(etPostingNormalContent.getText().toString())) {
            forumTitle = etPostingNormalTitle.getText().toString();
            forumContent = etPostingNormalContent.getText().toString();
            // Maps the wheel index to a category id, in the label order from initViews; an index
            // outside 0 to 4 keeps the previous catId.
            switch (wvPostingNormal.getSelected()) {
                case 0:
                    catId = "350";
                    break;
                case 1:
                    catId = "349";
                    break;
                case 2:
                    catId = "348";
                    break;
                case 3:
                    catId = "345";
                    break;
                case 4:
                    catId = "347";
                    break;
                default:
                    break;
            }
            // maxImageCount is 5 while no slot holds a picture: the image task is skipped and no
            // picture is sent, even if an earlier failed publish had encoded some.
            if (maxImageCount == 5) {
                imagesData = "";
                sendPost();
            } else {
                // Encoding runs off the main thread, and the task calls sendPost itself when it is
                // done.
                ImageDataTask imageDataTask = new ImageDataTask();
                imageDataTask.execute();
            }
        } else {
            Toast.makeText(PostingNormalActivity.this, "标题或详情不能为空！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a cancelable spinner, then posts the form fields with Volley on a new RequestQueue
     * built for this call. Volley delivers both listeners on the main thread, and each dismisses
     * the dialog.
     */
    private void sendPost() {
        // Read as final so the response listener can tell a post made from a draft from a new one.
        final int id = getIntent().getIntExtra("id", -1);
        progressDialog = new ProgressDialog(PostingNormalActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在上传数据...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();

        String url = "https://forum-host.example/app/forum.php?ForumInsert";
        //创建一个RequestQueue对象
        RequestQueue queue = Volley.newRequestQueue(PostingNormalActivity.this);
        //发送一条字符串请求
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The body is cut at its first "{" so that anything the server prints
                        // before the JSON is dropped; a body with no "{" is kept whole and fails
                        // to parse below.
                        String response = s.substring(Math.max(0, s.indexOf("{")));
                        try {
                            JSONObject object = new JSONObject(response);
                            String result = object.getString("code");
                            // Only a code of "yes" counts as success. Any other code, or a body
                            // that fails to parse, shows the failure toast and leaves the screen
                            // open for another try.
                            if ("yes".equals(result)) {
                                Toast.makeText(PostingNormalActivity.this, "发帖成功！", Toast.LENGTH_SHORT).show();
                                // A post made from a draft removes the draft row; a new post
                                // reports RESULT_OK to the caller instead.
                                if (id != -1) {
                                    deletePost();
                                    finish(); //删除草稿后关闭当前页面
                                } else {
                                    Intent intent = new Intent();
                                    PostingNormalActivity.this.setResult(RESULT_OK, intent);
                                    finish();
                                }
                                //广播发帖成功
                                Intent intent = new Intent("jalnonia.action.POST_SUCCESS");
                                // The broadcast is sent in both cases, after finish has been
                                // called.
                                PostingNormalActivity.this.sendBroadcast(intent);
                            } else {
                                Toast.makeText(PostingNormalActivity.this, "发帖失败！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(PostingNormalActivity.this, "发帖失败！", Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(PostingNormalActivity.this, "网络异常，请检查网络！", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }) {
            // Volley calls this when it builds the form body, so it reads the field values current
            // at that moment; the keys are sent exactly as written here.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("forum_title", forumTitle);
                params.put("forum_detial", forumContent);
                params.put("cat_id", catId);
                params.put("postags", postags);
                params.put("images", imagesData);
                params.put("voice", voiceData);
                return params;
            }
        };
        // Adding the request to the queue starts it, and the result arrives in one of the two
        // listeners.
        queue.add(stringRequest);
    }

    /**
     * 处理图片数据的异步任务类ImageDataTask
     */

    private class ImageDataTask extends AsyncTask<Void, Void, ArrayList<String>> {

        /**
         * Shows the shared progress dialog on the main thread before encoding starts;
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showDialog(PostingNormalActivity.this, "正在处理图片数据...");
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // Walks the slots in index order and skips empty ones, so the pictures keep slot order
            // with the gaps closed.
            ArrayList<String> list = new ArrayList<>();
            // Each file path is wrapped as a file URI, loaded synchronously into a bitmap and
            // Base64-encoded, all on the background thread.
            for (ImageItem image : images) {
                if (image != null) {
                    String imageUrl = ImageDownloader.Scheme.FILE.wrap(image.path);
                    //返回图片的一个bitmap对象
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
                    //图片编码
                    String imageData = Base64Util.bitmap2Base64(bitmap);
                    list.add(imageData);
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            // Joins the strings with commas and no trailing comma: pictures A, B and C give
            // "A,B,C", and one picture gives just "A". The result replaces imagesData before
            // sendPost reads it through getParams.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                if (i == strings.size() - 1) {
                    sb.append(strings.get(i));
                } else {
                    sb.append(strings.get(i));
                    sb.append(",");
                }
            }
            imagesData = sb.toString();
            ProgressDialogUtil.dismissDialog();
            sendPost();
        }
    }

    /**
     * The hardware back key is consumed and routed to back(), so leaving with text in either field
     * goes through the save dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles results from both the picture picker and the recorder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picture branch is chosen by the picker's result code; a null intent or a different
        // request code under that result code shows the no-data toast.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == IMAGE_PICKER) {
                //得到选中的图片
                ArrayList<ImageItem> imageDatas = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                //把选中的图片依次放入images的空位
                for (Iterator<ImageItem> it = imageDatas.iterator(); it.hasNext(); ) {
                    // Each picked item goes into the lowest free slot. Example: with slots 0 and 2
                    // filled and two pictures picked, they land in slots 1 and 3. addImage set the
                    // picker limit to the free-slot count before the picker opened.
                    for (int i = 0; i < images.length; i++) {
                        if (images[i] == null) {
                            images[i] = it.next();
                            it.remove();
                            break;
                        }
                    }
                }
                DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.medicine_image_loading)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // Free slots are recounted from scratch rather than adjusted, so the count matches
                // the slots after any mix of picks and deletes. Example: four filled slots leave
                // 1.
                maxImageCount = 5;
                for (int i = 0; i < images.length; i++) {
                    if (images[i] != null) {
                        // Only filled slots are redrawn and shown; the containers of empty slots
                        // keep the visibility that earlier deletes gave them.
                        String imageUrl = ImageDownloader.Scheme.FILE.wrap(images[i].path);
                        ImageLoader.getInstance().displayImage(imageUrl, imageViews.get(i), imageOptions);
                        rlImageContainer.get(i).setVisibility(View.VISIBLE);
                        // maxImageCount counts the free slots: each filled slot takes one.
                        maxImageCount--;
                        LogUtil.e("maxImageCount的值：" + maxImageCount);
                    }
                }
            } else {
                ToastUtil.showShortToast(this, "没有数据！");
            }
        } else if (requestCode == RECORD_VOICE) {
            // Reached only for RECORD_VOICE when the result code was not the picker's; results
            // other than OK and canceled leave voiceData and the marker as they were.
            if (resultCode == RESULT_OK) {
                // voiceData is replaced on each successful recording; on cancel the marker is
                // hidden and the earlier recording is dropped with it.
                voiceData = data.getStringExtra("audio_data");
                ivPostingNormalVoiceHong.setVisibility(View.VISIBLE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                voiceData = "";
                ivPostingNormalVoiceHong.setVisibility(View.INVISIBLE);
            }
        }
    }
}
