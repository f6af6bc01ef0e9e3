package com.j1.healthcare.doctor.adapter;

import android.app.Activity;

import java.util.List;

/**
 * The question's image grid. It is an ImageGridviewAdapter: thumbnails from imgPaths, and a tap
 * opens BigPictureActivity with imgBigPaths at the same position.
 */
public class QuestionDetailGvAdapter extends ImageGridviewAdapter {

    /**
     * Thumbnails and full images are paired by position, so both lists need the same order and
     * length.
     */
    public QuestionDetailGvAdapter(Activity activity, List<String> imgPaths, List<String> imgBigPaths) {
        super(activity, imgPaths, imgBigPaths);
    }
}
