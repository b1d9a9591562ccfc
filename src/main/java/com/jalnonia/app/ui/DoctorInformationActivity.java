/*
 * Shows one doctor's profile: it posts the uid from the launching Intent, parses the JSON part of
 * the reply with Gson into a DoctorInformationEntity, and fills the text views from it. When the
 * code is "yes", it stores the licence image URL in doctorimgUrl and loads that image through a
 * Volley ImageLoader. The loader reuses the same RequestQueue and caches bitmaps in the inner LRU
 * BitmapCache. Tapping the licence image opens ShowImageActivity with a one-item URL list built
 * from doctorimgUrl, so that field is the state the network callback and the click handler share.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.DoctorInformationEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DoctorInformationActivity extends Activity implements View.OnClickListener {

    private ImageButton ibDoctorInfoBack;
    private TextView tvDoctorInfoName;
    private TextView tvDoctorInfoHospital;
    private TextView tvDoctorInfoDepartment;
    private TextView tvDoctorInfoJob;
    private TextView tvDoctorInfoPhone;
    private TextView tvDoctorInfoProfile;
    private ImageView ivDoctorInfoLicense;
    /**
     * Taken from the "uid" extra before initData runs, because the request's getParams reads it.
     */
    private String uid;
    /**
     * Stays null until a successful "yes" reply sets it. onClick and setDoctorLicense both read
     * it.
     */
    private String doctorimgUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_information);

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");

        // initViews must come before initData, because the response callback writes into the views
        // it finds.
        initViews();
        initData();
        setListeners();
    }

    private void initViews(){
        tvDoctorInfoName = (TextView) findViewById(R.id.tv_doctor_information_name);
        tvDoctorInfoHospital = (TextView) findViewById(R.id.tv_doctor_information_hospital);
        tvDoctorInfoDepartment = (TextView) findViewById(R.id.tv_doctor_information_department);
        tvDoctorInfoJob = (TextView) findViewById(R.id.tv_doctor_information_job);
        tvDoctorInfoPhone = (TextView) findViewById(R.id.tv_doctor_information_phone);
        tvDoctorInfoProfile = (TextView) findViewById(R.id.tv_doctor_information_profile);
        ivDoctorInfoLicense = (ImageView) findViewById(R.id.iv_doctor_information_license);
        ibDoctorInfoBack = (ImageButton) findViewById(R.id.ib_doctor_information_back);
        // Once the profile text is longer than 80 characters (81 or more), each touch asks the
        // parent not to intercept the gesture, so the text view can handle scrolling itself.
        // Returning false leaves the view's normal touch handling in place.
        tvDoctorInfoProfile.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(tvDoctorInfoProfile.getText().length() > 80 ){
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
    }

    private void initData(){
        final ProgressDialog progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("加载中...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        String url = "http://www.clinic-forum.example/app/forum.php?DoctorAuthenticationFailure";
        // Declared final so the response callback can pass this same queue to setDoctorLicense for
        // the image request.
        final RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Without a '{', indexOf would return -1 and substring(-1) would throw, so this
                // check returns early with an error toast.
                if (!response.contains("{")) {
                    Toast.makeText(DoctorInformationActivity.this, "加载错误！", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    return;
                }
                String substr = response.substring(response.indexOf("{"));
                Gson gson = new Gson();
                DoctorInformationEntity entity = gson.fromJson(substr,DoctorInformationEntity.class);
                // Only the code "yes" fills the views; any other code just shows the load-error
                // toast and closes the dialog.
                if("yes".equals(entity.getCode())){
                    tvDoctorInfoName.setText(entity.getName());
                    tvDoctorInfoHospital.setText(entity.getHospital());
                    tvDoctorInfoDepartment.setText(entity.getDepartment());
                    tvDoctorInfoJob.setText(entity.getJob());
                    tvDoctorInfoPhone.setText(entity.getPhone());
                    tvDoctorInfoProfile.setText(entity.getProfile());
                    // The URL must be assigned before setDoctorLicense, which reads the field
                    // rather than taking the URL as an argument.
                    doctorimgUrl = entity.getDoctorimg();
                    setDoctorLicense(queue);
                    progressDialog.dismiss();
                }else {
                    Toast.makeText(DoctorInformationActivity.this, "加载错误！", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DoctorInformationActivity.this, "加载数据失败，请检查网络！", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> stringMap = new HashMap<>();
                // The request sends only the uid. If the extra was missing, the value is null.
                stringMap.put("uid",uid);
                return stringMap;
            }
        };
        queue.add(stringRequest);
    }

    private void setListeners(){
        ibDoctorInfoBack.setOnClickListener(this);
        ivDoctorInfoLicense.setOnClickListener(this);
    }

    private void setDoctorLicense(RequestQueue queue){
        // Each call builds a new ImageLoader with a new BitmapCache, so the cache lasts only for
        // this loader. The listener shows the loading image first, then either the fetched bitmap
        // or the failure image.
        ImageLoader imageLoader = new ImageLoader(queue,new BitmapCache());
        ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(ivDoctorInfoLicense, R.mipmap.medicine_image_loading, R.mipmap.image_loadfail);
        imageLoader.get(doctorimgUrl,imageListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_doctor_information_back:
                finish();
                break;
            case R.id.iv_doctor_information_license:
                // The list always holds exactly one entry: the current doctorimgUrl, which is null
                // if the reply has not arrived or was not "yes".
                ArrayList<String> imageUrls = new ArrayList<>();
                imageUrls.add(doctorimgUrl);

                Intent intent = new Intent(this, ShowImageActivity.class);
                intent.putStringArrayListExtra("imageUrls",imageUrls);
                startActivity(intent);
                break;
        }
    }

    /**
     * Stores decoded bitmaps in memory, capped by total byte size rather than by count, evicting
     * the least recently used entries first.
     */
    public class BitmapCache implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> mCache;

        public BitmapCache(){
            // 10*1024*1024 = 10,485,760 bytes. sizeOf charges rowBytes times height, so a 1000x800
            // bitmap at 4 bytes per pixel costs 4000*800 = 3,200,000 bytes, and about three of
            // those fit before eviction starts.
            int maxSize = 10*1024*1024;
            mCache = new LruCache<String, Bitmap>(maxSize){
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }
            };
        }
        @Override
        public Bitmap getBitmap(String url) {
            // Looks up by whatever key ImageLoader passes in and returns null on a miss, which
            // makes the loader fetch the image over the network.
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url,bitmap);
        }
    }
}
