/*
 * Binds each HYDossier.Drug to a medicine_gridview_item view, and reuses views through a Holder
 * kept in each view's tag. Images load through this adapter's own xUtils BitmapUtils, from
 * DOWNLOAD_RESOURCE_SERVER_URL followed by the drug's image path. Placeholders are shown while an
 * image loads and when it fails. The drug list is held as given, so a changed list needs
 * notifyDataSetChanged.
 */
package com.j1.healthcare.doctor.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.Constants;
import com.j1.pb.model.HYDossier;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * The drugs of one treatment, one row each: image, name, price and amount.
 */
public class MedicineGridviewAdapter extends BaseAdapter {

    private Activity activity;
    private List<HYDossier.Drug> drugs;
    private BitmapUtils bitmapUtils;

    public MedicineGridviewAdapter(Activity activity, List<HYDossier.Drug> drugs) {
        this.activity = activity;
        this.drugs = drugs;
        bitmapUtils = new BitmapUtils(activity);
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory at the
        // cost of transparency.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);// 设置默认的加载图片
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);// 设置加载失败后显示的图片
        // 设定最大显示大小
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(activity).scaleDown(3));
    }

    @Override
    public int getCount() {
        // The list must not be null, since size is called without a check.
        return drugs.size();
    }

    @Override
    public Object getItem(int position) {
        return drugs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            // Inflated without a parent, so the item root's own layout_width and layout_height are
            // not applied.
            convertView = LayoutInflater.from(activity).inflate(R.layout.medicine_gridview_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        HYDossier.Drug drug = drugs.get(position);
        // The image path is appended as is, so it must be relative to the server base URL.
        bitmapUtils.display(holder.image, Constants.DOWNLOAD_RESOURCE_SERVER_URL + drug.getImageUrl());
        holder.name.setText(drug.getName());
        holder.fee.setText(drug.getPrice());
        holder.number.setText(drug.getAmount());
        return convertView;
    }

    /**
     * Holds the injected child views so a recycled view skips findViewById.
     */
    private class Holder {
        @ViewInject(R.id.im_medicine)
        private ImageView image;
        @ViewInject(R.id.tv_medicine_name)
        private TextView name;
        @ViewInject(R.id.tv_medicine_fee)
        private TextView fee;
        @ViewInject(R.id.tv_medicine_number)
        private TextView number;
    }
}
