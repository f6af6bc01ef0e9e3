/*
 * Shows a single image full screen with zoom gestures. onCreate injects the image view, then
 * getValue reads the imgPath extra and, when extras are present, showPicture attaches a
 * PhotoViewAttacher and loads the path with xUtils BitmapUtils. A loading dialog is shown from the
 * start of the load until it completes or fails. onDestroy releases the attacher.
 */
package com.j1.healthcare.doctor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.view.MyLoadingDialog;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * <pre>
 *
 * 图片界面
 */
public class BigPictureActivity extends BaseActivity{
    
    @ViewInject(R.id.iv_big_picure)
    private ImageView ivBigPicure;
    
    private Context mContext;
    private BitmapUtils bitmapUtils;
    private String imagePath;
    private PhotoViewAttacher mAttacher;
    private Bundle bundle;
    private MyLoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_picture);
        ViewUtils.inject(this);
        getValue();
    }
    
    public void getValue(){
        mContext    =   this;
        bundle  =   getIntent().getExtras();
        
        // With no extras, nothing is attached or loaded and the image view stays empty.
        if(bundle  != null && !"".equals(bundle)){
            imagePath  =   bundle.getString("imgPath");
            showPicture();
        }
        
    }

    private void showPicture() {
        // The attacher wraps the image view before loading starts, so zoom and pan apply to
        // whatever bitmap is later set on it.
        mAttacher = new PhotoViewAttacher(ivBigPicure);
        mAttacher.setScaleType(ImageView.ScaleType.CENTER);
        bitmapUtils = new BitmapUtils(this);
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at
        // the cost of transparency.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultLoadingImage(R.drawable.default_picture);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.fail_picture);
        // Decoded images are capped to the screen size divided by 3 in each dimension; for
        // example, a 1080x1920 screen gives a 360x640 limit.
        bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils.getScreenSize(BigPictureActivity.this).scaleDown(3));
        bitmapUtils.display(ivBigPicure,imagePath,new DefaultBitmapLoadCallBack<ImageView>(){

            @Override
            public void onLoadStarted(ImageView container, String uri,BitmapDisplayConfig config) {
                super.onLoadStarted(container, uri, config);
                // A new dialog is created at each load start and dismissed by whichever of the
                // completed or failed callbacks runs.
                loadingDialog = new MyLoadingDialog(mContext);
                loadingDialog.showDialog();
            }

            @Override
            public void onLoadCompleted(ImageView container, String uri,Bitmap bitmap, BitmapDisplayConfig config,BitmapLoadFrom from) {
                super.onLoadCompleted(container, uri, bitmap, config, from);
                loadingDialog.dismiss();
            }

            @Override
            public void onLoadFailed(ImageView container, String uri,Drawable drawable) {
                super.onLoadFailed(container, uri, drawable);
                loadingDialog.dismiss();
            }
            
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAttacher is set only when extras were present, so it may still be null here.
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
    }

}
