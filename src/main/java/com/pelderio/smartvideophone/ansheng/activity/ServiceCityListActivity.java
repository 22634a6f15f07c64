/*
 * Shows a fixed list of 28 cities. Tapping one stores its name under SELECT_CITY_NAME in PrefStore
 * and closes the screen. onCreate finds the list view, fills the cities list, wraps it in a
 * ContactAdapter, then sets up the title bar with a back button that just finishes. The tapped
 * position indexes straight into the same cities list the adapter was given, so the two share one
 * order.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.adapter.ContactAdapter;
import com.pelderio.smartvideophone.ansheng.model.CityItem;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.PrefStore;

import java.util.ArrayList;
import java.util.List;

public class ServiceCityListActivity extends Activity
{
	private ListView cityListView;

	/**
	 * Backing data for the adapter, filled once in onCreate by populateCities.
	 */
	private List<CityItem> cities = new ArrayList<CityItem>();

	private ContactAdapter cityAdapter;

	private void initTitleBar() {
		// 标题
		TextView titleText = (TextView) findViewById(R.id.txt);
		titleText.setText("已开通网点城市");
		// 后退
		Button btn_back = (Button) findViewById(R.id.leftBtn);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ServiceCityListActivity.this.finish();
			}
		});
	}

	private void initViews() {
		cityListView = (ListView) findViewById(R.id.sortlist);
	}

	/**
	 * The click listener reads cities only when a row is tapped, so it can be attached before the
	 * list is filled. The adapter is created after populateCities, so it starts with every entry.
	 */
	private void setupList() {
		cityListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is the adapter row, which equals the index in cities because the
				// adapter is built on this same list.
				String cityName = cities.get(position).getName();
				new PrefStore(getApplicationContext()).setString(
						"SELECT_CITY_NAME", cityName);
				ServiceCityListActivity.this.finish();
			}
		});
		populateCities();
		cityAdapter = new ContactAdapter(this, cities);
		cityListView.setAdapter(cityAdapter);
	}

	/**
	 * Appends to cities rather than replacing its contents, so each call adds all 28 entries
	 * again. Entries are grouped by the letter in the second argument, in letter order from B to
	 * Z.
	 */
	public void populateCities() {
		CityItem city1 = new CityItem("北京市", "B", true);
		CityItem city2 = new CityItem("成都市", "C", true);
		CityItem city3 = new CityItem("重庆市", "C", false);
		CityItem city4 = new CityItem("大连市", "D", true);
		CityItem city5 = new CityItem("东莞市", "D", false);
		CityItem city6 = new CityItem("佛山市", "F", true);
		CityItem city7 = new CityItem("福州市", "F", false);
		CityItem city8 = new CityItem("广州市", "G", true);
		CityItem city9 = new CityItem("合肥市", "H", true);
		CityItem city10 = new CityItem("杭州市", "H", false);
		CityItem city11 = new CityItem("呼和浩特市", "H", false);
		CityItem city12 = new CityItem("济南市", "J", true);
		CityItem city13 = new CityItem("昆明市", "K", true);
		CityItem city14 = new CityItem("南宁市", "N", true);
		CityItem city15 = new CityItem("南京市", "N", false);
		CityItem city16 = new CityItem("宁波市", "N", false);
		CityItem city17 = new CityItem("青岛市", "Q", true);
		CityItem city18 = new CityItem("上海市", "S", true);
		CityItem city19 = new CityItem("深圳市", "S", false);
		CityItem city20 = new CityItem("石家庄市", "S", false);
		CityItem city21 = new CityItem("苏州市", "S", false);
		CityItem city22 = new CityItem("天津市", "T", true);
		CityItem city23 = new CityItem("太原市", "T", false);
		CityItem city24 = new CityItem("武汉市", "W", true);
		CityItem city25 = new CityItem("温州市", "W", false);
		CityItem city26 = new CityItem("无锡市", "W", false);
		CityItem city27 = new CityItem("西安市", "X", true);
		CityItem city28 = new CityItem("郑州市", "Z", true);
		cities.add(city1);
		cities.add(city2);
		cities.add(city3);
		cities.add(city4);
		cities.add(city5);
		cities.add(city6);
		cities.add(city7);
		cities.add(city8);
		cities.add(city9);
		cities.add(city10);
		cities.add(city11);
		cities.add(city12);
		cities.add(city13);
		cities.add(city14);
		cities.add(city15);
		cities.add(city16);
		cities.add(city17);
		cities.add(city18);
		cities.add(city19);
		cities.add(city20);
		cities.add(city21);
		cities.add(city22);
		cities.add(city23);
		cities.add(city24);
		cities.add(city25);
		cities.add(city26);
		cities.add(city27);
		cities.add(city28);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_list);

		// initViews comes first because setupList uses the list view that it finds.
		initViews();
		setupList();
		initTitleBar();
	}
}
