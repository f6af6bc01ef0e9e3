/*
 * Shows image thumbnails in a grid through its own BitmapUtils, with a loading placeholder, a
 * failure image and bitmaps capped at the screen size scaled down by 3. Each cell loads imgPaths
 * at its position. A tap opens BigPictureActivity with the imgBigPaths entry at that position
 * under the key imgPath.
 */
package com.j1.healthcare.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.activity.BigPictureActivity;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * Thumbnail grid. imgPaths and imgBigPaths must match in length and order, since a click opens
 * imgBigPaths at the same position.
 */
public class ImageGridviewAdapter extends BaseAdapter {

	/**
	 * 句柄变量，上下文。
	 */
	private Context mContext;
	private List<String> imgPaths;
	public BitmapUtils bitmapUtils;
	private List<String> imgBigPaths;
	private Intent intent;

	public ImageGridviewAdapter(Context mContext, List<String> imgPaths,
			List<String> imgBigPaths) {
		this.mContext = mContext;
		this.imgPaths = imgPaths;
		this.imgBigPaths = imgBigPaths;
		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);// 设置默认的加载图片
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);// 设置加载失败后显示的图片
		// 设定最大显示大小
		bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(mContext).scaleDown(3));
	}

	@Override
	public int getCount() {
		// The count comes from imgPaths alone, so imgBigPaths never decides how many cells are
		// shown.
		return imgPaths.size();
	}

	@Override
	public Object getItem(int position) {
		return imgPaths.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.image_gridview_item, null);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// A new listener is attached on every bind, so a recycled cell opens the image for its
		// current position.
		bitmapUtils.display(holder.image, imgPaths.get(position));
		// 点击打开原图全屏显示
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The intent field is replaced on each tap, so it only ever holds the most recent
				// request.
				intent = new Intent(mContext, BigPictureActivity.class);
				Bundle bundle = new Bundle();
				// Throws if imgBigPaths is shorter than imgPaths.
				bundle.putString("imgPath", imgBigPaths.get(position));
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	private class Holder {
		@ViewInject(R.id.im_gridview)
		private ImageView image;

	}

}
