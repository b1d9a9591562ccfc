/*
 * Shows and edits the signed-in user's profile: nickname, sex, avatar and verification state,
 * along with cache size, password change, service terms and logout. onCreate creates the Volley
 * queue and reads the parcelable "user_info" extra. It then binds views and listeners and fills
 * them from the "third_login" preferences when they hold a uid, otherwise from that extra.
 * Nickname, sex and cropped-avatar edits all go through changeUserInfo, which posts one field to
 * the server and, on success, updates the view and the "third_login" preferences. The uid field
 * set in initShow is shared by every request and by the intents started from here.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.UserInfoEntity;
import com.jalnonia.app.utils.Base64Util;
import com.jalnonia.app.utils.DataCleanManagerUtil;
import com.jalnonia.app.utils.FilterEmojiUtil;
import com.jalnonia.app.view.AvatarImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面
 */
public class SettingsActivity extends Activity implements View.OnClickListener, AvatarImageView.AfterCropListener {


    private RelativeLayout rlSettingsAuthenticate;
    /**
     * Besides being a visual cue, its visibility is checked and cleared in showAuthenticate.
     */
    private ImageView ivSettingsRedPoint;
    private TextView tvSettingsAuthenticate;

    private ImageButton ibSettingsBack;
    private AvatarImageView ivSettingsHeadImg;
    private TextView tvSettingsUsername;
    private TextView tvSettingsSex;
    private Button btnSettingsService;
    private Button btnSettingsExitLogin;
    private TextView tvSettingsCache;
    private Button btnSettingsClearCache;
    private Button btnSettingsChangePwd;
    /**
     * Single queue for this activity, created in onCreate; both the avatar download and every
     * modify request are added to it.
     */
    private RequestQueue queue;
    /**
     * Code of the last item picked in the sex dialog: "1" for 男, "2" for 女. It is null until
     * something is picked and is not reset between dialog openings.
     */
    private String sex;
    /**
     * Null when the launching intent carries no "user_info" extra; it is then used only if the
     * preferences hold no uid.
     */
    private UserInfoEntity.Information information;
    /**
     * Replaced by each changeUserInfo call; the response callbacks dismiss whichever dialog the
     * field holds when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null when neither the preferences nor the extra supply it; changeUserInfo then does
     * nothing.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The queue must exist before initShow, which may add an avatar request to it.
        queue = Volley.newRequestQueue(this);
        information = getIntent().getParcelableExtra("user_info");
        // Order matters: views must be bound before listeners are attached and before initShow and
        // showRedPointOrNot write to them.
        initViews();
        setListeners();
        initShow();
        showRedPointOrNot();

    }


    /**
     * Stored preferences take precedence over the intent extra; if neither applies, the views keep
     * their layout text and uid stays null.
     */
    private void initShow() {
        SharedPreferences shared = getSharedPreferences("third_login", MODE_PRIVATE);
        if (shared.contains("uid")) {
            uid = shared.getString("uid", null);
            tvSettingsUsername.setText(shared.getString("uname", ""));
            // Review codes map to labels: "kong" is unverified, "0" under review, "1" rejected,
            // "2" approved. Any other value leaves the layout text, and showAuthenticate later
            // branches on the label shown here.
            if ("kong".equals(shared.getString("review", ""))) {
                tvSettingsAuthenticate.setText("未认证");
            } else if ("0".equals(shared.getString("review", ""))) {
                tvSettingsAuthenticate.setText("审核中");
            } else if ("1".equals(shared.getString("review", ""))) {
                tvSettingsAuthenticate.setText("审核未通过");
            } else if ("2".equals(shared.getString("review", ""))) {
                tvSettingsAuthenticate.setText("审核通过");
            }
            // Only "1" and "2" change the sex label; any other stored value leaves it as laid out.
            if ("1".equals(shared.getString("usex", ""))) {
                tvSettingsSex.setText("男");
            } else if ("2".equals(shared.getString("usex", ""))) {
                tvSettingsSex.setText("女");
            }
            // A value containing "http" is downloaded as a URL. Anything else is decoded as Base64
            // image data, the form afterCrop sends and changeUserInfo stores after an avatar
            // upload succeeds.
            if (shared.getString("avatarstatusurl", "").contains("http")) {
                getUserHeadImg(shared.getString("avatarstatusurl", ""), shared.getString("review", ""));
            } else {
                Bitmap bitmap = Base64Util.base64ToBitmap(shared.getString("avatarstatusurl", ""));
                ivSettingsHeadImg.setImageBitmap(bitmap);
            }
        } else if (information != null) {
            tvSettingsUsername.setText(information.getUname());
            uid = information.getUid();
            if ("kong".equals(information.getReview())) {
                tvSettingsAuthenticate.setText("未认证");
            } else if ("0".equals(information.getReview())) {
                tvSettingsAuthenticate.setText("审核中");
            } else if ("1".equals(information.getReview())) {
                tvSettingsAuthenticate.setText("审核未通过");
            } else if ("2".equals(information.getReview())) {
                tvSettingsAuthenticate.setText("审核通过");
            }
            if ("1".equals(information.getUsex())) {
                tvSettingsSex.setText("男");
            } else if ("2".equals(information.getUsex())) {
                tvSettingsSex.setText("女");
            }
            // On this path the avatar is always requested over the network.
            getUserHeadImg(information.getAvatarstatusurl(), information.getReview());

        }
    }


