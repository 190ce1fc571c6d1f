/*
 * Loads the customer's member cards from a remote endpoint and shows them in a list, and lets the
 * customer add a card by entering a verification code. onCreate and a successful add both call
 * listMyCard, which runs the request in an EndpointClient, replaces the shared cardList and then
 * calls afterListCard to pick an adapter. MemberCardAdapter draws one row per card, and
 * EmptyCardAdapter draws a single row with a shop link when the list is empty. Both adapters read
 * the outer cardList, and the card rows also read cardImageCache and imageDownloader.
 */
package com.obtano.customer.ui.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.download.image.ImageDownloader;
import ac.mm.android.util.graphics.ViewUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMemberCardActivity extends NavigationActivity {

	private static final String tag = "MyMemberCardActivity";
	/**
	 * Opened with ACTION_VIEW by the button on the empty-list row.
	 */
	protected static final String TMALL_URL = "http://shop.example";
	
	/**
	 * Replaced as a whole on each successful listMyCard. When the server returns no cards it holds
	 * one empty map, so the empty row has an item to return.
	 */
	private List<Map<String, Object>> cardList;
	
	private MemberCardAdapter cardListAdapter;
	private EmptyCardAdapter emptyCardAdapter;
	private ListView cardListView;
	
	/**
	 * Keyed by card image URL and holding raw image bytes, which getView decodes instead of
	 * downloading again.
	 */
	Map<String, Object> cardImageCache;
	private ImageDownloader imageDownloader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_card_list);
		
		listMyCard();
		cardImageCache = new HashMap<String, Object>();
		imageDownloader = ((ExpandApplication)getApplication()).getImageDownloader();
		
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right, R.drawable.nav_right);
	}
	
	@Override
	protected void rightButtonClicked(){
		// Builds the add-card dialog in code: a tip line above an edit box.
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL); 
        linearLayout.setPadding(10, 0, 10, 0);  
		
        TextView tipTextView = new TextView(this);
		tipTextView.setText(R.string.main_card_add_message);
		tipTextView.setTextColor(getResources().getColor(R.color.gainsboro));
		tipTextView.setTextSize(20);
		linearLayout.addView(tipTextView);
		
		final ClearanceEditText cardVerifyCodeEditText = new ClearanceEditText(this);
		cardVerifyCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Caps input at 8 characters. TextValidator.checkMemberCardCode decides the rest of what
		// counts as valid.
		cardVerifyCodeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
		
		linearLayout.addView(cardVerifyCodeEditText);
		
		 AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.main_card_add_title)
			.setView(linearLayout)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int whichButton) {
					// Keeps the dialog open after the positive click, so a failed check or request
					// leaves the code there to retry. Only the success path and Cancel switch
					// dismissal back on before closing it.
					ViewUtil.setupDialogNotDismiss(dialog);
					final String verifyCode = cardVerifyCodeEditText.getText().toString();
					ValidateResult vr = TextValidator.checkMemberCardCode(verifyCode);
					if(!vr.validity){
						shortToast(vr.reason);
					} else {
						// Indeterminate and cancelable. It is dismissed first thing in
						// onEndpointClientPostExecute, whatever the outcome.
						final ProgressDialog progressDialog = ProgressDialog.show(MyMemberCardActivity.this, null,
								getString(R.string.waitting), true, true);
						
						EndpointClient endpointClient = new EndpointClient(MyMemberCardActivity.this) {
							@Override
							protected Map<String, Object> doInBackground(Void... params) {
								Map<String, String> info = new HashMap<String, String>();
								// The value that passed validation, read on the UI thread.
								info.put("verifyCode", verifyCode);
								return verifyMemberCard(info);
							}
							
							@Override
							protected void onEndpointClientPostExecute(Map<String, Object> result) {
								progressDialog.dismiss();
								if(result == null) {
									longToast(R.string.request_fail);
								} else {
									// The endpoint's map carries "success" as a Boolean and, on
									// failure, an error text under "message".
									Boolean success = (Boolean) result.get("success");
									if(!success.booleanValue()) {
										longToast((String)result.get("message"));
									} else {
										ViewUtil.setupDialogCanDismiss(dialog);
										dialog.dismiss();
										
										// Not cancelable, so the only way out is Confirm, which
										// reloads the list and shows the new card.
										AlertDialog.Builder successDialog = new AlertDialog.Builder(getContext())
										.setIcon(R.drawable.alert).setTitle(R.string.main_alert_title)
										.setMessage(R.string.main_card_add_success)
										.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												listMyCard();
											}
										}).setCancelable(false);
										successDialog.show();
									}
								}
							}
							
						};
						endpointClient.execute();
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ViewUtil.setupDialogCanDismiss(dialog);
					dialog.dismiss();
				}
			});
	     builder.show();
	}
	
	/**
	 * Finds the ListView once and reuses it, but sets a fresh adapter after every fetch.
	 */
	private void afterListCard(){
		if(cardListView == null)
			cardListView = (ListView)findViewById(R.id.card_list);
		// An empty result switches to EmptyCardAdapter, whose getCount is fixed at 1, so
		// getItem(0) needs the entry added below.
		if(cardList.size() == 0){
			// placeholder entry backing the single row of the empty-card view
			cardList.add(new HashMap<String, Object>());
			emptyCardAdapter = new EmptyCardAdapter(this);
			cardListView.setAdapter(emptyCardAdapter);
			emptyCardAdapter.notifyDataSetChanged();
		} else {
			cardListAdapter = new MemberCardAdapter(this);
			cardListView.setAdapter(cardListAdapter);
			cardListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows one row per entry of the outer cardList, reading card fields from each map by key.
	 */
	public class MemberCardAdapter extends BaseAdapter {
		
		public MemberCardAdapter(Context context) {
		}
		
		@Override
		public int getCount() {
			return cardList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return cardList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call rather than reusing convertView.
			final LinearLayout itemLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.main_card_item, null);
			
			final ImageView imageView = (ImageView)itemLayout.findViewById(R.id.card_image);
			Map<String, Object> card = cardList.get(position);
			
			String imageLink = (String)card.get("memberCard_imageUrl");
			// A cache hit decodes the stored bytes at once. A miss hands the URL and view to the
			// shared downloader. With no link, the layout's default image stays.
			byte[] cardImageData = (byte[] )cardImageCache.get(imageLink);
			if(imageLink != null) {
				if(cardImageData == null) {
					downloadImage(imageLink, imageView);
				} else {
					Bitmap bitmap = BitmapFactory.decodeByteArray(cardImageData,0, cardImageData.length);
					imageView.setImageBitmap(bitmap);
				}
			}
			
			TextView nameTextView = (TextView) itemLayout.findViewById(R.id.name);
			nameTextView.setText((String)card.get("name"));
			
			TextView discountTextView = (TextView) itemLayout.findViewById(R.id.discount);
			// Blank means no discount or full price, so no discount line is shown.
			String discountStr = buildDiscountStr(card);
			if(TextUtils.isEmpty(discountStr))
				discountTextView.setText("");
			else
				discountTextView.setText(getString(R.string.main_card_item_1, discountStr));
			
			TextView validTextView = (TextView) itemLayout.findViewById(R.id.valid);
			Boolean valid = (Boolean)card.get("valid");
			// Expired cards keep their details but get the "expired" label and a dark grey
			// background.
			if(valid.booleanValue()) {
				validTextView.setText(R.string.main_card_valid);
			} else {
				validTextView.setText(R.string.main_card_expired);
				itemLayout.setBackgroundResource(R.color.darkgrey);
			}
			
			TextView instructionTextView = (TextView) itemLayout.findViewById(R.id.instruction);
			String instruction = (String)card.get("memberCard_useInstruction");
			if(instruction == null)
				instruction = "";
			instructionTextView.setText(instruction);
			
			TextView verifyCodeTextView = (TextView) itemLayout.findViewById(R.id.verify_code);
			String verifyCode = (String)card.get("verifyCode");
			if(verifyCode == null)
				verifyCode = "";
			// Missing text fields become "" so the format strings never show "null".
			verifyCodeTextView.setText(getString(R.string.main_card_item_2, verifyCode));
			
			TextView descTextView = (TextView) itemLayout.findViewById(R.id.description);
			String description = (String)card.get("memberCard_description");
			if(description == null)
				description = "";
			descTextView.setText(getString(R.string.main_card_item_3, description));
			
			TextView beginTimeTextView = (TextView) itemLayout.findViewById(R.id.begin_time);
			String beginTimeStr = (String)card.get("activeTime");
			// Both dates arrive as "yyyy-MM-dd HH:mm:ss" strings and are shown only as a date in
			// the "yyy年MM月dd日" pattern.
			Calendar beginCalendar = DateUtil.parseForCalendar(beginTimeStr, "yyyy-MM-dd HH:mm:ss");
			beginTimeTextView.setText(getString(R.string.main_card_item_4, DateUtil.getDateStr(beginCalendar.getTimeInMillis(), "yyy年MM月dd日")));
			
			TextView endTimeTextView = (TextView) itemLayout.findViewById(R.id.end_time);
			String endTimeStr = (String)card.get("endTime");
			Calendar endCalendar = DateUtil.parseForCalendar(endTimeStr, "yyyy-MM-dd HH:mm:ss");
			endTimeTextView.setText(getString(R.string.main_card_item_5, DateUtil.getDateStr(endCalendar.getTimeInMillis(), "yyy年MM月dd日")));
			
			return itemLayout;
		}
	}
	
	/**
	 * Takes the raw "discount" value as any object and formats it through String.valueOf, so a
	 * number and its text form give the same result. A null value or "1" gives "", meaning no
	 * discount.
	 */
	private String buildDiscountStr(Map<String, Object> card){
		String discountStr = "";
		Object rawDiscount = card.get("discount");
		String discount = rawDiscount == null ? null : String.valueOf(rawDiscount);
		if(discount != null && !"1".equals(discount)){
			// The discount is a fraction of full price shown as a tenths figure: "0.85" becomes
			// 8.5 and shows "8.5", while "0.8" becomes 8.0 and shows "8". Cutting to three
			// characters also drops floating-point noise, so 0.7 * 10 = 7.000000000000001 shows
			// "7"; "1.0" becomes "10." and shows nothing, like "1".
			discountStr = String.valueOf(Double.valueOf(discount) * 10).substring(0, 3);
			// Looks at the last two of the three characters. "0.05" becomes "0.5", whose tail ".5"
			// is not ".0", so the label stays "0.5". "0.95" becomes "9.5".
			if(".0".equals(discountStr.substring(1)))
				discountStr = discountStr.substring(0, 1);
			else if("10.".equals(discountStr))
				discountStr = "";
		}
		return discountStr;
	}
	
	protected void downloadImage(String imageLink, ImageView imageView) {
		// Hands the fetch and view binding to the application-wide downloader, which is set in
		// onCreate.
		imageDownloader.download(imageLink, imageView);
	}
	
	/**
	 * Always shows exactly one row holding a button that opens TMALL_URL.
	 */
	public class EmptyCardAdapter extends BaseAdapter {
		
		public EmptyCardAdapter(Context context) {
		}
		
		@Override
		public int getCount() {
			return 1;
		}
		
		@Override
		public Object getItem(int position) {
			return cardList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LinearLayout itemLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.main_card_empty_item, null);
			
			Button tmallButton = (Button) itemLayout.findViewById(R.id.tmall_button);
			tmallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the URL in whatever activity handles ACTION_VIEW for it.
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(TMALL_URL));
					startActivity(it);
				}
			});
			
			return itemLayout;
		}
		
	}
	
	/**
	 * The left navigation button simply closes this screen.
	 */
	protected void leftButtonClicked(){
		finish();
	}
	
	/**
	 * Fetches the customer's cards with a progress dialog showing. It runs from onCreate and from
	 * the Confirm button of the add-success dialog.
	 */
	protected void listMyCard(){
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
		
		EndpointClient endpointClient = new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return listCustomerCard();
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				if(result == null) {
					longToast(R.string.request_fail);
				} else {
					Boolean success = (Boolean) result.get("success");
					if(!success.booleanValue()) {
						longToast((String)result.get("message"));
					} else {
						// On success "message" holds the list of card maps rather than error text.
						List<Map<String, Object>> customerCardList = (List<Map<String, Object>>)result.get("message");
						// A null or empty result becomes a new list owned here, so afterListCard
						// adds its placeholder map to this list.
						if(customerCardList == null || customerCardList.size() == 0)
							cardList = new ArrayList<Map<String, Object>>();
						else
							cardList = customerCardList;
						// Runs only on success. A failed request leaves the earlier list and
						// adapter in place.
						afterListCard();
					}
				}
			}
		};
		endpointClient.execute();
	}
	
}
