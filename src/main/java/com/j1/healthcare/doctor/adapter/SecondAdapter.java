/*
 * Binds any list to city_item rows of one TextView each, and reuses views through a Holder kept in
 * the row's tag. Each row's text comes from textOf, which defaults to String.valueOf. CityAdapter
 * overrides textOf to show a map's "name" value.
 */
package com.j1.healthcare.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 城市列表 of the chosen province; a null list shows no rows.
 */
public class SecondAdapter extends BaseAdapter {

    private Context mContext;
    private List<?> list;

    public SecondAdapter(Context mContext, List<?> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which is the only null check; the other methods rely on
        // getCount having been 0 then.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Reached only for positions below getCount, so the list is non-null here.
        return list.get(position);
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.city_item, null);
            ViewUtils.inject(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Text is picked per item through textOf, so subclasses change the shown text without
        // touching view reuse.
        holder.name.setText(textOf(list.get(position)));
        return convertView;
    }

    /** The text a row shows for its item. */
    protected String textOf(Object item) {
        // A null item shows as the text "null".
        return String.valueOf(item);
    }

    /**
     * Keeps the injected TextView so a recycled row skips findViewById.
     */
    private class Holder {
        @ViewInject(R.id.name)
        private TextView name;
    }
}
