/*
 * Shows a header with an image-type radio group and a gallery of network images above a list of
 * local file names built from the intent's part name and count. The gallery first loads type "1"
 * for the intent's category and is fetched again whenever the radio selection changes. Each
 * response sets imageCount and imageUrls, which gallery taps then read. The list and the gallery
 * share one click handler that tells them apart by the parent view's id.
 */
package com.jalnonia.app.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.adapter.GalleryAdapter;
import com.jalnonia.app.adapter.ShowMedicineImageListViewAdapter;
import com.jalnonia.app.entity.ImageFromNetworkEntity;
import com.jalnonia.app.entity.MedicineImageEntity;
import com.jalnonia.app.ui.ShowImageActivity;
import com.jalnonia.app.view.MyGallery;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 医学图片浏览的正常图片Fragment
 */
public class ShowMedicineImageNormalFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener
{

    private RadioGroup rgShowMedicineImageType;

    private ListView lvShowMedicineImages;

    private MyGallery galleryShowMedicineImage;

    private List<String> fileNames;

    private GalleryAdapter galleryNormalAdapter;

    /**
     * Inflated without a parent and added to the list as a non-selectable header, so list
     * positions are shifted by one.
     */
    private View headerView;

    private String catId;//图片目录编号

    private static final String MR = "1";//电脑核磁
    private static final String CT = "2";//电脑ct
    private static final String DR = "3";//电脑x射

    /**
     * Set only by radio changes; the first fetch passes "1" directly and leaves this null.
     */
    private String types;//图片类型

    /**
     * Set by each gallery response and used to gate gallery taps; onActivityCreated's local of the
     * same name holds the intent count instead.
     */
    private int imageCount;//网络图片总数

    /**
     * Replaced only by responses with images; a zero-count response leaves the previous list,
     * which taps then ignore because imageCount is zero.
     */
    private ArrayList<String> imageUrls;//图片url

