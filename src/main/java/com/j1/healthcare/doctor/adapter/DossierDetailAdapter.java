/*
 * Renders a timeline of treatment records, one row each with illness type, begin date,
 * description, an image grid and a drug grid. For each row it turns the treatment's images string
 * into a 140 by 140 thumbnail list and a 0 by 0 full list with ImgHttpUtils, and passes both to a
 * new ImageGridviewAdapter. Drugs go to a new MedicineGridviewAdapter shown in one column. The
 * first row gets the top timeline line drawable and every later row the middle one.
 */
package com.j1.healthcare.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.ImgHttpUtils;
import com.j1.healthcare.doctor.view.NoScrollGridView;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class DossierDetailAdapter extends BaseAdapter {

	private Activity activity;
	private List<HYDossier.SingleTreatment> treatments;
	private List<HYDossier.Drug> drugs;
	/**
	 * These path lists are fields rather than locals, so they are overwritten only by a row that
	 * has images and otherwise keep an earlier row's lists.
	 */
	private List<String> imgPaths;
	private List<String> imgBigPaths;
	private MedicineGridviewAdapter medicineGridviewAdapter;
	private ImageGridviewAdapter imageGridviewAdapter;

	public DossierDetailAdapter(Activity activity, List<HYDossier.SingleTreatment> treatments) {
		this.activity = activity;
		this.treatments = treatments;
		// Starting empty keeps the image grid unset until some row with images has been bound.
		imgPaths = new ArrayList<String>();
		imgBigPaths = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return treatments.size();
	}

	@Override
	public Object getItem(int position) {
		return treatments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.casesdetails_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Position 0 starts the timeline, so only it gets the top segment.
		if (position == 0) {
			holder.timeNodes
					.setBackgroundResource(R.drawable.record_detail_linetop);
		} else {
			holder.timeNodes
					.setBackgroundResource(R.drawable.record_detail_linemiddle);
		}
		HYDossier.SingleTreatment treatment = treatments.get(position);
		holder.consultation.setText(treatment.getIllType());
		holder.time.setText(treatment.getBeginDate());
		holder.description.setText(treatment.getDescription());
		drugs = treatment.getDrugListList();

		// A null or whitespace-only images string hides the image grid.
		if (treatment.getImages() != null
				&& treatment.getImages().trim().length() != 0) {
			holder.image.setVisibility(View.VISIBLE);
			// Both lists come from the same string, so index i in the thumbnails matches index i
			// in the full paths, which ImageGridviewAdapter relies on when opening a tap.
			imgPaths = ImgHttpUtils.getImgListFromServerUrl(
					treatment.getImages(), 140, 140);
			imgBigPaths = ImgHttpUtils.getImgListFromServerUrl(treatment.getImages(),
					0, 0);
		} else {
			holder.image.setVisibility(View.GONE);
		}

		// After a row without images, imgPaths may still hold an earlier row's list; the grid it
		// fills was hidden above.
		if (imgPaths != null && imgPaths.size() != 0) {
			imageGridviewAdapter = new ImageGridviewAdapter(activity,
					imgPaths, imgBigPaths);
			holder.image.setAdapter(imageGridviewAdapter);
			holder.image.setHorizontalSpacing(5);
			// Five columns with 5 pixels of horizontal spacing between thumbnails.
			holder.image.setNumColumns(5);
			holder.image.setColumnWidth(activity);
		}

		// An empty or null drug list hides the drug grid, which a recycled row may have shown.
		if (drugs != null && drugs.size() != 0) {
			holder.medicine.setVisibility(View.VISIBLE);
			medicineGridviewAdapter = new MedicineGridviewAdapter(activity,
					drugs);
			holder.medicine.setAdapter(medicineGridviewAdapter);
			holder.medicine.setHorizontalSpacing(5);
			holder.medicine.setNumColumns(1);
			holder.medicine.setColumnWidth(activity);
		} else {
			holder.medicine.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class Holder {
		@ViewInject(R.id.tv_consultation)
		private TextView consultation;
		@ViewInject(R.id.tv_description)
		private TextView description;
		@ViewInject(R.id.iv_time_nodes)
		private ImageView timeNodes;
		@ViewInject(R.id.tv_time)
		private TextView time;
		@ViewInject(R.id.image_gridview)
		private NoScrollGridView image;
		@ViewInject(R.id.medicine_gridview)
		private NoScrollGridView medicine;

	}

}
