/*
 * Uploads a recorded audio file to the resource server as a multipart POST and reports the outcome
 * through one static listener. setAudioToServer builds the request, shows a progress dialog when
 * the transfer starts and logs progress. On success or failure it dismisses the dialog and hands
 * the server's response body or the error message to the listener. The listener is registered
 * separately and shared by every upload, so it should be set before the call.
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

public class AudioHttpUtils {

	/**
	 * Result codes passed as the first argument of uploadResult: SUCCESS (1) carries the raw
	 * response body as info, FAIL (2) carries the failure message.
	 */
	public static interface IUploadAudioResult {
		public static int SUCCESS = 1;
		public static int FAIL = 2;

		public void uploadResult(int resultCode, String info);
	}

	/**
	 * Only one listener exists at a time; because it is read when a callback fires, a later setter
	 * call also redirects results of uploads already in flight.
	 */
	private static IUploadAudioResult uploadResultListener;

	public static void setUpdateAudioResultListener(IUploadAudioResult listener) {
		uploadResultListener = listener;
	}

	public static void setAudioToServer(String audioPath, final Context mContext) {

		// 文件初始化
		RequestParams params = new RequestParams();
		File file = new File(audioPath);
		params.addBodyParameter("file", file);

		// A fresh HttpUtils per upload, given a 60 * 1000 = 60000 ms (one minute) timeout before
		// sending.
		HttpUtils httpUtils = new HttpUtils();
		/*****
		 * 设置超时时间
		 *****/
		httpUtils.configTimeout(60 * 1000);
		
	    /*****
		 * send 方法调用
		 *****/

		httpUtils.send(HttpRequest.HttpMethod.POST, Constants.UPLOAD_RESOURCE_SERVER_URL, params,
				new RequestCallBack<String>() {

					private ProgressDialog progressDialog;

					/**************
					 * 开始传输数据事件
					 **************/
					@Override
					public void onStart() {
						LogUtils.d("conn...");
						// mContext must be able to host a dialog; the dialog is non-cancelable and
						// stays up until onSuccess or onFailure dismisses it.
						progressDialog = ProgressDialog.show(mContext, "",
								"正在上传语音...", false);
					}

					/**************
					 * 上传数据事件
					 **************/
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

						if (isUploading) {

							LogUtils.d("upload: " + current + "/" + total);
						} else {
							LogUtils.d("reply: " + current + "/" + total);
						}
					}

					/**************
					 * 传输成功事件
					 **************/
					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						LogUtils.d("upload response:"
								+ responseInfo.result);
						LogUtils.d("上传音频成功");
						progressDialog.dismiss();
						if (uploadResultListener != null) {
							uploadResultListener.uploadResult(IUploadAudioResult.SUCCESS,
									responseInfo.result);
						}
					}

					/**************
					 * 传输失败事件
					 **************/
					@Override
					public void onFailure(HttpException error,
							String msg) {
						LogUtils.d(msg);
						progressDialog.dismiss();
						if (uploadResultListener != null) {
							uploadResultListener.uploadResult(IUploadAudioResult.FAIL, msg);
						}
					}
				});
	}
}
