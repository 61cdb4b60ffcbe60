/*
 * Shows a focusable popup on a transparent background with two wheels and a confirm button. One
 * wheel lists 34 region names and the other lists three carrier names. init builds everything from
 * the constructor, attaching ArrayWheelAdapters over the cities and types arrays. On click, the
 * selected wheel indices become strings, getCityName and getTypeName map them back to names, the
 * names are joined into operator, and the popup closes. Both lookups return an empty string for
 * null or for index text they do not match.
 */
package com.quabemex.traffic.traffic.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.quabemex.traffic.R;
import com.quabemex.traffic.traffic.adapter.ArrayWheelAdapter;
import com.quabemex.traffic.util.MySharedPreferences;
import com.quabemex.traffic.util.WheelView;

public class OperatorPopWindow extends PopupWindow {
	/**
	 * Holds the last confirmed selection as the region name followed by the carrier name; it stays
	 * null until the button is clicked.
	 */
	String operator;
	MySharedPreferences share;
	/**
	 * Carrier labels at indices 0 to 2, matching the type wheel's positions; getTypeName relies on
	 * this order.
	 */
	String[] types = new String[] { "联 通", "移 动", "电 信" };
	/**
	 * Region labels, 34 entries at indices 0 to 33, matching the city wheel's positions and the
	 * cases in getCityName.
	 */
	String[] cities = new String[] { "北  京", "广 东", "上 海", "天 津", "重 庆",
			"辽宁", "江苏", "湖北", "四川", "陕西", "河北", "山西", "河 南", "吉林",
			"黑龙江", "内蒙古", "山东", "安徽", "浙江", "福建", "云南", "江西", "湖南",
			"广西", "贵州", "西藏", "海南", "新疆", "甘肃", "宁夏", "青海", "台湾",
			"香港", "澳门" };

	private Button button;
	private Context context;
	public OperatorPopWindow(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	/**
	 * Runs from the constructor after the context field is set, since it inflates the layout and
	 * builds the preferences from that context.
	 */
	private void init(){
		share = new MySharedPreferences(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.traffic_operator_popwindow, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A focusable popup takes input focus, so its wheels and button receive touches and key
		// events while it is shown.
		setFocusable(true);
		// A transparent background lets the popup close on an outside touch.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);

		// The view with id country holds the region list and the one with id city holds the
		// carrier list; the local names follow the content, not the ids.
		final WheelView city = (WheelView) view.findViewById(R.id.country);
		city.setVisibleItems(5);
		city.setAdapter(new ArrayWheelAdapter<String>(cities));
		final WheelView type = (WheelView) view.findViewById(R.id.city);
		type.setVisibleItems(5);
		type.setAdapter(new ArrayWheelAdapter<String>(types));
		button = (Button)view.findViewById(R.id.operator_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The wheel indices are turned into text for the lookups, so region index 2 with
				// carrier index 0 gives 上 海 followed by 联 通.
				operator = getCityName("" + city.getCurrentItem()) + getTypeName("" + type.getCurrentItem());
				OperatorPopWindow.this.dismiss();
			}
		});
	}

	/**
	 * Trims the input and maps "0", "1" or "2" to the matching carrier label, so " 1 " returns 移
	 * 动; null or any other text returns "".
	 */
	public String getTypeName(String typeNumber) {
		String typeName = "";
		if (typeNumber == null) {
		} else {
			if ("0".equals(typeNumber.trim())) {
				typeName = types[0];
			} else if ("1".equals(typeNumber.trim())) {
				typeName = types[1];
			} else if ("2".equals(typeNumber.trim())) {
				typeName = types[2];
			}
		}
		return typeName;
	}

	/**
	 * Trims the input and maps "0" through "33" to the region label at that index, so "5" returns
	 * 辽宁; null, "34" or non-numeric text returns "".
	 */
	public String getCityName(String typeNumber) {
		String typeName = "";
		if (typeNumber == null) {
		} else {
			if ("0".equals(typeNumber.trim())) {
				typeName = cities[0];
			} else if ("1".equals(typeNumber.trim())) {
				typeName = cities[1];
			} else if ("2".equals(typeNumber.trim())) {
				typeName = cities[2];
			} else if ("3".equals(typeNumber.trim())) {
				typeName = cities[3];
			} else if ("4".equals(typeNumber.trim())) {
				typeName = cities[4];
			} else if ("5".equals(typeNumber.trim())) {
				typeName = cities[5];
			} else if ("6".equals(typeNumber.trim())) {
				typeName = cities[6];
			} else if ("7".equals(typeNumber.trim())) {
				typeName = cities[7];
			} else if ("8".equals(typeNumber.trim())) {
				typeName = cities[8];
			} else if ("9".equals(typeNumber.trim())) {
				typeName = cities[9];
			} else if ("10".equals(typeNumber.trim())) {
				typeName = cities[10];
			} else if ("11".equals(typeNumber.trim())) {
				typeName = cities[11];
			} else if ("12".equals(typeNumber.trim())) {
				typeName = cities[12];
			} else if ("13".equals(typeNumber.trim())) {
				typeName = cities[13];
			} else if ("14".equals(typeNumber.trim())) {
				typeName = cities[14];
			} else if ("15".equals(typeNumber.trim())) {
				typeName = cities[15];
			} else if ("16".equals(typeNumber.trim())) {
				typeName = cities[16];
			} else if ("17".equals(typeNumber.trim())) {
				typeName = cities[17];
			} else if ("18".equals(typeNumber.trim())) {
				typeName = cities[18];
			} else if ("19".equals(typeNumber.trim())) {
				typeName = cities[19];
			} else if ("20".equals(typeNumber.trim())) {
				typeName = cities[20];
			} else if ("21".equals(typeNumber.trim())) {
				typeName = cities[21];
			} else if ("22".equals(typeNumber.trim())) {
				typeName = cities[22];
			} else if ("23".equals(typeNumber.trim())) {
				typeName = cities[23];
			} else if ("24".equals(typeNumber.trim())) {
				typeName = cities[24];
			} else if ("25".equals(typeNumber.trim())) {
				typeName = cities[25];
			} else if ("26".equals(typeNumber.trim())) {
				typeName = cities[26];
			} else if ("27".equals(typeNumber.trim())) {
				typeName = cities[27];
			} else if ("28".equals(typeNumber.trim())) {
				typeName = cities[28];
			} else if ("29".equals(typeNumber.trim())) {
				typeName = cities[29];
			} else if ("30".equals(typeNumber.trim())) {
				typeName = cities[30];
			} else if ("31".equals(typeNumber.trim())) {
				typeName = cities[31];
			} else if ("32".equals(typeNumber.trim())) {
				typeName = cities[32];
			} else if ("33".equals(typeNumber.trim())) {
				typeName = cities[33];
			}
		}
		return typeName;
	}
}
