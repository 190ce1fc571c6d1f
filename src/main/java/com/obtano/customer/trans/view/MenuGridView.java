/*
 * Builds an eight-item icon menu as a grid, each item a white label with its icon above it. The
 * constructor sets up the grid and creates each item view with its click action. It then collects
 * the views in display order and hands the list to an adapter. Six items start an activity from
 * the given context. One asks for confirmation before dialing the service phone, and one calls
 * exit on the context, which must therefore implement MenuExitable.
 */
package com.obtano.customer.trans.view;

import ac.mm.android.util.communication.PhoneUtil;
import ac.mm.android.view.adapter.ListAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.domain.MenuExitable;
import com.obtano.customer.payment.activity.MarketingCampaignActivity;
import com.obtano.customer.payment.activity.MyCouponsActivity;
import com.obtano.customer.payment.activity.MyPointsActivity;
import com.obtano.customer.ui.activity.AccountActivity;
import com.obtano.customer.ui.activity.FaqActivity;
import com.obtano.customer.ui.activity.MyOrderListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid's content is fixed at construction; no other method changes the items.
 */
public class MenuGridView extends GridView {

	/**
	 * For construction in code, with no XML attributes.
	 */
	public MenuGridView(Context context) {
		this(context, null);
	}

	public MenuGridView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// Asks to fill the parent in both directions.
		setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		// Eight items are added, so the grid fills two rows of four.
		setNumColumns(4);
		// Extra horizontal space is shared across the four columns.
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// The row spacing and top padding are raw pixels, so their physical size varies with
		// screen density.
		setVerticalSpacing(30);
		setPadding(0, 30, 0, 0);
		setGravity(Gravity.CENTER);
		List<View> itemViewList = new ArrayList<View>();
		
		//account manager
		TextView account = new TextView(context);
		// Each item centers its text and icon within its cell.
		account.setGravity(Gravity.CENTER);
		account.setTextColor(getResources().getColor(R.color.white));
		// The icon goes in the top slot of the compound drawables, so it sits above the text.
		account.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.account, 0, 0);
		account.setText(R.string.account_management);
		account.setSingleLine();
		account.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each click starts its screen from the context passed to the constructor.
				Intent intent = new Intent(context, AccountActivity.class);
				context.startActivity(intent);
			}
		});
		
		//my order
		TextView myOrder = new TextView(context);
		myOrder.setGravity(Gravity.CENTER);
		myOrder.setTextColor(getResources().getColor(R.color.white));
		myOrder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_menu_paste_holo_dark, 0, 0);
		myOrder.setText(R.string.my_order);
		myOrder.setSingleLine();
		myOrder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, MyOrderListActivity.class);
				context.startActivity(intent);
			}
		});
		
		//my points
		TextView myPoints = new TextView(context);
		myPoints.setGravity(Gravity.CENTER);
		myPoints.setTextColor(getResources().getColor(R.color.white));
		myPoints.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sym_keyboard_shift_locked, 0, 0);
		myPoints.setText(R.string.my_points);
		myPoints.setSingleLine();
		myPoints.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, MyPointsActivity.class);
				context.startActivity(intent);
			}
		});
		
		//my coupons
		TextView myCoupons = new TextView(context);
		myCoupons.setGravity(Gravity.CENTER);
		myCoupons.setTextColor(getResources().getColor(R.color.white));
		myCoupons.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.coupon, 0, 0);
		myCoupons.setText(R.string.my_coupons);
		myCoupons.setSingleLine();
		myCoupons.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, MyCouponsActivity.class);
				context.startActivity(intent);
			}
		});
		
		//marketing campaign
		TextView marketingCampaign = new TextView(context);
		marketingCampaign.setGravity(Gravity.CENTER);
		marketingCampaign.setTextColor(getResources().getColor(R.color.white));
		marketingCampaign.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.campaign, 0, 0);
		marketingCampaign.setText(R.string.marketing_campaign);
		marketingCampaign.setSingleLine();
		marketingCampaign.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, MarketingCampaignActivity.class);
				context.startActivity(intent);
			}
		});
		
		//exit
		TextView exit = new TextView(context);
		exit.setGravity(Gravity.CENTER);
		exit.setTextColor(getResources().getColor(R.color.white));
		exit.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lock_power_off, 0, 0);
		exit.setText(R.string.exit_app);
		exit.setSingleLine();
		// Exit casts the context to MenuExitable and calls exit with null. A context without that
		// interface fails when the item is clicked, not when the grid is built.
		exit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((MenuExitable) context).exit(null);
			}
		});

		// The customer-service item is built like the others, but its click opens a dialog instead
		// of a screen.
		TextView callServiceButton = new TextView(context);
		callServiceButton.setGravity(Gravity.CENTER);
		callServiceButton.setTextColor(getResources().getColor(R.color.white));
		callServiceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_phone , 0, 0);
		callServiceButton.setText(R.string.customer_service);
		callServiceButton.setSingleLine();
		// A confirmation dialog comes first: only Yes dials, and No closes the dialog with no
		// listener.
		callServiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setIcon(
						R.drawable.call_contact).setTitle(R.string.customer_service).setMessage(
								context.getString(R.string.call_service_message)).setPositiveButton(
										R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// The number comes from the service_phone string
												// resource.
												new PhoneUtil(context).call(context.getString(R.string.service_phone));     
											}
										}).setNegativeButton(R.string.no, null).show();
			}
		});

		TextView faq = new TextView(context);
		faq.setGravity(Gravity.CENTER);
		faq.setTextColor(getResources().getColor(R.color.white));
		faq.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.faq, 0, 0);
		// Same text as setText(R.string.f_and_q), but resolved here.
		faq.setText(context.getString(R.string.f_and_q));
		faq.setSingleLine();
		faq.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// FaqActivity loads domain + get_faq_url itself.
				Intent intent = new Intent(context, FaqActivity.class);
				context.startActivity(intent);
			}
		});
		
		// The order added is the display order. With four columns the first row is account,
		// orders, points and coupons, and the second is campaign, service, FAQ and exit. Exit is
		// built before the service and FAQ items but is shown last.
		itemViewList.add(account);
		itemViewList.add(myOrder);
		itemViewList.add(myPoints);
		itemViewList.add(myCoupons);
		itemViewList.add(marketingCampaign);
		itemViewList.add(callServiceButton);
		itemViewList.add(faq);
		itemViewList.add(exit);
		
		// The grid draws its cells from these prebuilt views through the adapter.
		setAdapter(new ListAdapter(itemViewList));
	}
}
