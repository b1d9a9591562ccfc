/*
 * Lets a signed-in user compose and submit a vote post: a title, body text, two to ten options,
 * single- or multiple-choice mode, a validity period, a discussion area, an optional voice clip
 * and up to five images. The state lives in fields: the visible option count, five fixed image
 * slots with a free-slot counter, and the string parameters that the spinners, the radio group and
 * returning activities fill in. Publishing first runs isInputLegitimacy. It then calls publish
 * directly when no image slot is filled, or runs ImageDataTask, which Base64-encodes the images
 * off the main thread and then calls publish. publish sends one Volley POST and, when the server's
 * code is "yes", broadcasts a success action and closes the screen.
 */
package com.jalnonia.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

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
import com.jalnonia.app.utils.FilterEmojiUtil;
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
import com.xw.repo.xedittext.XEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One activity acts as the listener for clicks, the radio group and both spinners, so each
 * callback switches on the view or item id to decide what to do.
 */
public class PostingVoteActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, Consts {

    private ImageButton ibPostingVoteBack;//返回按钮
    private RadioGroup rgPostingVoteType;//投票的单选和多选
    private EditText etPostingVoteTitle;//输入标题
    private EditText etPostingVoteContent;//输入内容
    private ImageView ivPostingVotePicture;//显示或隐藏图片区域的按钮
    private ImageView ivPostingVoteVoice;//添加语音按钮
    private ImageButton ibPostingVotePlus;//增加选项的加号按钮
    private ImageButton ibPostingVoteMinus;//删除选项的减号按钮
    private Spinner spPostingVoteValidity;//投票的有效期限
    private Spinner spPostingVoteType;//帖子要发布在的科室
    private Button btnPostingVotePublish;//发布按钮
    private ImageView ivPostingVoteVoiceHong;//提示已经添加了语音的小红圆点图标
    private HorizontalScrollView hsPostingVote;//展示图片的ScrollView
    private ImageView ivPostingVotePictureHong;//提示已经添加了图片的小红圆点图标
    /**
     * The ten option rows, in display order; only the first optionCount of them are meant to be
     * visible.
     */
    private List<LinearLayout> llOptions;
    /**
     * The ten option inputs, with the same indexes as llOptions. Validation and getOptionData read
     * only indexes below optionCount.
     */
    private List<XEditText> etOptions;
    /**
     * The five preview images; index i shows the picture held in images[i].
     */
    private List<ImageView> imageViews;
    /**
     * The five preview containers with the same indexes as imageViews. A container is made visible
     * when its slot is filled and hidden again when that slot's delete button is tapped.
     */
    private List<RelativeLayout> rlImageContainer;
    private RelativeLayout rlPostingVoteIv1;
    private RelativeLayout rlPostingVoteIv2;
    private RelativeLayout rlPostingVoteIv3;
    private RelativeLayout rlPostingVoteIv4;
    private RelativeLayout rlPostingVoteIv5;
    private ImageView ivPostingVoteDelete1;
    private ImageView ivPostingVoteDelete2;
    private ImageView ivPostingVoteDelete3;
    private ImageView ivPostingVoteDelete4;
    private ImageView ivPostingVoteDelete5;
    private RelativeLayout rlPostingVoteAddimg;

