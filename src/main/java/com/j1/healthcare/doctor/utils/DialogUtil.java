/*
 * Static helpers for dialogs: wrap a layout in a styled Dialog, size and place a dialog window as
 * fractions of the screen, and build a single-choice list dialog whose confirmed choice goes to
 * one static listener. The list dialog and the listener share static state, selectedValue and
 * dialogListener, so only one such dialog should be active at a time. The listener must be set
 * before the confirm button is pressed.
 */
package com.j1.healthcare.doctor.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.j1.healthcare.doctor.R;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 对话框封装类
 */
public class DialogUtil {

	private static DialogClickListener dialogListener;
	
	/**
	 * CustomDialog
	 * 
	 * @param context
	 * @param layout
	 * @param style
	 * @return
	 */
	public static Dialog getCustomDialog(Context context, View layout,
			int style) {
		Dialog dialog = new Dialog(context, style);
		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * 修改dialog位置以及大小
	 * @param windowManager
	 * @param dialogWindow
	 * @param longRatio 长占屏幕比
	 * @param wideRatio 宽占屏幕比
	 * @param x
	 * @param y
	 */
	public static void setDialogPlace(WindowManager windowManager,Window dialogWindow,double longRatio,double wideRatio,int x,int y ){
		
		//利用 Display 对象获取屏幕尺寸
		Display d = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Position is applied only when x or y is non-zero; (0, 0) keeps the window's current
        // offset.
        if (x != 0 || y != 0){
            p.x = x;
            p.y = y;
        }
        // Sizes are truncated to int: on a 1080x1920 display, longRatio 0.5 gives height 960 and
        // wideRatio 0.8 gives width 864.
        p.height = (int) (d.getHeight() * longRatio); // 高度按屏幕比例设置
        p.width = (int) (d.getWidth() * wideRatio); // 宽度按屏幕比例设置
        dialogWindow.setAttributes(p);
	}
	
	
	public static String selectedValue = null;

	public static Dialog getRadioGroupDialog(final Context context, String title, int ico,
			final int itemsArrayId, String initialValue) {
		// The list opens with the first item checked, but selectedValue stays initialValue until
		// the user taps an item.
		selectedValue = initialValue;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setSingleChoiceItems(itemsArrayId,0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						String[] items = context.getResources().getStringArray(
								itemsArrayId);
						// Reads the label from the same array resource that supplies the items, so
						// which indexes the tapped row directly.
						selectedValue = items[which];
						return;
					}
				});
		
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.d("你点击了取消按钮");
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("确定 ", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.d("你点击了"+selectedValue+"按钮");
				// The choice reaches the caller only through the static listener; with none set,
				// the confirm click only logs.
				if(dialogListener != null){
					dialogListener.getDialogValue(selectedValue);
					dialog.dismiss();
				}
			}
		});
		
		return builder.create();
	}
	
	
	/**
	 * dialog 点击监听接口
	 * @param listener
	 */
	public static void setDialogClickListener(DialogClickListener listener){
		dialogListener = listener;
	}
	
	public interface DialogClickListener{
		public void getDialogValue(String value);
	}
	
	/**
	 * Inner non-static class; ok is bound to dialog_button_ok only when xUtils view injection is
	 * run on an instance.
	 */
	public class RegisterDialog {

		@ViewInject(R.id.dialog_button_ok)
		private Button ok;

	}
}
