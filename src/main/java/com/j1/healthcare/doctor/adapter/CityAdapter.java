package com.j1.healthcare.doctor.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

/**
 * 省份列表. Each row shows the "name" of a province map, in the city list's row layout; a null list shows no rows.
 */
public class CityAdapter extends SecondAdapter {

    public CityAdapter(Context mContext, List<HashMap<String, Object>> list) {
        super(mContext, list);
    }

    @Override
    protected String textOf(Object item) {
        // A map with no "name" key shows the text "null".
        return String.valueOf(((HashMap<?, ?>) item).get("name"));
    }
}