    /**
     * Sent as tptype; onCheckedChanged sets "1" for single choice and "2" for multiple choice.
     */
    private String singleOrMultiple = "1";//单选或多选
    /**
     * Kept between 2 and 10 by addOptions and minusOptions. It is the number of leading rows that
     * are validated and uploaded.
     */
    private int optionCount = 3;//选项的数量,默认为3个
    /**
     * Sent as tptime; onItemSelected sets it to "1", "7", "30" or "0" from the validity spinner.
     */
    private String validityTime = "1";//投票的有效时间, 表示一天
    /**
     * Stays empty until a real area is chosen in the type spinner. isInputLegitimacy refuses to
     * publish while it is empty.
     */
    private String postDepartment = "";//帖子发布的科室
    private String uid = "";//当前登录用户的id
    /**
     * Rebuilt by getOptionData at the start of every publish, so its earlier value is never used.
     */
    private String optionData = "";//上传给服务器表示多个选项内容的字符串参数
    /**
     * Filled from the recording screen's "audio_data" extra, and reset to empty when that screen
     * returns a cancel.
     */
    private String voiceData = "";//上传给服务器表示语音数据的字符串参数
    /**
     * Set to empty in posting when there are no images, otherwise built by ImageDataTask just
     * before publish reads it.
     */
    private String imagesData = "";//上传给服务器的以逗号分隔的图片数据
    private ImagePicker imagePicker;//图片选择器
    /**
     * Five fixed slots, where null means free. Deletion nulls a slot without shifting the others,
     * so filled slots can have gaps, for example slots 1 and 3 filled and slot 0 empty.
     */
    private ImageItem[] images;//暂存选中图片的数组
    /**
     * Number of free image slots, from 5 down to 0. A delete adds one, and each picker result
     * recomputes it as 5 minus the filled slots. It is also the picker's selection limit.
     */
    private int maxImageCount = 5;//还能选择的图片数量,默认是5张
    private boolean isPictureShow = false;//是否展示图片,默认不展示
    private static final int RECORD_VOICE = 66;//录音
    private static final int IMAGE_PICKER = 88;//图片选择器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//没有标题
        setContentView(R.layout.activity_posting_vote);
        // The uid comes from user_info first, then third_login, and stays empty if neither store
        // has the key.
        SharedPreferences user_info = getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences third_login = getSharedPreferences("third_login", MODE_PRIVATE);
        if (user_info.contains("uid")) {
            uid = user_info.getString("uid", "");
        } else if (third_login.contains("uid")) {
            uid = third_login.getString("uid", "");
        }

