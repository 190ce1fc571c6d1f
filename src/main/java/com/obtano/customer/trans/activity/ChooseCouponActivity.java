/*
 * Lets the user pick one coupon from dataList and then one concrete item of that coupon in a
 * dialog at the bottom of the screen. Tapping an available coupon row calls select, which clears
 * the item stored on the previously chosen coupon, records the new coupon in selectedData and
 * opens the dialog. The dialog's confirm button stores the picked item in the coupon map under
 * chosenCouponItem, and its cancel button clears both choices. The coupon list adapter reads
 * selectedIndex, selectedData, couponItemList and selectedItemIndex to draw the chosen row, and
 * the item adapters read the shared couponItemList, so it must be set before the dialog list is
 * drawn.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.view.ScrollPagingListView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.customer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseCouponActivity extends ListNavigationActivity{

	/** 卡券明细列表 */
	private List<Map<String,Object>> couponItemList;
	private CouponItemAdapter couponItemListAdapter;
	private EmptyCouponItemAdapter emptyAdapter;
	/** 选中的券明细项目索引 */
	protected int selectedItemIndex = -1;
	@Override
	protected void alertNoSelection() {
		Toast.makeText(this, R.string.order_info_not_select_coupon, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected boolean checkAvailable(int position) {
		// Boolean.valueOf(String) is true only for the text "true" in any case, so a missing
		// status, printed as "null", counts as unavailable.
		return Boolean.valueOf(String.valueOf(dataList.get(position).get("status")));
	}
	
	@Override
	protected void select(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String,Object> couponInfo = dataList.get(position);
		Boolean valid = Boolean.valueOf(String.valueOf(couponInfo.get("status"))); 
		
		if(!valid){
			selectedData = null;//不可用的优惠券,重置已选择优惠券
			return;
		}
		//若选择的券，并不是原来默认的券的话，就把原来默认券中的chosenCouponItem删除掉
		deleteOldCoupon(selectedData, couponInfo);
		selectedData = couponInfo;//记录已选择优惠券
		// The title, list and buttons are all wired before show is called further down.
		final Dialog couponItemListDialog = showCouponItemDialog();
		TextView dialogTitleView = (TextView)couponItemListDialog.findViewById(R.id.header_title);
		dialogTitleView.setText(String.valueOf(couponInfo.get("name")));
		final ListView couponItemListView = (ListView)couponItemListDialog.findViewById(R.id.item_list);
		couponItemListView.setCacheColorHint(0);
		couponItemListView.setBackgroundColor(Color.WHITE);
		
		// The coupon's own list is used by reference, so confirm stores one of the coupon's own
		// item maps.
		couponItemList = (List<Map<String,Object>>)couponInfo.get("couponItems");
		// An empty item list is replaced by a new list with one placeholder map, so the empty
		// adapter has a row to show and the coupon's own list stays empty.
		if(couponItemList.size() == 0){
			  couponItemList = new ArrayList<Map<String,Object>>();
			  couponItemList.add(new HashMap<String,Object>());
			  emptyAdapter = new EmptyCouponItemAdapter(ChooseCouponActivity.this);
			  couponItemListView.setAdapter(emptyAdapter);
			  emptyAdapter.notifyDataSetChanged();
		}else{
			  couponItemListAdapter = new CouponItemAdapter(ChooseCouponActivity.this);
			  couponItemListView.setAdapter(couponItemListAdapter);
			  couponItemListAdapter.notifyDataSetChanged();
		}
		couponItemListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The placeholder row of the empty adapter is no item.
				if(parent.getAdapter() == emptyAdapter){
					return;
				}
				// Only the highlight is redrawn; nothing is written into the coupon until confirm.
				selectedItemIndex = position;
				if(couponItemListAdapter != null){
					couponItemListAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Restores the item confirmed earlier for this coupon, so reopening the dialog highlights
		// it; with no stored item this yields -1.
		selectedItemIndex = extractSelectedItemIndex();
		
		View cancelButton = couponItemListDialog.findViewById(R.id.header_left);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel drops the whole coupon choice and not just the item, and selectedIndex -1
				// matches no row position, so no coupon row is drawn as selected.
				if(selectedData!=null){
					selectedItemIndex = -1;
					selectedData.remove("chosenCouponItem");
					selectedIndex = -1;
					selectedData = null;
				}
				listAdapter.notifyDataSetChanged();
				couponItemListDialog.dismiss();
			}
		});
		View confirmButton = couponItemListDialog.findViewById(R.id.header_right);
		confirmButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With the empty adapter, clicks set no index, so in that case usually only cancel
				// closes the dialog.
				if(selectedItemIndex == -1){
					shortToast(R.string.order_info_select_coupon_first);
					return;
				}
				selectedData.put("chosenCouponItem", couponItemList.get(selectedItemIndex));
				listAdapter.notifyDataSetChanged();
				couponItemListDialog.dismiss();
			}
		});
		couponItemListDialog.show();
		
		// Scrolls the dialog list so the restored item is in view.
		if(selectedItemIndex!=-1){
			couponItemListView.setSelection(selectedItemIndex);
		}
	}
	private Dialog showCouponItemDialog() {
		Dialog couponItemListDialog = new Dialog(this);
		couponItemListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		couponItemListDialog.setContentView(R.layout.coupon_item_list);
		// Not cancelable, so the back key does not close it and every close goes through cancel or
		// confirm.
		couponItemListDialog.setCancelable(false);
		couponItemListDialog.getWindow().setGravity(Gravity.BOTTOM);
		return couponItemListDialog;
	}
	/**
	 * 找出选择卡券中的选择项
	 */
	private int extractSelectedItemIndex(){
		for(int i=0;i<couponItemList.size();i++){
			Map<String,Object> couponItem = couponItemList.get(i);
			@SuppressWarnings("unchecked")
			Map<String,Object> chosenItem = (Map<String,Object>)selectedData.get("chosenCouponItem");
			// Map.equals compares contents, so an equal map matches even if it is another
			// instance. For example, with items A, B, C and B stored, this returns 1. A missing
			// chosenCouponItem is null and matches nothing.
			if(couponItem.equals(chosenItem)){
				return i;
			}
		}
		return -1;
	}
	/**
	 * 删除旧的卡券
	 */
	private void deleteOldCoupon(Map<String,Object> oldCoupon,Map<String,Object> newCoupon){
		//若选择的券，并不是原来默认的券的话，就把原来默认券中的chosenCouponItem删除掉
		if(oldCoupon != null && !oldCoupon.equals(newCoupon)){
			// Contents are compared here as well, so the stored item is removed from every coupon
			// in dataList that equals the old one.
			for(int i=0;i<dataList.size();i++){
				Map<String,Object> couponInfo = dataList.get(i);
				if(couponInfo.equals(oldCoupon)){
					couponInfo.remove("chosenCouponItem");
				}
			}
		}
	}
	@Override
	protected ScrollPagingListView getListView() {
		return (ScrollPagingListView)findViewById(R.id.coupon_list);
	}
	@Override
	protected int getContentViewResource() {
		return R.layout.choose_coupon;
	}
	@Override
	protected ac.mm.android.view.ScrollPagingListView.Adapter<Map<String,Object>> getAdapter() {
		TextView blankPageAlertView = new TextView(this);
		blankPageAlertView.setText(R.string.order_info_no_coupon);
		blankPageAlertView.setTextSize(16.0f);
		blankPageAlertView.setGravity(Gravity.CENTER);
		blankPageAlertView.setTextColor(Color.BLACK);
		// This view is registered with the paging list as its footer for a blank page.
		listView.setBlankPageAlertFooterView(blankPageAlertView);
		
		
		ScrollPagingListView.Adapter<Map<String,Object>> adapter = new ScrollPagingListView.Adapter<Map<String,Object>>() {

			@Override
			protected List<Map<String, Object>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {
				List<Map<String, Object>> dataList = null;
				if (pageNo == 1) {
					//1. 第一页使用已有的优惠券列表
					dataList = ChooseCouponActivity.this.dataList;
				} else {
					//2. 不是第一页则通知已是最后一页
					listView.notifyIsLastPage();
				}
				return dataList;
			}
			@Override
			protected View getView(final int position,final Map<String, Object> couponInfo, View convertView, ViewGroup viewgroup) {
				LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.choose_coupon_item, null);
				TextView nameView = (TextView)itemLayout.findViewById(R.id.coupon_name);
				// For example, name Taxi with couponCount 3 shows Taxi（3张）.
				nameView.setText(couponInfo.get("name")+"（"+couponInfo.get("couponCount")+"张）");
				TextView priceView = (TextView)itemLayout.findViewById(R.id.coupon_desc);
				
				
				// Here status must be a Boolean object, while checkAvailable and select parse its
				// text.
				Boolean status = (Boolean) couponInfo.get("status");
				if(position == selectedIndex ){
					if(status){
						itemLayout.setBackgroundColor(getResources().getColor(R.color.skyblue));
						nameView.setTextColor(Color.WHITE);
						priceView.setTextColor(Color.WHITE);
					}
					@SuppressWarnings("unchecked")
					Map<String,Object> chosenCouponItem = (Map<String,Object>)couponInfo.get("chosenCouponItem");
					// With an item stored, the fee comes from selectedData and the id from
					// couponItemList at selectedItemIndex, so both reflect the coupon last opened
					// in the dialog.
					if(chosenCouponItem != null){
						priceView.setText(getString(R.string.order_info_coupon_price, selectedData.get("fee"))+"\n"+
								getString(R.string.order_info_coupon_select_id, couponItemList.get(selectedItemIndex).get("couponItemId")));
					}else{
						priceView.setText(getString(R.string.order_info_coupon_price, couponInfo.get("fee")));
					}
				}else{
					priceView.setText(getString(R.string.order_info_coupon_price, couponInfo.get("fee")));
				}
				
				// Unavailable coupons are greyed out in any position, including the selected one,
				// and show their notEnoughFilter value.
				if(!status){
					itemLayout.setBackgroundColor(getResources().getColor(R.color.darkgrey));
					TextView notEnoughFilterView = (TextView)itemLayout.findViewById(R.id.not_enouph_filter);
					notEnoughFilterView.setText(getString(R.string.order_info_not_enouph_filter, String.valueOf(couponInfo.get("notEnoughFilter"))));
				}
				
				return itemLayout;
			
			}
			@Override
			protected void onPageChanged(List<Map<String, Object>> pageData) {
				
			}
		};
		return adapter;
	}
	
	/**
	 * Used in the dialog when a coupon has no items. Its one row is the notice text, and getItem
	 * returns the placeholder map.
	 */
	public class EmptyCouponItemAdapter extends BaseAdapter {

			public EmptyCouponItemAdapter(Context context) {
				
			}

			@Override
			public int getCount() {
				// 只显示一行无卡券提示
				return 1;
			}

			@Override
			public Object getItem(int position) {
				return couponItemList.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Every row reports id 0.
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView blankPageAlertView = new TextView(ChooseCouponActivity.this );
				blankPageAlertView.setText(R.string.order_info_no_coupon);
				blankPageAlertView.setTextSize(16.0f);
				blankPageAlertView.setGravity(Gravity.CENTER);
				blankPageAlertView.setTextColor(Color.BLACK);
				return blankPageAlertView;
			}
	}
	
	/**
	 * Lists couponItemList with each item's id and validity start and end times. The row at
	 * selectedItemIndex is drawn highlighted, so a new highlight appears only after
	 * notifyDataSetChanged.
	 */
	public class CouponItemAdapter extends BaseAdapter {

			public CouponItemAdapter(Context context) {
				
			}

			@Override
			public int getCount() {
				return couponItemList.size();
			}

			@Override
			public Object getItem(int position) {
				return couponItemList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Map<String,Object> couponItem =  couponItemList.get(position);
				LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.coupon_item_list_item, null);
				//卡券ID 
				TextView nameTextView = (TextView)itemLayout.findViewById(R.id.coupon_id);
				nameTextView.setText(getString(R.string.order_info_coupon_item_id, String.valueOf(couponItem.get("couponItemId"))));
				//卡券有效期起始时间
				TextView beginTextView = (TextView)itemLayout.findViewById(R.id.coupon_begin_time);
				// beginTime and endTime are cast to String and passed unchanged as format
				// arguments.
				String beginDateStr = (String)couponItem.get("beginTime");
				beginTextView.setText(getString(R.string.order_info_coupon_begin_time, beginDateStr));
				//卡券有效期终止时间
				TextView endTextView = (TextView)itemLayout.findViewById(R.id.coupon_end_time);
				String endDateStr = (String)couponItem.get("endTime");
				endTextView.setText(getString(R.string.order_info_coupon_end_time, endDateStr));
				if(position == selectedItemIndex ){
					itemLayout.setBackgroundColor(getResources().getColor(R.color.skyblue));
					nameTextView.setTextColor(Color.WHITE);
					beginTextView.setTextColor(Color.WHITE);
					endTextView.setTextColor(Color.WHITE);
				}
				return itemLayout;
			}
	}
}
