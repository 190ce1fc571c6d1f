/*
 * An Android screen with a header (title plus two buttons), a ViewFlipper holding four pages, and
 * a footer of four radio buttons used as tabs. onCreate finds the header widgets, then the page
 * widgets, then the footer, in that order. Checking a tab shows the flipper child with the same
 * index and unchecks the other tabs. Clicking a tab sets the title from titles and calls that
 * page's setup method, which attaches its listeners. The order of radioButtons ties each tab to
 * its flipper child and to its titles entry.
 */
package com.obtano.customer.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obtano.customer.R;

import java.util.ArrayList;
import java.util.Calendar;

@Deprecated
public class Main extends Activity implements OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String tag = "MainRadioTab";

	/**
	 * Indexed by tab position in radioButtons, so it needs one entry per tab, in footer order.
	 */
	final String[] titles = { "接机送机", "查询预定", "特价优惠", "更多" };
	/**
	 * Rows shown in the list on the fourth page; the item's position in the click callback indexes
	 * this array.
	 */
	final String[] moreListMenus = { "退出当前账号", "我的订单", "我的优惠券", "邀请亲友", "账号管理",
			"常见问题" };
	/**
	 * A button's index here is both its flipper child index and its titles index.
	 */
	ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>(4);

	Button homeButton;
	Button nextButton;
	TextView titleTextView;

	ViewFlipper viewFlipper;

	RadioButton airplaneRadioButton;
	RadioButton carRadioButton;
	RadioButton couponRadioButton;
	RadioButton moreRadioButton;

	RadioGroup airplaneRadioGroup;
	EditText airplaneStartAddressEditText;
	EditText airplaneEndAddressEditText;
	EditText airplaneFlightDateEditText;
	EditText airplaneFlightNumberEditText;
	EditText airplaneCodeEditText;
	Button airplaneCheckButton;

	Button carCheckButton;

	Button couponCheckButton;

	ListView moreListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initFootBar must run last: its setChecked call fires onCheckedChanged, which reads
		// viewFlipper and titleTextView, so those must already be found.
		setContentView(R.layout.main);
		initHeadBar();
		initCenterContent();
		initFootBar();
	}

	private void initHeadBar() {
		Log.d(tag + ".initHeadBar", "初始化Header内的按钮");

		homeButton = (Button) this.findViewById(R.id.main_header_home);
		nextButton = (Button) this.findViewById(R.id.main_header_next);
		titleTextView = (TextView) this.findViewById(R.id.main_header_title);
		titleTextView.setText(titles[0]);

		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "首页");
			}
		});
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "下页");
			}
		});
	}

	private void initCenterContent() {
		Log.d(tag + ".initCenterContent", "初始化CenterContent内的组件");
		viewFlipper = (ViewFlipper) findViewById(R.id.main_content_viewflipper);
		// Starts on the first page, matching the tab that initFootBar checks.
		viewFlipper.setDisplayedChild(0);

		initAirplaneLayout();
		initCarLayout();
		initCouponLayout();
		initMoreLayout();

	}

	private void initFootBar() {
		Log.d(tag + ".initFootBar", "初始化Footer内的按钮");
		airplaneRadioButton = (RadioButton) findViewById(R.id.main_footer_airplane);
		carRadioButton = (RadioButton) findViewById(R.id.main_footer_car);
		couponRadioButton = (RadioButton) findViewById(R.id.main_footer_coupon);
		moreRadioButton = (RadioButton) findViewById(R.id.main_footer_more);

		radioButtons.add(0, airplaneRadioButton);
		radioButtons.add(1, carRadioButton);
		radioButtons.add(2, couponRadioButton);
		radioButtons.add(3, moreRadioButton);

		// The checked-change listener switches pages and keeps one tab checked; the click listener
		// sets the title and runs the page setup.
		for (RadioButton rb : radioButtons) {
			rb.setOnCheckedChangeListener(this);
			rb.setOnClickListener(this);
		}

		// The listener is already registered, so this fires onCheckedChanged: child 0 is shown and
		// the title becomes the button's own text, replacing titles[0]. setChecked does not fire
		// onClick, so the airplane setup is called directly below.
		airplaneRadioButton.setChecked(Boolean.TRUE);
		setupAirplaneLayout(viewFlipper.getCurrentView());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.d(tag + ".onCheckedChanged", "buttonView=" + buttonView
				+ ", isChecked=" + isChecked + ", isContains="
				+ radioButtons.contains(buttonView));

		// indexOf gives -1 for a view not in the list; only the four tabs register this listener.
		int whichChild = radioButtons.indexOf(buttonView);
		if (isChecked) {
			viewFlipper.setDisplayedChild(whichChild);

			for (RadioButton rb : radioButtons) {
				if (rb.equals(buttonView)) {
					titleTextView.setText(rb.getText());
				} else {
					// isChecked is true here, so each other tab is unchecked. That fires this
					// method again with false, which skips the branch, so it does not recurse
					// further.
					rb.setChecked(!isChecked);
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		Log.d(tag + ".onClick", "OnClickListener.view = " + v
				+ ", isContains=" + radioButtons.contains(v));

		View currentView = viewFlipper.getCurrentView();

		int index = radioButtons.indexOf(v);
		// Only the four tabs use this listener, so index stays in 0..3 and the titles lookup
		// cannot go out of range.
		titleTextView.setText(titles[index]);

		// Setup runs on every tab click, so each call replaces the previous listeners on that
		// page.
		switch (index) {
		case 0:
			setupAirplaneLayout(currentView);
			break;
		case 1:
			setupCarLayout(currentView);
			break;
		case 2:
			setupCouponLayout(currentView);
			break;
		case 3:
			setupMoreLayout(currentView);
			break;
		default:
			break;
		}
	}

	/**
	 * Only looks the widgets up; their listeners are attached in setupAirplaneLayout.
	 */
	private void initAirplaneLayout() {
		Log.d(tag, "initAirplaneLayout");

		airplaneRadioGroup = (RadioGroup) findViewById(R.id.main_content_airplane_radio_group);
		airplaneStartAddressEditText = (EditText) findViewById(R.id.main_content_airplane_start_address);
		airplaneEndAddressEditText = (EditText) findViewById(R.id.main_content_airplane_end_address);
		airplaneFlightDateEditText = (EditText) findViewById(R.id.main_content_airplane_flight_date);
		airplaneFlightNumberEditText = (EditText) findViewById(R.id.main_content_airplane_flight_no);
		airplaneCodeEditText = (EditText) findViewById(R.id.main_content_airplane_code);
		airplaneCheckButton = (Button) findViewById(R.id.main_content_airplane_check);
	}

	private void setupAirplaneLayout(View currentView) {
		Log.d(tag, "setupAirplaneLayout");

		// Removing the key listener and using TYPE_NULL stops keyboard entry, so the date only
		// comes from the picker.
		airplaneFlightDateEditText.setKeyListener(null);
		airplaneFlightDateEditText.setInputType(InputType.TYPE_NULL);
		airplaneFlightDateEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "航班日期选择器");

				// The picker opens on the current date.
				Calendar dateTime = Calendar.getInstance();
				int year = dateTime.get(Calendar.YEAR);
				int monthOfYear = dateTime.get(Calendar.MONTH);
				int dayOfMonth = dateTime.get(Calendar.DATE);

				DatePickerDialog datePickerDialog = new DatePickerDialog(Main.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								Log.d(tag, "year=" + year + ",month="
										+ (monthOfYear + 1) + ",day="
										+ dayOfMonth);
								// DatePicker months are zero-based, so a monthOfYear of 11 is
								// written as 12.
								String text = year + "年" + (monthOfYear + 1)
										+ "月" + dayOfMonth + "日";
								airplaneFlightDateEditText.setText(text);
							}
						}, year, monthOfYear, dayOfMonth);
				datePickerDialog.show();
			}
		});

		airplaneCheckButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "接机送机.查询");
				airplaneCodeEditText.getText();
			}
		});
	}

	private void initCarLayout() {
		Log.d(tag, "initCarLayout");
		carCheckButton = (Button) this.findViewById(R.id.main_content_car_check);
		// Unlike the airplane page, this listener is set once, at creation.
		carCheckButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(tag, "查询预定.查询");
			}
		});
	}

	private void setupCarLayout(View currentView) {
		Log.d(tag, "setupCarLayout");

	}

	private void initCouponLayout() {
		Log.d(tag, "initCouponLayout");
		couponCheckButton = (Button) this.findViewById(R.id.main_content_coupon_check);
		couponCheckButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(tag, "特价优惠.查询");
			}
		});
	}

	private void setupCouponLayout(View currentView) {
		Log.d(tag, "setupCouponLayout");

	}

	private void initMoreLayout() {
		Log.d(tag, "initMoreLayout");
		moreListView = (ListView) findViewById(R.id.menu_list);
		// simple_list_item_1 shows each string as a single text row.
		moreListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, moreListMenus));

	}

	private void setupMoreLayout(View currentView) {
		Log.d(tag, "setupMoreLayout");

		// No item listener exists until the fourth tab is clicked for the first time.
		moreListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row's position indexes moreListMenus; for an ArrayAdapter, id equals
				// position.
				Log.d(tag+".onItemClickListener", ""+v.getClass()+",id="+id+",position="+position);
				
			}			
		});
	}
}
