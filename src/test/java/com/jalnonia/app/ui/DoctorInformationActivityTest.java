/*
 * Follows an approved doctor from SettingsActivity to DoctorInformationActivity. A store user
 * applies for certification with a 400×300 licence picture and gets review "2". Settings, built
 * with that review, shows the approved label and starts the doctor screen when tapped. That
 * screen's fields are checked against the application, its licence image must load at 400 px wide
 * and open ShowImageActivity with the licence URL, and a second build after store.downPage is set
 * must show the load error toast.
 */
package com.jalnonia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jalnonia.app.AppTest;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.UserInfoEntity;
import com.jalnonia.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DoctorInformationActivityTest extends AppTest {

    @Test
    public void anApprovedDoctorOpensTheirInformationFromSettings() {
        Store.User user = store.addUser(newPhone());
        store.applyForCertification(user, "张华", "省人民医院", "骨科", "副主任医师", "13800002222", "擅长脊柱外科",
                picture(400, 300, 0xFF2E7D32));
        // The review value is set directly on the store user, with no review step, and is copied
        // into the settings extra below.
        user.review = "2";
        logIn(user);

        // Settings reads the user from the "user_info" extra, built here from the store user.
        UserInfoEntity.Information information = new UserInfoEntity.Information();
        information.setUid(user.uid);
        information.setUname(user.uname);
        information.setReview(user.review);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("user_info", information);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Review "2" is expected to show the approved label, and only then does the row start the
        // doctor screen.
        assertEquals("审核通过", text(settings, R.id.tv_settings_authenticate));
        click(settings, R.id.rl_settings_authenticate);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(DoctorInformationActivity.class.getName(), started.getComponent().getClassName());

        DoctorInformationActivity doctor = Robolectric.buildActivity(DoctorInformationActivity.class, started).setup().get();
        waitFor(() -> "张华".equals(text(doctor, R.id.tv_doctor_information_name)));
        assertEquals("省人民医院", text(doctor, R.id.tv_doctor_information_hospital));
        assertEquals("骨科", text(doctor, R.id.tv_doctor_information_department));
        assertEquals("副主任医师", text(doctor, R.id.tv_doctor_information_job));
        assertEquals("13800002222", text(doctor, R.id.tv_doctor_information_phone));
        assertEquals("擅长脊柱外科", text(doctor, R.id.tv_doctor_information_profile));
        ImageView licence = doctor.findViewById(R.id.iv_doctor_information_license);
        // Waits for a decoded bitmap whose width is 400, matching the picture passed to
        // applyForCertification.
        waitFor(() -> licence.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) licence.getDrawable()).getBitmap().getWidth() == 400);

        click(doctor, R.id.iv_doctor_information_license);
        Intent viewer = shadowOf(doctor).getNextStartedActivity();
        assertEquals(ShowImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the licence path from the store appended to a fixed base URL, as the
        // first entry of "imageUrls".
        assertEquals("http://www.clinic-forum.example/app/" + user.certification.licence,
                viewer.getStringArrayListExtra("imageUrls").get(0));

        store.downPage = "<html>502 Bad Gateway</html>";
        // A new activity from the same intent loads again, this time getting the HTML page, and is
        // expected to show the error toast.
        Robolectric.buildActivity(DoctorInformationActivity.class, started).setup();
        waitForToast("加载错误！");
    }
}