    private RequestQueue queue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_show_medicine_image_normal, container, false);
        // Inflated before initViews, which looks up the radio group and gallery inside it.
        headerView = inflater.inflate(R.layout.show_medicine_img_normal_header, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        String partName = getActivity().getIntent().getStringExtra("part_name");//图片部位
        // Defaults to 1, so a missing extra still yields one file name; this local shadows the
        // imageCount field.
        int imageCount = getActivity().getIntent().getIntExtra("image_count", 1);//图片数量
        catId = getActivity().getIntent().getStringExtra("cat_id_normal");
        queue = Volley.newRequestQueue(getActivity());

        // Listeners need the views found by initViews, and are set before the first fetch so later
        // radio changes trigger new requests.
        setListeners();
        initData(partName, String.valueOf(imageCount));
        if(getActivity() != null) {
            ShowMedicineImageListViewAdapter adapter = new ShowMedicineImageListViewAdapter(getActivity(), fileNames);
            // The header is added before setAdapter, which older ListView versions require; false
            // keeps it from being selected.
            lvShowMedicineImages.addHeaderView(headerView, null, false);
            lvShowMedicineImages.setAdapter(adapter);
        }
        if(catId != null) {
            // "1" is the MR code, so the gallery first shows that type.
            showImagesFromNet(catId, "0", "1");//获知图片名称
        }

    }



    private List<String> initData(String partName, String imageCount)//初始化图片名称
    {
        // Example: partName "knee" and imageCount "3" give knee001.jpg, knee002.jpg, knee003.jpg;
        // the pattern pads to at least three digits, so 1000 stays 1000.
        fileNames = new ArrayList<>();
        DecimalFormat df = new DecimalFormat("000");
        // The count is parsed in the loop condition, so a count that fails to parse is caught on
        // the first check and an empty list is returned.
        try {
            for (int i = 1; i <= Integer.parseInt(imageCount); i++) {
                String fileName = partName + df.format(i) + ".jpg";
                fileNames.add(fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileNames;
    }

    private void initViews(View view)
    {
        rgShowMedicineImageType = (RadioGroup) headerView.findViewById(R.id.rg_show_medicine_image_type);
        galleryShowMedicineImage = (MyGallery) headerView.findViewById(R.id.gallery_show_medicine_image);
        lvShowMedicineImages = (ListView) view.findViewById(R.id.lv_show_medicine_images);
    }

    private void setListeners()
    {
        rgShowMedicineImageType.setOnCheckedChangeListener(this);
        lvShowMedicineImages.setOnItemClickListener(this);
        galleryShowMedicineImage.setOnItemClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)//图片类型切换事件（电脑核磁/电脑ct/电脑x射）
    {
        // Ids other than the three buttons are ignored and send no request.
        switch (checkedId)
        {
            case R.id.rb_show_medicine_image_normal_MR:
                types = MR;
                showImagesFromNet(catId, "0", types);
                break;
            case R.id.rb_show_medicine_image_normal_CT:
                types = CT;
                showImagesFromNet(catId, "0", types);
                break;
            case R.id.rb_show_medicine_image_normal_DR:
                types = DR;
                showImagesFromNet(catId, "0", types);
                break;
        }
    }

    private void showImagesFromNet(final String catId, final String imageSize, final String types)//根据参数，请求网络获取图片名称
    {
        String url = "http://api.medimage.example/app/info.php?MedicalZcListYH";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String s)
            {
                List<MedicineImageEntity> networkImages = new ArrayList<>();
                // The body may have leading text, so parsing starts at the first brace; a body
                // without one is logged like a failed request.
                if (!s.contains("{")) {
                    Log.e("error", s);
                    return;
                }
                String str = s.substring(s.indexOf("{"));
                Gson gson = new Gson();
                ImageFromNetworkEntity netImages = gson.fromJson(str, ImageFromNetworkEntity.class);
                // Stored in the field so onItemClick can tell whether the gallery holds network
                // images.
                imageCount = netImages.getContent().getCountimg();
                if(imageCount == 0) {
                    // With no images, the gallery gets a default background and an adapter over a
                    // null list.
                    galleryShowMedicineImage.setBackgroundResource(R.mipmap.medicine_image_defalt);
                    galleryNormalAdapter = new GalleryAdapter(getActivity(), null, queue);
                    galleryShowMedicineImage.setAdapter(galleryNormalAdapter);
                }else {
                    imageUrls = new ArrayList<>();
                    for (ImageFromNetworkEntity.ContentBean.ImgThumbBean imgThumbBean : netImages.getContent().getImg_thumb())
                    {
                        MedicineImageEntity medicineImageEntity = new MedicineImageEntity();
                        // Each thumbnail path is appended to the same upload prefix; the same
                        // string goes to the entity and to imageUrls, keeping both in the same
                        // order for gallery taps.
                        medicineImageEntity.setFileName("http://api.medimage.example/system/ajaxDone/uploads" + imgThumbBean.getImgUrl());
                        medicineImageEntity.setImageCount(netImages.getContent().getCountimg());
                        medicineImageEntity.setType(types);
                        networkImages.add(medicineImageEntity);
                        imageUrls.add("http://api.medimage.example/system/ajaxDone/uploads" + imgThumbBean.getImgUrl());
                    }

                    // The response can arrive after the fragment is detached, and the adapter
                    // needs a context, so the gallery is only rebuilt while attached.
                    if(getActivity() != null) {
                        galleryShowMedicineImage.setBackgroundColor(Color.BLACK);
                        galleryNormalAdapter = new GalleryAdapter(getActivity(), networkImages, queue);
                        galleryShowMedicineImage.setAdapter(galleryNormalAdapter);
                    }

                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Log.e("error", volleyError.getMessage(), volleyError);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // The values captured from this call are sent, so overlapping requests each keep
                // their own category, size and type.
                Map<String, String> params = new HashMap<>();
                params.put("cat_id", catId);
                params.put("imgsize", imageSize);
                params.put("types", types);
                params.put("pageimg", "500");
                params.put("uid", "1");
                return params;
            }
        };
        queue.add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)//图片item点击事件
    {
        // Routes on the parent's id; any other id falls through with no action.
        switch (parent.getId())
        {
            case R.id.lv_show_medicine_images:
                // The header takes position 0, so a tap on position 1 opens fileNames.get(0).
                String fileName = fileNames.get(position - 1);
                Intent intent = new Intent(getActivity(), ShowImageActivity.class);
                intent.putExtra("file_name", fileName);
                startActivity(intent);
                break;
            case R.id.gallery_show_medicine_image:
                // Taps are ignored when the last response had no images.
                if(imageCount > 0) {
                    Intent intent1 = new Intent(getActivity(), ShowImageActivity.class);
                    // The gallery position indexes imageUrls, which was built in the same order as
                    // the adapter's entities.
                    intent1.putExtra("position", position);
                    intent1.putStringArrayListExtra("imageUrls", imageUrls);
                    startActivity(intent1);
                }
                break;
        }
    }
}
