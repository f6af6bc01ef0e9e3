/*
 * Checks the dossier screens under Robolectric. They are the dossier list for a patient, the
 * detail of one ill with its treatments, drug grid and image grid, and the full-size picture
 * screen. Rows are found by their text through PatientJobTest's row helper. Every check that
 * depends on a server reply or an image download waits with Jobs.waitUntil.
 */
package com.j1.healthcare.doctor.jobs;

import static com.j1.healthcare.doctor.jobs.PatientJobTest.next;
import static com.j1.healthcare.doctor.jobs.PatientJobTest.row;
import static com.j1.healthcare.doctor.jobs.PatientJobTest.text;
import static com.j1.healthcare.doctor.jobs.PatientJobTest.withPatient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.BigPictureActivity;
import com.j1.healthcare.doctor.activity.DossierDetailActivity;
import com.j1.healthcare.doctor.activity.PatientDossierListActivity;
import com.j1.pb.model.HYUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J8 and J22: a patient's dossiers, an ill's treatments with their images and drugs, and a big picture. */
@RunWith(RobolectricTestRunner.class)
public class DossierJobTest {

    @Rule
    public final TestRule process = Jobs.newProcessPerTest();

    @Test
    public void dossiersOpenAnIllsTreatmentsWithImagesAndDrugs() throws Exception {
        Jobs.login("13800000001");
        PatientDossierListActivity dossiers = Jobs.open(PatientDossierListActivity.class, withPatient(patient(11, "张三")));
        assertEquals("张三的病历", text(dossiers, R.id.tv_ab_title));
        ListView ills = dossiers.findViewById(R.id.lv_dossier_folder);
        // Waits until the server's ills are listed; after that the second ill is already present.
        Jobs.waitUntil("the ills", () -> row(ills, R.id.tv_illness, "高血压") != null);
        assertNotNull(row(ills, R.id.tv_illness, "右手腕骨折"));
        View ill = row(ills, R.id.tv_illness, "高血压");
        // performItemClick, given the row's own position, runs the list's item listener as a real
        // tap would.
        ills.performItemClick(ill, ills.getPositionForView(ill), 0);

        DossierDetailActivity detail = (DossierDetailActivity) Jobs.follow(dossiers);
        assertEquals("高血压", text(detail, R.id.tv_ab_title));
        ListView treatments = detail.findViewById(R.id.lv_cases);
        Jobs.waitUntil("the treatments", () -> row(treatments, R.id.tv_description, "开始服用降压药，每日测量血压。") != null);
        View treatment = row(treatments, R.id.tv_description, "开始服用降压药，每日测量血压。");
        assertEquals("慢性病", ((TextView) treatment.findViewById(R.id.tv_consultation)).getText().toString());

        GridView drugs = treatment.findViewById(R.id.medicine_gridview);
        // populateItems makes the grid build its children, so getChildAt(0) is the first drug.
        shadowOf(drugs).populateItems();
        View drug = drugs.getChildAt(0);
        assertEquals("硝苯地平缓释片", ((TextView) drug.findViewById(R.id.tv_medicine_name)).getText().toString());
        // The fee is shown with two decimals.
        assertEquals("32.50", ((TextView) drug.findViewById(R.id.tv_medicine_fee)).getText().toString());
        assertEquals("每日一次，每次一片", ((TextView) drug.findViewById(R.id.tv_medicine_number)).getText().toString());
        ImageView drugPicture = drug.findViewById(R.id.im_medicine);
        // The drug picture loads asynchronously; a 64 px wide bitmap in place means the download
        // has finished.
        Jobs.waitUntil("the drug's picture", () -> drugPicture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) drugPicture.getDrawable()).getBitmap().getWidth() == 64);

        GridView images = treatment.findViewById(R.id.image_gridview);
        // A treatment that has images shows the image grid.
        assertEquals(View.VISIBLE, images.getVisibility());
        shadowOf(images).populateItems();
        images.getChildAt(0).findViewById(R.id.im_gridview).performClick();
        // next returns the intent the detail screen started for BigPictureActivity, and its
        // imgPath must be the full image address.
        assertEquals("http://img-server.example/upload/read/seed/picture.png",
                next(detail, BigPictureActivity.class).getStringExtra("imgPath"));
    }

    @Test
    public void bigPictureShowsTheServersImage() throws Exception {
        BigPictureActivity picture = Jobs.open(BigPictureActivity.class,
                new Intent().putExtra("imgPath", "http://img.example/upload/read/seed/picture.png"));
        // The picture screen shows a dialog while loading; its dismissal marks the download as
        // done.
        Jobs.waitUntil("the picture", () -> !ShadowDialog.getLatestDialog().isShowing());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) picture.findViewById(R.id.iv_big_picure)).getDrawable();
        assertEquals(64, shown.getBitmap().getWidth());
    }

    @Test
    public void patientWithoutIllsSeesTheEmptyFolder() throws Exception {
        // There is no login here; the screen is opened directly for a patient who has no ills.
        PatientDossierListActivity dossiers = Jobs.open(PatientDossierListActivity.class, withPatient(patient(12, "李四")));
        View empty = dossiers.findViewById(R.id.rl_dossier_folder);
        Jobs.waitUntil("the empty folder", () -> empty.getVisibility() == View.VISIBLE);
        ListView ills = dossiers.findViewById(R.id.lv_dossier_folder);
        // The adapter also counts header and footer rows, so having no more rows than those means
        // no ill is listed.
        assertFalse(ills.getAdapter().getCount() > ills.getHeaderViewsCount() + ills.getFooterViewsCount());
    }

    private static HYUser.Patient patient(int id, String realname) {
        return HYUser.Patient.newBuilder().setId(id).setRealname(realname).build();
    }
}
