/*
 * Converts between the comma-separated image path string stored by the server and lists of full
 * read URLs, and uploads local image files as a multipart POST. Both upload entry points build
 * request parameters and hand them to postImageToServer, which shows a non-cancelable progress
 * dialog while the request runs. The result goes to one static listener set with
 * setUpdateImageResultListener. That listener is shared by every caller, so it must be set before
 * an upload starts, and the last one set receives every later result. setImageSize inserts the
 * requested dimensions into a file name, and getImgListFromServerUrl applies it to each path.
 */
package com.j1.healthcare.doctor.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传图片公共功能类
 * 
 */
public class ImgHttpUtils {

	/**
	 * Static, so one registration covers uploads started anywhere; replacing it also redirects
	 * results of uploads already in flight.
	 */
	private static IUploadImageResult uploadResultListener;

	public interface IUploadImageResult {
		final int SUCCESS = 1;
		final int FAIL = 2;
		
		/**
		 * result is SUCCESS or FAIL; on SUCCESS url carries the server's raw response body, on
		 * FAIL it carries the error message.
		 */
		public void uploadResult(int result, String url);
	}

	// 获取服务器图片url地址集,可配置图片默认大小
	public static ArrayList<String> getImgListFromServerUrl(String imgUrl,
			int width, int height) {
		ArrayList<String> list = new ArrayList<String>();
		if (imgUrl == null || imgUrl.trim().length() == 0)
			return list;
		// Example with 100x100: "/a/b.jpg, c.png" gives "a/b.100x100.jpg" and "c.100x100.png"; the
		// slash check runs before trimming, so " /x.jpg" keeps its slash.
		String[] imgs = imgUrl.split(",");
		if (imgs == null || imgs.length == 0)
			return list;
		for (String url : imgs) {
			if (url.startsWith("/"))
				url = url.substring(1);
			// A path without a dot sizes to "" when a size is given, so that entry becomes the
			// bare prefix.
			list.add("http://img-server.example/upload/read/"
					+ setImageSize(url.trim(), width, height));
		}
		return list;
	}

	// 转化图片路径组成传往服务器的图片路径字符串
	public static String setImgListToServerUrl(ArrayList<String> paths) {
		// Joins with commas and no trailing separator, e.g. ["a","b"] gives "a,b"; an empty list
		// gives "", and a null list throws NullPointerException.
		StringBuffer urlBuf = new StringBuffer();
		for (int i = 0; i < paths.size(); i++) {
			urlBuf.append(paths.get(i));
			if (i == paths.size() - 1)
				continue;
			urlBuf.append(",");
		}
		return urlBuf.toString();
	}
	
	public static void setUpdateImageResultListener(IUploadImageResult listener){
		uploadResultListener = listener;
	}

	/**
	 * 上传图片到服务器,异步更新
	 * */
	public static void setImageToServer(List<String> imgPaths,
			Context mContext) {
		if (imgPaths == null || imgPaths.size() <= 0)
			return;
		RequestParams params = new RequestParams();
		for (int i = 0; i < imgPaths.size(); i++) {
			// Each file becomes its own multipart part, named file0, file1 and so on in list
			// order.
			params.addBodyParameter("file" + i, new File(imgPaths.get(i)));
		}
		postImageToServer(params, mContext);
	}

	/**
	 * 上传单个图片到服务器,异步更新
	 * */
	public static void setSingleImageToServer(String imgPath,
			Context mContext) {
		// A null or empty path returns without sending a request or calling the listener.
		if (imgPath == null || "".equals(imgPath))
			return;
		RequestParams params = new RequestParams();
		params.addBodyParameter("file", new File(imgPath));
		postImageToServer(params, mContext);
	}

	/**
	 * postImageToServer
	 * */
	private static void postImageToServer(RequestParams params, Context mContext) {
		HttpUtils http = new HttpUtils();
		// One-minute timeout, in milliseconds.
		http.configTimeout(60000);
		http.send(HttpRequest.HttpMethod.POST, "http://img-server.example/upload/upload",
				params, new RequestCallBack<String>() {

			private ProgressDialog progressDialog;

			@Override
			public void onStart() {
				// Shown as non-cancelable, so the user cannot dismiss it; it is closed in
				// onSuccess or onFailure, before the listener is called.
				progressDialog = ProgressDialog.show(mContext, "", "正在上传图片...",
						false);
				LogUtils.d("conn...");
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// Upload progress of the request body and download progress of the reply are both
				// only logged.
				if (isUploading) {
					LogUtils.d("upload: " + current + "/" + total);
				} else {
					LogUtils.d("reply: " + current + "/" + total);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.d("upload response:" + responseInfo.result);
				progressDialog.dismiss();
				LogUtils.d("上传图片成功");
				if(uploadResultListener != null){
					uploadResultListener.uploadResult(IUploadImageResult.SUCCESS, responseInfo.result);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.d(msg);
				progressDialog.dismiss();
				if(uploadResultListener != null){
					uploadResultListener.uploadResult(IUploadImageResult.FAIL,msg);
				}
			}
		});
	}

	/**
	 * 设置图片路径中的尺寸(name.宽x高.后缀)
	 */
	public static String setImageSize(String imgPath, int width, int height) {
		if (imgPath == null || "".equals(imgPath))
			return "";
		// Only both zero skips resizing; one zero still applies, e.g. 200x0 turns "x.jpg" into
		// "x.200x0.jpg".
		if (width == 0 && height == 0)
			return imgPath;
		File file = new File(imgPath);
		String filePath = file.getPath();
		// Only the last dot counts: "a.b.jpg" at 120x80 becomes "a.b.120x80.jpg", and a dot in a
		// directory counts too, so "dir.v/img" becomes "dir.120x80.v/img".
		if (-1 != filePath.lastIndexOf(".")) {
			String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
			String pathWithoutExtension = filePath.substring(0, filePath.lastIndexOf("."));
			imgPath = pathWithoutExtension + "." + width + "x" + height + "." + extension;
		} else {
			// No dot at all yields an empty string, not the original path.
			imgPath = "";
		}
		return imgPath;
	}

}