        // Views must be looked up before the listeners and the emoji filters below are attached to
        // them, so this order is required.
        initViews();
        setListeners();
        initImagePicker();
        // setFilters replaces any filters the layout set on these fields. The option fields get
        // the same filter in the loop below.
        etPostingVoteTitle.setFilters(FilterEmojiUtil.getInputFilters());
        etPostingVoteContent.setFilters(FilterEmojiUtil.getInputFilters());
        for (EditText editText : etOptions) {//过滤emoji表情输入
            editText.setFilters(FilterEmojiUtil.getInputFilters());
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        ibPostingVoteBack = (ImageButton) findViewById(R.id.ib_posting_vote_back);
        rgPostingVoteType = (RadioGroup) findViewById(R.id.rg_posting_vote_type);
        etPostingVoteTitle = (EditText) findViewById(R.id.et_posting_vote_title);
        etPostingVoteContent = (EditText) findViewById(R.id.et_posting_vote_content);
        ivPostingVotePicture = (ImageView) findViewById(R.id.iv_posting_vote_picture);
        ivPostingVoteVoice = (ImageView) findViewById(R.id.iv_posting_vote_voice);
        ibPostingVotePlus = (ImageButton) findViewById(R.id.ib_posting_vote_plus);
        ibPostingVoteMinus = (ImageButton) findViewById(R.id.ib_posting_vote_minus);
        spPostingVoteValidity = (Spinner) findViewById(R.id.sp_posting_vote_validity);
        spPostingVoteType = (Spinner) findViewById(R.id.sp_posting_vote_type);
        btnPostingVotePublish = (Button) findViewById(R.id.btn_posting_vote_publish);
        ivPostingVoteVoiceHong = (ImageView) findViewById(R.id.iv_posting_vote_voice_hong);
        hsPostingVote = (HorizontalScrollView) findViewById(R.id.hs_posting_vote);
        ivPostingVotePictureHong = (ImageView) findViewById(R.id.iv_posting_vote_picture_hong);
        LinearLayout llPostingVoteOption1 = (LinearLayout) findViewById(R.id.ll_posting_vote_option1);
        LinearLayout llPostingVoteOption2 = (LinearLayout) findViewById(R.id.ll_posting_vote_option2);
        LinearLayout llPostingVoteOption3 = (LinearLayout) findViewById(R.id.ll_posting_vote_option3);
        LinearLayout llPostingVoteOption4 = (LinearLayout) findViewById(R.id.ll_posting_vote_option4);
        LinearLayout llPostingVoteOption5 = (LinearLayout) findViewById(R.id.ll_posting_vote_option5);
        LinearLayout llPostingVoteOption6 = (LinearLayout) findViewById(R.id.ll_posting_vote_option6);
        LinearLayout llPostingVoteOption7 = (LinearLayout) findViewById(R.id.ll_posting_vote_option7);
        LinearLayout llPostingVoteOption8 = (LinearLayout) findViewById(R.id.ll_posting_vote_option8);
        LinearLayout llPostingVoteOption9 = (LinearLayout) findViewById(R.id.ll_posting_vote_option9);
        LinearLayout llPostingVoteOption10 = (LinearLayout) findViewById(R.id.ll_posting_vote_option10);
        XEditText etPostingVoteOption1 = (XEditText) findViewById(R.id.et_posting_vote_option1);
        XEditText etPostingVoteOption2 = (XEditText) findViewById(R.id.et_posting_vote_option2);
        XEditText etPostingVoteOption3 = (XEditText) findViewById(R.id.et_posting_vote_option3);
        XEditText etPostingVoteOption4 = (XEditText) findViewById(R.id.et_posting_vote_option4);
        XEditText etPostingVoteOption5 = (XEditText) findViewById(R.id.et_posting_vote_option5);
        XEditText etPostingVoteOption6 = (XEditText) findViewById(R.id.et_posting_vote_option6);
        XEditText etPostingVoteOption7 = (XEditText) findViewById(R.id.et_posting_vote_option7);
        XEditText etPostingVoteOption8 = (XEditText) findViewById(R.id.et_posting_vote_option8);
        XEditText etPostingVoteOption9 = (XEditText) findViewById(R.id.et_posting_vote_option9);
        XEditText etPostingVoteOption10 = (XEditText) findViewById(R.id.et_posting_vote_option10);
        // Index i of llOptions and etOptions refer to the same option row. addOptions and
        // minusOptions rely on this to show or hide and clear the right row.
        llOptions = new ArrayList<>();
        llOptions.add(llPostingVoteOption1);
        llOptions.add(llPostingVoteOption2);
        llOptions.add(llPostingVoteOption3);
        llOptions.add(llPostingVoteOption4);
        llOptions.add(llPostingVoteOption5);
        llOptions.add(llPostingVoteOption6);
        llOptions.add(llPostingVoteOption7);
        llOptions.add(llPostingVoteOption8);
        llOptions.add(llPostingVoteOption9);
        llOptions.add(llPostingVoteOption10);
        etOptions = new ArrayList<>();
        etOptions.add(etPostingVoteOption1);
        etOptions.add(etPostingVoteOption2);
        etOptions.add(etPostingVoteOption3);
        etOptions.add(etPostingVoteOption4);
        etOptions.add(etPostingVoteOption5);
        etOptions.add(etPostingVoteOption6);
        etOptions.add(etPostingVoteOption7);
        etOptions.add(etPostingVoteOption8);
        etOptions.add(etPostingVoteOption9);
        etOptions.add(etPostingVoteOption10);
        ImageView ivPostingVotePreview1 = (ImageView) findViewById(R.id.iv_posting_vote_preview1);
        ImageView ivPostingVotePreview2 = (ImageView) findViewById(R.id.iv_posting_vote_preview2);
        ImageView ivPostingVotePreview3 = (ImageView) findViewById(R.id.iv_posting_vote_preview3);
        ImageView ivPostingVotePreview4 = (ImageView) findViewById(R.id.iv_posting_vote_preview4);
        ImageView ivPostingVotePreview5 = (ImageView) findViewById(R.id.iv_posting_vote_preview5);
        // Order must match the image slots: preview i displays images[i].
        imageViews = new ArrayList<>();
        imageViews.add(ivPostingVotePreview1);
        imageViews.add(ivPostingVotePreview2);
        imageViews.add(ivPostingVotePreview3);
        imageViews.add(ivPostingVotePreview4);
        imageViews.add(ivPostingVotePreview5);
        rlPostingVoteIv1 = (RelativeLayout) findViewById(R.id.rl_posting_vote_iv1);
        rlPostingVoteIv2 = (RelativeLayout) findViewById(R.id.rl_posting_vote_iv2);
        rlPostingVoteIv3 = (RelativeLayout) findViewById(R.id.rl_posting_vote_iv3);
        rlPostingVoteIv4 = (RelativeLayout) findViewById(R.id.rl_posting_vote_iv4);
        rlPostingVoteIv5 = (RelativeLayout) findViewById(R.id.rl_posting_vote_iv5);
        // Order must match images and imageViews so that deleting slot i hides the container that
        // showed it.
        rlImageContainer = new ArrayList<>();
        rlImageContainer.add(rlPostingVoteIv1);
        rlImageContainer.add(rlPostingVoteIv2);
        rlImageContainer.add(rlPostingVoteIv3);
        rlImageContainer.add(rlPostingVoteIv4);
        rlImageContainer.add(rlPostingVoteIv5);
        ivPostingVoteDelete1 = (ImageView) findViewById(R.id.iv_posting_vote_delete1);
        ivPostingVoteDelete2 = (ImageView) findViewById(R.id.iv_posting_vote_delete2);
        ivPostingVoteDelete3 = (ImageView) findViewById(R.id.iv_posting_vote_delete3);
        ivPostingVoteDelete4 = (ImageView) findViewById(R.id.iv_posting_vote_delete4);
        ivPostingVoteDelete5 = (ImageView) findViewById(R.id.iv_posting_vote_delete5);
        rlPostingVoteAddimg = (RelativeLayout) findViewById(R.id.rl_posting_vote_addimg);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        ibPostingVoteBack.setOnClickListener(this);
        rgPostingVoteType.setOnCheckedChangeListener(this);
        ibPostingVotePlus.setOnClickListener(this);
        ibPostingVoteMinus.setOnClickListener(this);
        spPostingVoteValidity.setOnItemSelectedListener(this);
        spPostingVoteType.setOnItemSelectedListener(this);
        btnPostingVotePublish.setOnClickListener(this);
        ivPostingVoteVoice.setOnClickListener(this);
        ivPostingVotePicture.setOnClickListener(this);
        rlPostingVoteAddimg.setOnClickListener(this);
        ivPostingVoteDelete1.setOnClickListener(this);
        ivPostingVoteDelete2.setOnClickListener(this);
        ivPostingVoteDelete3.setOnClickListener(this);
        ivPostingVoteDelete4.setOnClickListener(this);
        ivPostingVoteDelete5.setOnClickListener(this);

        // Once the content is longer than 20 characters, a touch stops the parent from
        // intercepting the gesture, so the field can scroll its own text instead of the page.
        etPostingVoteContent.setOnTouchListener(new View.OnTouchListener() {//内容较长时让父布局不拦截触摸事件,以便EditText内部滚动
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (etPostingVoteContent.getText().length() > 20) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event unconsumed, so the EditText still handles the
                // touch normally.
                return false;
            }
        });
    }

    /**
     * 初始化ImagePicker
     */
    private void initImagePicker() {
        // The picker is a shared singleton, so the settings below apply to every later launch of
        // ImageGridActivity. addImage resets the limit each time before it opens the picker.
        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new UILImageLoader());   //设置图片加载器
        imagePicker.setMultiMode(true); //是否开启多选模式
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setSelectLimit(maxImageCount);    //选中数量限制
        imagePicker.setCrop(true);        //允许裁剪
        imagePicker.setSaveRectangle(false); //是否按矩形区域保存
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);   //裁剪框的宽度。单位像素
        imagePicker.setFocusHeight(800);  //裁剪框的高度。单位像素
        imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度。单位像素
        // Five slots, matching the five preview views and the initial maxImageCount of 5.
        images = new ImageItem[5];
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_posting_vote_back://返回按钮
                finish();
                break;
            case R.id.iv_posting_vote_picture://显示或隐藏图片区域
                togglePictures();
                break;
            case R.id.iv_posting_vote_voice://添加语音
                startVoiceActivity();
                break;
            case R.id.ib_posting_vote_plus://增加选项
                addOptions();
                break;
            case R.id.ib_posting_vote_minus://删除选项
                minusOptions();
                break;
            case R.id.iv_posting_vote_delete1://删除第1张图片
                // Freeing a slot leaves a gap in images. The next picker result fills the lowest
                // null slots first, so a new picture may land before older ones.
                images[0] = null;
                maxImageCount += 1;
                rlPostingVoteIv1.setVisibility(View.GONE);
                break;
            case R.id.iv_posting_vote_delete2://删除第2张图片
                images[1] = null;
                maxImageCount += 1;
                rlPostingVoteIv2.setVisibility(View.GONE);
                break;
            case R.id.iv_posting_vote_delete3://删除第3张图片
                images[2] = null;
                maxImageCount += 1;
                rlPostingVoteIv3.setVisibility(View.GONE);
                break;
            case R.id.iv_posting_vote_delete4://删除第4张图片
                images[3] = null;
                maxImageCount += 1;
                rlPostingVoteIv4.setVisibility(View.GONE);
                break;
            case R.id.iv_posting_vote_delete5://删除第5张图片
                images[4] = null;
                maxImageCount += 1;
                rlPostingVoteIv5.setVisibility(View.GONE);
                break;
            case R.id.rl_posting_vote_addimg://添加图片按钮
                addImage();
                break;
            case R.id.btn_posting_vote_publish://发布按钮
                posting();
                break;
            default:
                break;
        }

        // Runs after every click, so the red dot tracks maxImageCount whichever branch changed it.
        // For example, after deleting the only image the count returns to 5 and the dot is hidden.
        if (maxImageCount < 5) {//是否要展示添加图片的红色圆点标识
            ivPostingVotePictureHong.setVisibility(View.VISIBLE);
        } else {
            ivPostingVotePictureHong.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 添加图片
     */
    private void addImage() {
        // Limits the picker to the free slots, so that onActivityResult can place every returned
        // item. For example, with 3 slots filled the limit becomes 2.
        imagePicker.setSelectLimit(maxImageCount);
        // When all five slots are full the picker is not opened, and a toast explains the
        // five-image maximum.
        if (maxImageCount > 0) {
            Intent intent = new Intent(this, ImageGridActivity.class);
            startActivityForResult(intent, IMAGE_PICKER);
        } else {
            ToastUtil.showShortToast(this, "最多只能选择五张图片！");
        }
    }

    /**
     * 切换显隐贴图控件
     */
    private void togglePictures() {
        // isPictureShow mirrors the scroll view's visibility, so each tap flips both the view and
        // the flag.
        if (isPictureShow) {
            hsPostingVote.setVisibility(View.GONE);
            hsPostingVote.setAnimation(AnimationUtils.makeOutAnimation(this, true));
            isPictureShow = false;
        } else {
            hsPostingVote.setVisibility(View.VISIBLE);
            hsPostingVote.setAnimation(AnimationUtils.makeInAnimation(this, true));
            isPictureShow = true;
        }
    }

    /**
     * 启动添加语音的Activity
     */
    private void startVoiceActivity() {
        // Only checks the microphone permission and does not request it. When it is missing, a
        // dialog tells the user to enable it in system settings, and the recorder is not started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager
                .PERMISSION_GRANTED) {
            new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("权限提示")
                    .setCancelable(false)
                    .setMessage("由于录音权限被禁，该功能无法使用，请打开手机设置->应用程序->本应用->权限->麦克风，将该权限打开。")
                    .setPositiveButton("我知道了", null)
                    .show();
        } else {
            // The result comes back in onActivityResult under RECORD_VOICE, carrying the recording
            // as a string extra.
            Intent intent = new Intent(this, RecordDialogActivity.class);
            startActivityForResult(intent, RECORD_VOICE);
        }
    }

    /**
     * 发帖
     */
    private void posting() {
        if (isInputLegitimacy()) {
            // maxImageCount of 5 means no slot is filled, so the upload can go straight out with
            // an empty images parameter. Otherwise the images must be encoded first.
            if(maxImageCount == 5){
                imagesData = "";
                publish();
            }else{
                // A new task is created for each publish, since an AsyncTask instance can be
                // executed only once. It calls publish itself when it finishes.
                ImageDataTask imageDataTask = new ImageDataTask();
                imageDataTask.execute();
            }
        }
    }

    /**
     * 判断输入是否合法
     */
    private boolean isInputLegitimacy() {
        // Checks run in order: title, then content, then area, then options. Only the first
        // failing field is reported, and each check trims whitespace, so blank input counts as
        // empty.
        boolean isInputLegitimacy = true;
        if (TextUtils.isEmpty(etPostingVoteTitle.getText().toString().trim())) {
            ToastUtil.showShortToast(this, "请输入标题");
            isInputLegitimacy = false;
        } else if (TextUtils.isEmpty(etPostingVoteContent.getText().toString().trim())) {
            ToastUtil.showShortToast(this, "请输入帖子内容");
            isInputLegitimacy = false;
        } else if ("".equals(postDepartment)) {
            ToastUtil.showShortToast(this, "请选择相关交流区");
            isInputLegitimacy = false;
        } else { //判断多个选项
            // Only the first optionCount inputs are checked. An empty option returns false at
            // once, before any duplicate comparison for it.
            for(int i=0;i<optionCount;i++){
                if(TextUtils.isEmpty(etOptions.get(i).getText().toString().trim())){
                    ToastUtil.showShortToast(this, "选项不能为空");
                    isInputLegitimacy = false;
                    return isInputLegitimacy;
                }
                // Compares option i with every later visible option after trimming. A match marks
                // the input invalid and stops the comparisons for i, but the outer loop still
                // checks the later options.
                for(int j=i+1;j<optionCount;j++){
                    if (etOptions.get(i).getText().toString().trim().equals(etOptions.get(j).getText().toString().trim())){
                        ToastUtil.showShortToast(this,"选项不能重复！");
                        isInputLegitimacy = false;
                        break;
                    }
                }
            }
        }
        return isInputLegitimacy;
    }

    /**
     * 上传操作
     */
    private void publish() {

        // Options, title and content are read at call time, so the request carries whatever the
        // fields held when publish was called, including text typed while images were being
        // encoded.
        optionData = getOptionData();
        final String forumTitle = etPostingVoteTitle.getText().toString();
        final String forumDetail = etPostingVoteContent.getText().toString();

        ProgressDialogUtil.showDialog(this, "正在上传数据...");
        String url = "https://www.forum-server.example/app/forum.php?Vote";
        // A fresh request queue is created for each publish instead of being shared across calls.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    LogUtil.e(s);
                    // Skips any text before the first "{" so that only the JSON object is parsed.
                    // If there is no "{", indexOf returns -1 and substring throws, which the catch
                    // below reports as an error.
                    String response = s.substring(s.indexOf("{"));
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("code");
                    // Success is decided only by the "code" field being exactly "yes". Any other
                    // value shows a failure toast and leaves the screen open.
                    if ("yes".equals(result)) {
                        ToastUtil.showShortToast(PostingVoteActivity.this, "发帖成功");
                        ProgressDialogUtil.dismissDialog();
                        // Sends the post-success broadcast before the activity finishes.
                        Intent intent = new Intent("jalnonia.action.POST_SUCCESS");
                        sendBroadcast(intent);
                        finish();
                    }else{
                        ToastUtil.showShortToast(PostingVoteActivity.this, "发帖失败");
                        ProgressDialogUtil.dismissDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showShortToast(PostingVoteActivity.this, "发生错误，发帖失败");
                    ProgressDialogUtil.dismissDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShortToast(PostingVoteActivity.this, "网络异常，发帖失败");
                ProgressDialogUtil.dismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("cat_id", postDepartment);
                params.put("forum_title", forumTitle);
                params.put("forum_detial", forumDetail);
                params.put("uid", uid);
                params.put("postags", "4");//投票帖的标签为4
                params.put("images", imagesData);
                params.put("voice", voiceData);
                params.put("tptype", singleOrMultiple);
                params.put("tpoption", optionData);
                params.put("tptime", validityTime);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * 获取多个选项内容
     */
    private String getOptionData() {
        // Joins the visible options with commas and adds no comma after the last one. For example,
        // with optionCount 3 and inputs "A", "B", "C", the result is "A,B,C". The text is not
        // trimmed here, unlike during validation.
        StringBuilder stringBuilder = new StringBuilder();
        for(int i=0;i<optionCount;i++){
            if(i == optionCount-1){
                stringBuilder.append(etOptions.get(i).getText().toString());
            }else{
                stringBuilder.append(etOptions.get(i).getText().toString());
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 增加选项的个数
     */
    private void addOptions() {
        // optionCount 10 means all rows are showing, so llOptions.get(optionCount) would be out of
        // range. The toast guards that case.
        if (optionCount >= 10) {
            ToastUtil.showShortToast(this,"不能超过10个选项！");
        } else {
            // Shows the first hidden row, at index optionCount, and counts it only if it really
            // was hidden. For example, going from 3 to 4 reveals index 3.
            if (llOptions.get(optionCount).getVisibility() == View.GONE) {
                llOptions.get(optionCount).setVisibility(View.VISIBLE);
                optionCount++;
                LogUtil.e("增加方法：optionCount = " + optionCount);
            }
        }
    }

    /**
     * 减少选项的个数
     */
    private void minusOptions() {
        // Keeps at least two options. For example, with optionCount 2 the minus button only shows
        // a toast.
        if (optionCount <= 2) {
            ToastUtil.showShortToast(this,"不能少于2个选项！");
        } else {
            // Removes the last visible row, at index optionCount - 1.
            if (llOptions.get(optionCount - 1).getVisibility() == View.VISIBLE) {
                // Clearing the text first means a row that is shown again later starts empty
                // instead of bringing back an old option.
                etOptions.get(optionCount-1).setText("");//清除数据
                llOptions.get(optionCount - 1).setVisibility(View.GONE);
                optionCount--;
                LogUtil.e("删除方法：optionCount = " + optionCount);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {//单选还是多选
        // Ids other than the two buttons leave singleOrMultiple unchanged.
        switch (checkedId) {
            case R.id.rb_posting_vote_single://单选
                singleOrMultiple = "1";
                break;
            case R.id.rb_posting_vote_multiple://多选
                singleOrMultiple = "2";
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {//Spinner选择监听
        switch (parent.getId()) {
            case R.id.sp_posting_vote_validity://投票有效时间Spinner
                // Looks up the label at the chosen position in the validity array, maps it to an
                // index, then to a value. For example, "一周" gives index 1, which gives "7". A
                // label not listed leaves validityTime as it was.
                String[] validity = getResources().getStringArray(R.array.validity);
                int validityItem = -1;
                switch (validity[position]) {
                    case "一天"://表示一天
                        validityItem = 0;
                        break;
                    case "一周"://表示一周
                        validityItem = 1;
                        break;
                    case "一月"://表示一个月
                        validityItem = 2;
                        break;
                    case "手动"://表示手动删除
                        validityItem = 3;
                        break;
                    default:
                        break;
                }
                // The values follow the field's own meaning: "1" for one day, "7" for one week,
                // "30" for one month, and "0" for manual deletion.
                switch (validityItem) {
                    case 0:
                        validityTime = "1";
                        break;
                    case 1:
                        validityTime = "7";
                        break;
                    case 2:
                        validityTime = "30";
                        break;
                    case 3:
                        validityTime = "0";
                        break;
                    default:
                        break;
                }
                LogUtil.e("投票有效期：" + validityTime);
                break;
            case R.id.sp_posting_vote_type://投票选择所在的交流区
                // Same two-step mapping for the area. The label picks an index and the index picks
                // the cat_id value. The placeholder label maps to an empty string, which blocks
                // publishing.
                String[] types = getResources().getStringArray(R.array.type);
                String type = types[position];
                int ii = -1;
                switch (type) {
                    case "选择相关交流区":
                        ii = 0;
                        break;
                    case "骨科相关交流区":
                        ii = 1;
                        break;
                    case "神经内科相关交流区":
                        ii = 2;
                        break;
                    case "影像科相关交流区":
                        ii = 3;
                        break;
                    case "神经外科相关交流区":
                        ii = 4;
                        break;
                    case "儿科相关交流区":
                        ii = 5;
                        break;
                }
                // A label that is not listed leaves ii at -1, and then no case matches, so
                // postDepartment keeps its previous value.
                switch (ii) {
                    case 0:
                        postDepartment = "";
                        break;
                    case 1:
                        postDepartment = "350";
                        break;
                    case 2:
                        postDepartment = "349";
                        break;
                    case 3:
                        postDepartment = "348";
                        break;
                    case 4:
                        postDepartment = "345";
                        break;
                    case 5:
                        postDepartment = "347";
                        break;
                }
                LogUtil.e("帖子科室：" + types[position] + "=" + postDepartment);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORD_VOICE) {//如果是语音页面发来的数据
            if (resultCode == RESULT_OK) {//录音成功
                // Replaces any earlier recording and shows the red dot that marks a voice clip as
                // attached.
                voiceData = data.getStringExtra("audio_data");
                ivPostingVoteVoiceHong.setVisibility(View.VISIBLE);
            } else if (resultCode == RESULT_CANCELED) {//取消录音
                // A cancelled recording drops any earlier clip, so voice is uploaded empty.
                voiceData = "";
                ivPostingVoteVoiceHong.setVisibility(View.INVISIBLE);
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {//图片选择器返回了选中结果
            if (data != null && requestCode == IMAGE_PICKER) {//图片选择页面返回数据
                ivPostingVotePictureHong.setVisibility(View.VISIBLE);
                ArrayList<ImageItem> imageDatas = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                // Moves each returned item into the lowest free slot. For example, with slots 0
                // and 2 filled and two images returned, they go into slots 1 and 3.
                Iterator<ImageItem> iterator = imageDatas.iterator();
                while (iterator.hasNext()){
                    for(int i=0;i<images.length;i++){
                        if(images[i] == null){
                            images[i] = iterator.next();
                            iterator.remove();
                            break;
                        }
                    }
                }
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.mipmap.medicine_image_loading)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // Recomputed from scratch as 5 minus the filled slots, rather than adjusted step
                // by step. In the example above, 4 filled slots leave 1 free.
                maxImageCount = 5;
                for(int i=0;i<images.length;i++){
                    if(images[i] != null) {
                        // Every filled slot is redisplayed from its local file path, including
                        // pictures chosen earlier.
                        String imageUrl = ImageDownloader.Scheme.FILE.wrap(images[i].path);
                        ImageLoader.getInstance().displayImage(imageUrl, imageViews.get(i), options);
                        rlImageContainer.get(i).setVisibility(View.VISIBLE);
                        maxImageCount--;
                        LogUtil.e("maxImageCount的值：" + maxImageCount);
                    }
                }

            }else{
                ToastUtil.showShortToast(this,"没有数据！");
            }
        }
    }

    /**
     * Encodes the filled image slots off the main thread. It shows a progress dialog before it
     * starts, and when it finishes it stores the joined result in imagesData and then starts the
     * upload.
     */
    private class ImageDataTask extends AsyncTask<Void,Void,ArrayList<String>>{
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showDialog(PostingVoteActivity.this,"正在处理图片数据...");
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // Results follow slot order and skip empty slots. For example, with slots 1 and 3
            // filled, the list holds two entries, slot 1 first.
            ArrayList<String> data = new ArrayList<>();
            for(ImageItem imageItem:images){
                if(imageItem!=null){
                    String imageUrl = ImageDownloader.Scheme.FILE.wrap(imageItem.path);
                    // Loads each file synchronously. This is acceptable here because
                    // doInBackground runs on a worker thread.
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUrl);
                    String imageData = Base64Util.bitmap2Base64(bitmap);
                    data.add(imageData);
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(ArrayList<String> strings) {
            // Joins the encoded strings with commas and adds no comma after the last one, the same
            // format getOptionData uses for options.
            StringBuilder stringBuilder = new StringBuilder();
            for(int i=0;i<strings.size();i++){
                if(i == strings.size()-1){
                    stringBuilder.append(strings.get(i));
                }else{
                    stringBuilder.append(strings.get(i));
                    stringBuilder.append(",");
                }
            }
            imagesData = stringBuilder.toString();
            ProgressDialogUtil.dismissDialog();
            // The image dialog is dismissed before publish shows its own upload dialog, so the two
            // dialogs never overlap.
            publish();
        }
    }

}