    /**
     * 初始化所有View
     */
    private void initViews() {
        ibSettingsBack = (ImageButton) findViewById(R.id.ib_settings_back);
        ivSettingsHeadImg = (AvatarImageView) findViewById(R.id.iv_settings_head);
        tvSettingsUsername = (TextView) findViewById(R.id.tv_settings_username);
        tvSettingsSex = (TextView) findViewById(R.id.tv_settings_sex);
        tvSettingsAuthenticate = (TextView) findViewById(R.id.tv_settings_authenticate);
        btnSettingsExitLogin = (Button) findViewById(R.id.btn_settings_exit_login);
        tvSettingsCache = (TextView) findViewById(R.id.tv_settings_cache);
        btnSettingsClearCache = (Button) findViewById(R.id.btn_settings_clear_cache);
        btnSettingsChangePwd = (Button) findViewById(R.id.btn_settings_change_password);
        btnSettingsService = (Button) findViewById(R.id.btn_settings_service);
        rlSettingsAuthenticate = (RelativeLayout) findViewById(R.id.rl_settings_authenticate);
        ivSettingsRedPoint = (ImageView) findViewById(R.id.iv_settings_red_point);

        // Size is computed once at startup; if the utility throws, the error is logged and the
        // label keeps its layout text.
        try {
            tvSettingsCache.setText(DataCleanManagerUtil.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置Listeners
     */
    private void setListeners() {
        ibSettingsBack.setOnClickListener(this);
        btnSettingsExitLogin.setOnClickListener(this);
        tvSettingsUsername.setOnClickListener(this);
        tvSettingsSex.setOnClickListener(this);
        btnSettingsClearCache.setOnClickListener(this);
        btnSettingsChangePwd.setOnClickListener(this);
        // The avatar view delivers a cropped photo through afterCrop rather than through onClick.
        ivSettingsHeadImg.setAfterCropListener(this);
        btnSettingsService.setOnClickListener(this);
        rlSettingsAuthenticate.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.ib_settings_back:
                finish();
                break;
            case R.id.tv_settings_username:
                changeUsername();
                break;
            case R.id.tv_settings_sex:
                changeUserSex();
                break;
            case R.id.rl_settings_authenticate:
                showAuthenticate();
                break;
            case R.id.btn_settings_clear_cache:
                clearCache();
                break;
            case R.id.btn_settings_change_password:
                // uid may be null here if initShow found no user data.
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                intent.putExtra("uid", uid);
                startActivity(intent);
                break;

            case R.id.btn_settings_service:
                Intent intent2 = new Intent(this, ServicePrivacyActivity.class);
                startActivity(intent2);
                break;
            case R.id.btn_settings_exit_login:
                exitLogin();
                break;
        }

    }

    /**
     * 如果审核通过成为医师就显示小红点
     */
    private void showRedPointOrNot() {
        // Reads the review code with the same precedence as initShow: preferences first, then the
        // extra.
        SharedPreferences shared = getSharedPreferences("third_login", MODE_PRIVATE);
        String review = null;
        if (shared.contains("uid")) {
            review = shared.getString("review", "");

        } else if (information != null) {
            review = information.getReview();
        }
        // The dot appears only the first time an approved state ("2") is seen. For example, the
        // first opening after approval finds no "review" key, shows the dot and writes "2", so
        // later openings skip it. exitLogin clears neither of these settings.
        if ("2".equals(review)) {
            SharedPreferences reviewShared = getSharedPreferences("review_state_settings", MODE_PRIVATE);
            if (!reviewShared.contains("review")) {
                //如果未记录，则说明是第一次登陆，如果已记录说明不是第一次
                ivSettingsRedPoint.setVisibility(View.VISIBLE);
                SharedPreferences.Editor editShared = getSharedPreferences("review_state_settings", MODE_PRIVATE).edit();
                editShared.putString("review", "2");
                // apply writes asynchronously; the in-memory value is visible immediately to later
                // reads in this process.
                editShared.apply();
            }
        }
    }

    /**
     * 显示用户认证信息
     */
    private void showAuthenticate() {
        Intent intent;
        //如果有小红点，点击后就删除
        if (ivSettingsRedPoint.getVisibility() == View.VISIBLE) {
            ivSettingsRedPoint.setVisibility(View.GONE);
        }
        // The decision follows the displayed label, not the stored code. If initShow set no label,
        // the text keeps its layout value and nothing is started unless that value matches one of
        // these strings.
        if ("未认证".equals(tvSettingsAuthenticate.getText().toString())) {
            intent = new Intent(this, StatusVerificationActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("state", "未认证");
            startActivity(intent);
        } else if ("审核中".equals(tvSettingsAuthenticate.getText().toString())) {
            intent = new Intent(this, StatusVerificationActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("state", "审核中");
            startActivity(intent);
        } else if ("审核未通过".equals(tvSettingsAuthenticate.getText().toString())) {
            intent = new Intent(this, StatusVerificationActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("state", "审核未通过");
            startActivity(intent);
        } else if ("审核通过".equals(tvSettingsAuthenticate.getText().toString())) {
            // Only the approved state opens the information screen; the other three states open
            // verification with the state label passed through.
            intent = new Intent(this, DoctorInformationActivity.class);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("温馨提示")
                .setMessage("该操作将清空本地缓存文件，确认删除？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The size is recomputed after clearing so the label shows what remains;
                        // if that computation throws, the old size stays displayed.
                        DataCleanManagerUtil.clearAllCache(SettingsActivity.this);
                        try {
                            tvSettingsCache.setText(DataCleanManagerUtil.getTotalCacheSize(SettingsActivity.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 更改用户性别
     */
    private void changeUserSex() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("选择性别:");
        final String[] items = new String[]{"男", "女"};
        // -1 preselects nothing, so pressing OK without picking sends only a value left over from
        // an earlier choice, or nothing if sex is still null.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if ("男".equals(items[which])) {
                    sex = "1";
                } else if ("女".equals(items[which])) {
                    sex = "2";
                }
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking an item only records the code; the request is sent only from the OK
                // button.
                if (sex != null && uid != null) {
                    changeUserInfo(uid, "usex", sex);
                }

            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }


    /**
     * 更改登录用户的用户名
     */
    private void changeUsername() {
        //弹出对话框，输入新用户名
        final EditText etChangeUsername = new EditText(this);
        // Input filters from FilterEmojiUtil are applied while typing, before the text is read on
        // OK.
        etChangeUsername.setFilters(FilterEmojiUtil.getInputFilters());
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("请输入新昵称").setView(etChangeUsername)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed before checks. Example: "  小明  " becomes "小明",
                        // length 2, which is sent. Empty input is silently ignored, and length
                        // counts UTF-16 units, so more than 10 units shows a toast instead.
                        String userName = etChangeUsername.getText().toString().trim();
                        if (userName.length() != 0) {
                            if (userName.length() <= 10) {
                                // uid is not checked here; changeUserInfo silently drops the call
                                // when it is null.
                                changeUserInfo(uid, "uname", userName);
                            } else {
                                Toast.makeText(SettingsActivity.this, "用户名不能超过10个字符！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }


    /**
     * 修改用户信息
     */
    private void changeUserInfo(final String uid, final String paramType, final String paramValue) {
        // With a null uid or value, no dialog is shown and no request is made.
        if (uid != null && paramValue != null) {
            String url = "https://www.app-server.example/app/forum.php?Modify";
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在修改...");
            progressDialog.setIndeterminate(true);
            // Cancelable, so the user can dismiss the spinner while the request keeps running and
            // its callbacks still fire.
            progressDialog.setCancelable(true);
            progressDialog.show();

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // Drops anything before the first "{" so leading text does not break parsing.
                    // For example, "ok{"Modify":"success"}" starts parsing at index 2. With no
                    // brace, indexOf gives -1, max makes it 0, and the whole string is parsed,
                    // usually ending in the JSONException branch.
                    String response = s.substring(Math.max(0, s.indexOf("{")));
                    try {
                        JSONObject json = new JSONObject(response);
                        // getString throws JSONException when the key is missing, which the catch
                        // reports as a failed change.
                        String modify = json.getString("Modify");
                        if ("success".equals(modify)) {
                            Toast.makeText(SettingsActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            SharedPreferences shared = getSharedPreferences("third_login", MODE_PRIVATE);
                            if ("uname".equals(paramType)) {
                                tvSettingsUsername.setText(paramValue);
                                // Nickname and sex are written back only when the preferences
                                // already hold a uid; the avatar value below is written
                                // unconditionally.
                                if (shared.contains("uid")) {
                                    SharedPreferences.Editor edit = getSharedPreferences("third_login", MODE_PRIVATE).edit();
                                    edit.putString("uname", paramValue);
                                    edit.apply();
                                }
                            } else if ("usex".equals(paramType)) {
                                if ("1".equals(paramValue)) {
                                    tvSettingsSex.setText("男");
                                } else if ("2".equals(paramValue)) {
                                    tvSettingsSex.setText("女");
                                }
                                if (shared.contains("uid")) {
                                    SharedPreferences.Editor edit = getSharedPreferences("third_login", MODE_PRIVATE).edit();
                                    edit.putString("usex", paramValue);
                                    edit.apply();
                                }
                            } else if ("avatarstatusurl".equals(paramType)) {
                                // This branch only stores the Base64 string; the avatar view is
                                // not touched here.
                                SharedPreferences.Editor edit = getSharedPreferences("third_login", MODE_PRIVATE).edit();
                                edit.putString("avatarstatusurl", paramValue);
                                edit.apply();
                            }
                            progressDialog.dismiss();
                        } else {
                            Toast.makeText(SettingsActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(SettingsActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Every Volley error, not only timeouts, shows the same timeout message.
                    Toast.makeText(SettingsActivity.this, "网络超时,修改失败！", Toast.LENGTH_SHORT).show();
                    Log.e("error", volleyError.getMessage(), volleyError);
                    progressDialog.dismiss();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("uid", uid);
                    map.put(paramType, paramValue);
                    return map;
                }
            };
            queue.add(request);
        }

    }

    /**
     * 获取头像
     */
    private void getUserHeadImg(String url, String review) {
        // A max width and height of 0 make Volley decode at full size in RGB_565. extractThumbnail
        // then scales and center-crops to 200x200; for example, a 400x600 image is scaled to
        // 200x300 and its middle 200 rows are kept.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        Bitmap resizeBitmap = ThumbnailUtils.extractThumbnail(bitmap, 200, 200);
                        ivSettingsHeadImg.setImageBitmap(resizeBitmap);
                    }
                }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure, the avatar view keeps whatever image it already had.
                Toast.makeText(SettingsActivity.this, "网络超时，加载头像失败！", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    /**
     * 退出当前登录的用户
     */
    private void exitLogin() {
        // Only one store is cleared: "user_info" when it holds a uid, otherwise "third_login". An
        // empty UserInfoEntity is then posted on the default EventBus before the activity
        // finishes.
        new AlertDialog.Builder(this, AlertDialog
                .THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage("确定退出当前登录用户？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedLog = getSharedPreferences("user_info", MODE_PRIVATE);
                        SharedPreferences thirdLogin = getSharedPreferences("third_login", MODE_PRIVATE);
                        if (sharedLog.contains("uid") == true) {
                            SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
                            editor.clear();
                            editor.apply();
                        } else if (thirdLogin.contains("uid") == true) {
                            SharedPreferences.Editor edit = getSharedPreferences("third_login", MODE_PRIVATE).edit();
                            edit.clear();
                            edit.apply();
                        }
                        UserInfoEntity entity = new UserInfoEntity();
                        // Subscribers receive a fresh entity with no user data set here.
                        EventBus.getDefault().post(entity);
                        finish();
                    }
                })
                .setNegativeButton("取消", null)
                .show();

    }

    @Override
    public void afterCrop(Bitmap photo) {
        // bitmap2Base64 returns "" for a null photo or on failure, and changeUserInfo checks only
        // for null, so an empty value is still sent.
        String avatarstatusurl = bitmap2Base64(photo);
        changeUserInfo(uid, "avatarstatusurl", avatarstatusurl);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the avatar view, which handles its own request codes for
        // picking and cropping.
        if (ivSettingsHeadImg != null) {
            ivSettingsHeadImg.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Encodes the bitmap as a JPEG at quality 100 and returns it as Base64.DEFAULT text, which
     * inserts line breaks every 76 characters. Null input returns an empty string.
     */
    private String bitmap2Base64(Bitmap bitmap) {
        String result = "";
        ByteArrayOutputStream bos = null;
        try {
            if (bitmap != null) {
                bos = new ByteArrayOutputStream();
                //将bitmap压缩成jpg格式图片，放入字节数组流中
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();//将bos流缓存在内存中的数据全部输出，清空缓存
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                // afterwards, and the second close in finally is harmless.
                bos.close();
                //将bos转换成byte数组
                byte[] bitmapByte = bos.toByteArray();
                //用Base64将bitmapByte转换成String
                result = Base64.encodeToString(bitmapByte, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
