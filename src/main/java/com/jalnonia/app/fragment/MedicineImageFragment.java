/*
 * Turns a tap on one of fifteen body-part image buttons into a launch of
 * ShowMedicineImageActivity. onCreateView inflates the layout and looks up every button.
 * onActivityCreated then registers this fragment as the shared click listener for all of them.
 * onClick maps the tapped button's id to five fixed values, keeps them in fields and sends them as
 * intent extras; the fields hold nothing beyond the most recent tap.
 */
package com.jalnonia.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jalnonia.app.R;
import com.jalnonia.app.ui.ShowMedicineImageActivity;

public class MedicineImageFragment extends Fragment implements View.OnClickListener {

    /**
     * There is one button per body part. initViews fills each one, setListeners wires each one to
     * onClick, and each of the fifteen has its own case in onClick.
     */
    private ImageButton ibNeck, ibHead, ibShoulder, ibSpine, ibChest, ibHip, ibAbdomen, ibPelvic,
            ibThigh, ibKnee, ibShank, ibAnkle, ibUpperArm, ibForeArm, ibHand;

    /**
     * These are the values for the next launch, and each recognized tap overwrites them. They stay
     * null until the first tap.
     */
    private String partName;
    private String showMedicineImageTitle;
    /**
     * Starts at 1 and changes only when a case in onClick matches, so it holds the count set for
     * the last body part tapped.
     */
    private int imageCount = 1;

    /**
     * Each body part sets a pair of category ids, sent as cat_id_normal and cat_id_illness. In
     * every case the illness id is one more than the normal id, for example "314" and "315" for
     * the neck or "341" and "342" for the thigh.
     */
    private String catIdNormal;
    private String catIdIllness;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_medicine_image, container, false);
        // The buttons are looked up here, but they get their listener only in onActivityCreated,
        // which runs after this method has returned.
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must have run first; otherwise every button field is still null at this point.
        setListeners();
    }

    private void initViews(View view) {
        ibNeck = (ImageButton) view.findViewById(R.id.ib_neck);
        ibHead = (ImageButton) view.findViewById(R.id.ib_head);
        ibShoulder = (ImageButton) view.findViewById(R.id.ib_shoulder);
        ibChest = (ImageButton) view.findViewById(R.id.ib_chest);
        ibSpine = (ImageButton) view.findViewById(R.id.ib_spine);
        ibHip = (ImageButton) view.findViewById(R.id.ib_hip);
        ibAbdomen = (ImageButton) view.findViewById(R.id.ib_abdomen);
        ibPelvic = (ImageButton) view.findViewById(R.id.ib_pelvic);
        ibThigh = (ImageButton) view.findViewById(R.id.ib_thigh);
        ibKnee = (ImageButton) view.findViewById(R.id.ib_knee);
        ibShank = (ImageButton) view.findViewById(R.id.ib_shank);
        ibAnkle = (ImageButton) view.findViewById(R.id.ib_ankle);
        ibUpperArm = (ImageButton) view.findViewById(R.id.ib_upper_arm);
        ibForeArm = (ImageButton) view.findViewById(R.id.ib_forearm);
        ibHand = (ImageButton) view.findViewById(R.id.ib_hand);

    }

    private void setListeners() {
        ibNeck.setOnClickListener(this);
        ibHead.setOnClickListener(this);
        ibShoulder.setOnClickListener(this);
        ibChest.setOnClickListener(this);
        ibSpine.setOnClickListener(this);
        ibHip.setOnClickListener(this);
        ibAbdomen.setOnClickListener(this);
        ibPelvic.setOnClickListener(this);
        ibThigh.setOnClickListener(this);
        ibKnee.setOnClickListener(this);
        ibShank.setOnClickListener(this);
        ibAnkle.setOnClickListener(this);
        ibUpperArm.setOnClickListener(this);
        ibForeArm.setOnClickListener(this);
        ibHand.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case sets all five fields together, so the extras always describe a single body
        // part. An id with no case keeps the values from the previous tap, or the initial nulls
        // and count of 1, and launches with those.
        switch (v.getId()) {
            case R.id.ib_neck:
                partName = "d";
                imageCount = 36;
                catIdNormal = "314";
                catIdIllness = "315";
                showMedicineImageTitle = "颈";
                break;
            case R.id.ib_head:
                partName = "f";
                imageCount = 75;
                catIdNormal = "312";
                catIdIllness = "313";
                showMedicineImageTitle = "头";
                break;
            case R.id.ib_shoulder:
                partName = "c";
                imageCount = 28;
                catIdNormal = "336";
                catIdIllness = "337";
                showMedicineImageTitle = "肩";
                break;
            case R.id.ib_chest:
                partName = "o";
                imageCount = 55;
                catIdNormal = "316";
                catIdIllness = "317";
                showMedicineImageTitle = "胸";
                break;
            case R.id.ib_ankle:
                partName = "r";
                imageCount = 61;
                catIdNormal = "334";
                catIdIllness = "335";
                showMedicineImageTitle = "足踝";
                break;
            case R.id.ib_shank:
                partName = "n";
                imageCount = 6;
                catIdNormal = "332";
                catIdIllness = "333";
                showMedicineImageTitle = "小腿";
                break;
            case R.id.ib_knee:
                partName = "z";
                imageCount = 33;
                catIdNormal = "330";
                catIdIllness = "331";
                showMedicineImageTitle = "膝";
                break;
            case R.id.ib_thigh:
                partName = "a";
                imageCount = 18;
                catIdNormal = "341";
                catIdIllness = "342";
                showMedicineImageTitle = "大腿";
                break;
            case R.id.ib_hand:
                partName = "l";
                imageCount = 34;
                catIdNormal = "326";
                catIdIllness = "327";
                showMedicineImageTitle = "手";
                break;
            case R.id.ib_forearm:
                partName = "h";
                imageCount = 22;
                catIdNormal = "322";
                catIdIllness = "323";
                showMedicineImageTitle = "前臂";
                break;
            case R.id.ib_upper_arm:
                partName = "j";
                imageCount = 9;
                catIdNormal = "324";
                catIdIllness = "325";
                showMedicineImageTitle = "上臂";
                break;
            case R.id.ib_spine:
                partName = "b";
                imageCount = 66;
                catIdNormal = "338";
                catIdIllness = "339";
                showMedicineImageTitle = "脊柱";
                break;
            case R.id.ib_hip:
                partName = "e";
                imageCount = 19;
                catIdNormal = "328";
                catIdIllness = "329";
                showMedicineImageTitle = "髋";
                break;
            case R.id.ib_abdomen:
                partName = "k";
                imageCount = 19;
                catIdNormal = "318";
                catIdIllness = "319";
                showMedicineImageTitle = "腹";
                break;
            case R.id.ib_pelvic:
                partName = "g";
                imageCount = 38;
                catIdNormal = "320";
                catIdIllness = "321";
                showMedicineImageTitle = "盆腔";
                break;
        }

        // getActivity() returns null once the fragment is detached; the tap is then dropped
        // without starting anything.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ShowMedicineImageActivity.class);
            // Example: a tap on the neck button sends part_name "d", image_count 36, the neck
            // title, cat_id_normal "314" and cat_id_illness "315".
            intent.putExtra("part_name", partName);
            intent.putExtra("image_count", imageCount);
            intent.putExtra("title", showMedicineImageTitle);
            intent.putExtra("cat_id_normal", catIdNormal);
            intent.putExtra("cat_id_illness", catIdIllness);
            startActivity(intent);
        }
    }

}
