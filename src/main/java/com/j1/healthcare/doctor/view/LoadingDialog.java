/*
 * Factory methods that build spinner-style ProgressDialogs with the loading_dialog theme; they
 * differ only in whether the dialog can be cancelled and which message it shows. Dialogs are
 * returned unshown, so the caller must call show() and later dismiss them.
 */
package com.j1.healthcare.doctor.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.utils.StringUtils;

public class LoadingDialog {
	/**
	 * 不能取消的LoadingDialog
	 */
	public static ProgressDialog CreateDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context, R.style.loading_dialog);
		// The back key cannot close this dialog, so the caller alone must dismiss it.
		progressDialog.setCancelable(false);
		progressDialog.setMessage(context.getResources().getString(
				R.string.loding_dialog_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return progressDialog;
	}

	/**
	 * 可取消的LoadingDialog
	 */
	public static ProgressDialog CreateCancelableDialog(Context context) {
		ProgressDialog progressDialog = new ProgressDialog(context, R.style.loading_dialog);
		// Cancelable is left at the Dialog default, which is true.
		progressDialog.setMessage(context.getResources().getString(
				R.string.loding_dialog_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return progressDialog;
	}

	/** 自定义一个可取消的进度框
	 * setCancelable(true)
	 */
	public static ProgressDialog CreateCancelableDialog(Context context, String strPrompt) {
		ProgressDialog progressDialog = new ProgressDialog(context, R.style.loading_dialog);
		progressDialog.setCancelable(true);
		// A blank or null prompt falls back to the default loading message resource.
		if(StringUtils.isNotBlank(strPrompt)) {
			progressDialog.setMessage(strPrompt);
		}else {
	          progressDialog.setMessage(context.getResources().getString(R.string.loding_dialog_message));  
		}
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
        return progressDialog;
	}
	
}
