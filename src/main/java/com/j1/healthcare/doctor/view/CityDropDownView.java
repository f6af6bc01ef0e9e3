/*
 * A two-column province and city picker shown in a PopupWindow below an anchor view. Construction
 * loads provinces from CitySQLOperateImpl into the left list. Tapping a province stores its name
 * and refills the right list with that province's cities. Tapping a city sends "province city" and
 * the city position to the CityOnItemClick callback, then closes the popup. setOnItemClick is
 * expected to have been called before any city is tapped.
 */
package com.j1.healthcare.doctor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.j1.healthcare.doctor.R;
import com.j1.healthcare.doctor.adapter.CityAdapter;
import com.j1.healthcare.doctor.adapter.SecondAdapter;
import com.j1.healthcare.doctor.business.CitySQLOperateImpl;

import java.util.HashMap;
import java.util.List;

/**
 * 第一个下拉菜单得到省份
 * 第二个下拉菜单所显示的城市由省份带动，并未做默认处理
 */
public class CityDropDownView {

	private Context mContext;
	private View view;
	private CitySQLOperateImpl impl;
	private ListView firstListView;
	private ListView secondListView;
	private List<HashMap<String, Object>> provinces;
	private PopupWindow pw;
	private List<String> cities;
	private Display display;
	private String popSortStr = "";
	private SecondAdapter secondAdapter;
	private String provinceString="";
	private View anchorView;
	public CityDropDownView(Context mContext, View anchorView) {
		this.anchorView = anchorView;
		this.mContext = mContext;
		
		impl = new CitySQLOperateImpl(mContext);
		
		view = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.city_drop_down_view, null);
		init();
		view.setFocusableInTouchMode(true);
		// The cast requires an Activity context. The popup height is 1.3 times the display width,
		// e.g. a display 720 px wide gives 936 px.
		display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
		pw = new PopupWindow(view,LayoutParams.MATCH_PARENT,(int) (display.getWidth()*1.3));
		// A background drawable together with outside-touchable lets taps outside the popup
		// dismiss it.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		pw.update();
		
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back and Menu both close the popup, and returning false leaves the key event
				// unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					CityDropDownView.this.pw.setFocusable(false);
					CityDropDownView.this.pw.dismiss();
				}else if (keyCode == KeyEvent.KEYCODE_MENU) {
					CityDropDownView.this.pw.setFocusable(false);
					CityDropDownView.this.pw.dismiss();
				}
				return false;
			}
		});
	}
	
	public void showing(){
		// Focus is turned back on because the key listener clears it when closing.
		pw.setFocusable(true);
		pw.showAsDropDown(anchorView, 0, 0);

	}
	
	private void init() {
		
			provinces = impl.selectProvince();
			firstListView = (ListView) view.findViewById(R.id.lv_first);
			CityAdapter provinceAdapter = new CityAdapter(mContext, provinces);
			firstListView.setAdapter(provinceAdapter);
			secondListView = (ListView) view.findViewById(R.id.lv_second);

			firstListView.setOnItemClickListener(new SortItemClickListener());
			secondListView.setOnItemClickListener(new SecondSortItemClickListener());
	}

	public void closemenu() {
		pw.dismiss();
	}
	
	public boolean isShowing() {
		return pw.isShowing();
	}

	class SortItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Province maps are read by "name" and "id"; String.valueOf turns a missing key into
			// the text "null" rather than failing.
			provinceString = String.valueOf(provinces.get(position).get("name"));
			cities = impl.selectCity(String.valueOf(provinces.get(position).get("id")));
			
			// A new adapter on each tap replaces the previous province's cities.
			secondAdapter = new SecondAdapter(mContext, cities);
			secondListView.setAdapter(secondAdapter);	
		}
		
	}
	
	class SecondSortItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				// Combines the last tapped province and the city with one space, e.g. "P" and "C"
				// give "P C"; position indexes the city list.
				popSortStr = provinceString + " " +cities.get(position);
				cityOnItemClick.cityItemClick(popSortStr, position);
			pw.dismiss();
		}
		
	}

	public void setOnItemClick(CityOnItemClick itemClick) {
		this.cityOnItemClick = itemClick;
	}

	private CityOnItemClick cityOnItemClick;
	
	public interface CityOnItemClick{
		public void cityItemClick(String cityStr, int position);
	} 
}
