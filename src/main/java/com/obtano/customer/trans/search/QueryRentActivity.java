/*
 * Collects a trip's start and end points, pickup time, flight number and promo code, then prices
 * the trip. On creation it fetches the service window, service ranges and airports from the
 * endpoint, and keeps offering a retry until that succeeds. A point can come from a typed query (a
 * POI search on a background thread whose results reach the UI through the Handler), from the
 * saved history list, or from MapModelActivity. isServiceArea accepts or rejects each picked
 * point. search() chains planRoute, which fills mileage and dischargeMinute, into listCarGrade,
 * which forwards everything to ChooseCarTypeActivity.
 */
package com.obtano.customer.trans.search;

import ac.mm.android.map.SerializablePoiItem;
import ac.mm.android.view.ScrollPagingListView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.mapapi.core.SydeDexException;
import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.poisearch.PoiPagedResult;
import com.sydedex.mapapi.poisearch.PoiSearch;
import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.common.util.TextValidator;
import com.obtano.customer.common.util.ValidateResult;
import com.obtano.customer.common.view.ClearanceEditText;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.activity.ChooseCarTypeActivity;
import com.obtano.customer.ui.adapter.Airport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryRentActivity extends NavigationActivity 
{
	public static String Tag="QueryRentActivity";
	/**
	 * Filled from the airport entries of a successful range response; entries are appended and
	 * never cleared here.
	 */
	protected ArrayList<Airport> airportList=new ArrayList<Airport>();
	protected Button startMapButton;
	protected Button endMapButton;
	protected EditText startAddressEditText;
	protected EditText endAddressEditText;
	protected EditText pickupTimeEditText;
	protected EditText flightDateEditText;
	protected EditText flightNoEditText;
	protected EditText preferCodeEditText;
	protected Button startAddrButton;
	protected Button endAddrButton;
	protected Button searchButton;
	/**
	 * The chosen end points are set only after isServiceArea accepts them or after the map screen
	 * returns. They are nulled when the matching text box is cleared.
	 */
	protected SerializablePoiItem startPoiItem;
	protected SerializablePoiItem endPoiItem;
	protected SerializablePoiItem myPoiItem;
	/**
	 * Taken from the "time" key of the range response and passed on to SetupRidingTimeActivity.
	 */
	protected String serviceTime;
	/**
	 * Starts empty, so isServiceArea accepts any point until the range response replaces it. Each
	 * entry carries an Integer "type" (0 for start ranges, 1 for end ranges) and a "description".
	 */
	protected List<Map<String, Object>> ranges = new ArrayList<Map<String, Object>>();
	protected List<Map<String, Object>> airports;
	protected int advanceInterval;
	/**
	 * Set to -1 in onCreate to mean "not chosen"; validatePickupTime and displayRidingTime treat
	 * any value <= 0 as unset.
	 */
	protected long pickupTime;
	protected boolean isPickUp;
	/**
	 * Kilometres and minutes, both rounded up by planRoute, and sent with the car-grade request.
	 */
	protected int mileage;
	protected int dischargeMinute;
	
	protected int productType;
	protected String preferCode;
	
	protected List<SerializablePoiItem> historyAddressList;
	/**
	 * Shared by getServiceRange, planRoute, listCarGrade and searchAddress; each of the first
	 * three replaces it with a new dialog.
	 */
	private ProgressDialog progressDialog;
	protected ChooseAddressActivity chooseAddressActivity;
	/**
	 * Decides which end the next search result, map result and isServiceArea check apply to.
	 * validateStartPoint sets it to true and validateEndPoint sets it to false.
	 */
	protected boolean isSetupStartPoint;
	/**
	 * The what codes the search thread and getPoiItemList post to the Handler.
	 */
	private static final int RESULT = 1000;
	private static final int RESULT_IS_NULL = 1001;
	private static final int IO_EXCEPTION = 1002;
	
	private static final int SEARCH_SUGGESTION = 1003;
	
	/**
	 * Request codes for startActivityForResult; only FORWARD_TO_MAP_REQ is handled in
	 * onActivityResult here.
	 */
	public static final int SETUP_FLIGHT_INFO_REQ = 2;
	public static final int SETUP_RIDING_TIME_REQ = 1;
	public static final int FORWARD_TO_MAP_REQ=3;
	
	/**
	 * True from onCreate until a range response succeeds.
	 */
	protected boolean isGetServiceRange;
	protected String flightNo;
	protected String carTypeName;
	protected long productId;
	protected int price;
	protected String passengerName;
	protected String passengerMobile;
	
	protected ScrollPagingListView historyAddressListView;
	protected ScrollPagingListView.Adapter<SerializablePoiItem> historyAddressListViewAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The time is reset before the range fetch starts, so the time checks see it as unset.
		pickupTime=-1;
		isGetServiceRange=true;
		getServiceRange();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		if(requestCode==FORWARD_TO_MAP_REQ&&resultCode==RESULT_OK){
			// This local shadows the field. When the extra is missing it defaults to true, which
			// means the start point.
			boolean isSetupStartPoint=data.getBooleanExtra("isSetupStartPoint", true);
			if(isSetupStartPoint){
				// The returned point is taken without an isServiceArea check, because the map
				// screen received the ranges.
				startPoiItem = (SerializablePoiItem)data.getSerializableExtra("startPoiItem");
				startAddressEditText.setText(startPoiItem.getAddress());
			}else{
				endPoiItem = (SerializablePoiItem)data.getSerializableExtra("endPoiItem");
				endAddressEditText.setText(endPoiItem.getAddress());
			}
			
		}else if(data!=null&&data.getBooleanExtra("toHome", false)){
			data.removeExtra("toHome");
			return ;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		// Back always exits the app instead of just closing this screen.
		exitApp();
	}

	/**
	 * When a box is cleared, its stored point is dropped, so the validators cannot match new text
	 * to a point chosen earlier.
	 */
	protected void setAddressClearanceListener(){
		((ClearanceEditText)startAddressEditText).setClearanceListener(new ClearanceEditText.ClearanceListener()
		{
			@Override
			public void afterClearance()
			{
				startPoiItem = null;
			}
		});
		((ClearanceEditText)endAddressEditText).setClearanceListener(new ClearanceEditText.ClearanceListener()
		{
			@Override
			public void afterClearance()
			{
				endPoiItem = null;
			}
		});
	}
	
	protected void getServiceRange(){
		// The dialog is cancelable, but cancelling it does not stop the request.
		progressDialog = ProgressDialog.show(this, null,  getString(R.string.waitting),true, true);
		EndpointClient endpointClient = new EndpointClient(this)
		{
			@Override
			protected Map<String, Object> doInBackground(Void... arg0)
			{
				return getEnabledRange();
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result)
			{
				progressDialog.dismiss();
				// success is unboxed from a Boolean, so the response must carry it. The payload
				// sits under "message".
				if(result!=null&&(Boolean)result.get("success")){
					@SuppressWarnings("unchecked")
					Map<String, Object> message=(Map<String, Object>)result.get("message");
					serviceTime=(String)message.get("time");
					ranges=(List<Map<String, Object>>)message.get("range");
					airports=(List<Map<String, Object>>)message.get("airport");
					// Each successful fetch appends to airportList.
					for(Map<String, Object> airportMap:airports){
						airportList.add(new Airport(airportMap));
					}
					advanceInterval=(Integer)message.get("advanceInterval");
					// Cleared only on success. A failure leaves it true.
					isGetServiceRange=false;
				}else{
					// The confirm button and cancel both call getServiceRange again, so the user
					// cannot leave this state except by a successful fetch.
					AlertDialog.Builder alertDialogBuilder =
					new AlertDialog.Builder(QueryRentActivity.this)
						.setIcon(R.drawable.alert)
						.setTitle(R.string.server_busy)
						.setMessage(R.string.confirm_retry)
						.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener()
						    	{
						            public void onClick(
						            		DialogInterface dialog,
						            		int whichButton)
						            {
						            	getServiceRange();
						            }
						    	}
							)
							.setCancelable(true);
						alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
					
						{
							
							
							@Override
							public void onCancel(DialogInterface dialog)
							{
								
								getServiceRange();
							}
						});
						
						alertDialogBuilder.show();
				}
			}
		};
		endpointClient.execute();
	}
	private ScrollPagingListView.Adapter<SerializablePoiItem> createHistoryAddressListViewAdapter(final ScrollPagingListView scrollPagingListView)
	{
			// The footer text is what the list shows when the history has no entries.
			TextView blankPageAlertView = new TextView(this);
			blankPageAlertView.setText("您还没有可用的历史地址");
			blankPageAlertView.setTextSize(16);
			blankPageAlertView.setGravity(Gravity.CENTER);
			blankPageAlertView.setTextColor(Color.BLACK);
			scrollPagingListView.setBlankPageAlertFooterView(blankPageAlertView);
			
			ScrollPagingListView.Adapter<SerializablePoiItem> adapter = new ScrollPagingListView.Adapter<SerializablePoiItem>()
			{
				@Override
				protected List<SerializablePoiItem> getNextPageItemDataList(int lastVisibleItem, int pageNo)
				{
					List<SerializablePoiItem> poiItemList = null;
					
					// the whole history is shown as a single page
					if(pageNo == 1)
					{
						// For page 2, notifyIsLastPage is called and null is returned, which ends
						// paging.
						poiItemList =  historyAddressList;
					}
					else
					{
						scrollPagingListView.notifyIsLastPage();
					}
					
					return poiItemList;
				}

				@Override
				protected View getView(int position, SerializablePoiItem poiItem, View convertView, ViewGroup parent)
				{
					// A fresh row is inflated on every call and convertView is not reused.
					TextView itemLayout=(TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);;
					itemLayout.setText(poiItem.getTitle());
					return itemLayout;
				}

				@Override
				protected void onPageChanged(List<SerializablePoiItem> arg0)
				{
				}
			};
		scrollPagingListView.setAdapter(adapter);
		return adapter;
		
	}
	
	protected void listUsedAddress(){
		// This local dialog shadows the field, so this request dismisses only its own dialog.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,  getString(R.string.waitting),true, true);
		EndpointClient endpointClient = new EndpointClient(this)
		{
			@SuppressWarnings("unchecked")
			@Override
			protected Map<String, Object> doInBackground(Void... arg0)
			{
				return getHistoryAddress(null);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result)
			{
				progressDialog.dismiss();
				
				if(result != null)
				{
					// "0000" is the only status treated as success. For any other status the
					// server's statusMessage is shown as a toast.
					if (!"0000".equals(result.get("statusCode"))){
						Toast.makeText(getContext(), (String)result.get("statusMessage"), Toast.LENGTH_SHORT).show();
					}else{
						final AlertDialog searchResultDialog;

						List<Map<String, Object>> historyAddressResult=(List<Map<String, Object>>) result.get("result");
						// The history list is rebuilt from scratch on each call. Each entry is
						// read from its "address", "longX" and "latY" keys.
						historyAddressList=new ArrayList<SerializablePoiItem>();
						for(Map<String, Object> hisAddress:historyAddressResult){
							String address=(String)hisAddress.get("address");
							Double longX = (Double)hisAddress.get("longX");
							Double latY = (Double)hisAddress.get("latY");
							SerializablePoiItem poiItem=new SerializablePoiItem(address, longX, latY);
							historyAddressList.add(poiItem);
						}
						// A new list view and adapter are built each time the dialog opens.
						historyAddressListView = new ScrollPagingListView(QueryRentActivity.this, null);
						historyAddressListView.setCacheColorHint(0);
						historyAddressListView.setBackgroundColor(Color.WHITE);
						historyAddressListViewAdapter=createHistoryAddressListViewAdapter(historyAddressListView);
						int title = R.string.main_select_address;
						searchResultDialog = new AlertDialog.Builder(QueryRentActivity.this)
							.setTitle(title)
							.setIcon(R.drawable.ic_menu_more)
							.setView(historyAddressListView)
							.show();

						historyAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								// Disabling the list first ignores extra taps while the dialog
								// closes. position indexes historyAddressList directly because the
								// whole history is a single page.
								historyAddressListView.setEnabled(false);
								searchResultDialog.dismiss();
								// The picked entry is passed to afterSearchAddress, which still
								// applies the service-area check.
								SerializablePoiItem poiItem = historyAddressList.get(position);
								afterSearchAddress(poiItem);
							}
						});
					}
				}
			}
		};
		endpointClient.execute();
	}
	
	protected void forward2MapModel(){
		// The map screen receives the ranges and which end is being set, together with that end's
		// current point if one exists. Its answer returns through onActivityResult under
		// FORWARD_TO_MAP_REQ.
		Intent intent=new Intent(this,MapModelActivity.class);
		intent.putExtra("ranges", (Serializable)ranges);
		intent.putExtra("isSetupStartPoint", isSetupStartPoint);
		if(isSetupStartPoint){
			intent.putExtra("startPoiItem", startPoiItem);
		}else{
			intent.putExtra("endPoiItem", endPoiItem);
		}
		startActivityForResult(intent, FORWARD_TO_MAP_REQ);
	}
	
	protected void searchAddress(final String query)
	{
		// A null or empty query only shows a toast and starts no search.
		if(query != null && !"".equals(query))
		{
			Thread searchThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The POI search blocks, so it runs on this thread. Every outcome goes
						// back to the UI thread as a Handler message.
						PoiSearch poiSearch = createPoiSearch(query);
						PoiPagedResult poiPagedResult = poiSearch.searchPOI();
						// the user cancelled the progress dialog
						if(!progressDialog.isShowing())
						{
							return;
						}
						if(poiPagedResult == null)
						{
							handler.sendMessage(Message.obtain(handler, RESULT_IS_NULL));
							return;
						}
						
						// RESULT is posted only when page 1 exists and is non-empty. Any other
						// outcome goes to handleNoSearchResult.
						int pageCount = poiPagedResult.getPageCount();
						
						if(pageCount >= 1)
						{
							List<PoiItem> poiItemList = poiPagedResult.getPage(1);
							if(poiItemList != null && !poiItemList.isEmpty())
							{
								handler.sendMessage(Message.obtain(handler, RESULT, poiPagedResult));
								return;
							}
						}
						handleNoSearchResult(poiPagedResult);
					}
					catch(SydeDexException e)
					{
						e.printStackTrace();
						handler.sendMessage(Message.obtain(handler, IO_EXCEPTION));
					}
					finally
					{
						// The dialog is dismissed on every path, including after an exception.
						progressDialog.dismiss();
					}
				}
				
			});
			// The dialog is shown before the thread starts, so the isShowing check afterwards
			// reliably detects a cancel.
			progressDialog.show();;
			searchThread.start();
		}
		else
		{
			Toast.makeText(this, R.string.input_search_address, Toast.LENGTH_SHORT).show();
		}
	}

	private PoiSearch createPoiSearch(final String query)
	{
		// The literal is compared with the first two entries of R.array.city_name. A match adds a
		// city argument to the query, and no match searches without one.
		final String city = "上海";
		PoiSearch poiSearch;
		if(getResources().getStringArray(R.array.city_name)[0].equals(city))
		{
			poiSearch  = new PoiSearch(this, getString(R.string.sydedex_key), new PoiSearch.Query(query, "", "021"));
		}
		else if(getResources().getStringArray(R.array.city_name)[1].equals(city))
		{
			poiSearch  = new PoiSearch(this, getString(R.string.sydedex_key), new PoiSearch.Query(query, "", "028"));
		}
		else
		{
			poiSearch  = new PoiSearch(this, getString(R.string.sydedex_key), new PoiSearch.Query(query, ""));
		}
		return poiSearch;
	}

	private void handleNoSearchResult(PoiPagedResult poiPagedResult)
	{
		// If the search service returned suggestions, they are offered. Otherwise the user gets
		// the "not found" toast.
		List<String> searchSuggestions = poiPagedResult.getSearchSuggestions();
		if(searchSuggestions != null  && !searchSuggestions.isEmpty())
		{
			handler.sendMessage(Message.obtain(handler, SEARCH_SUGGESTION, searchSuggestions));
		}
		else
		{
			handler.sendMessage(Message.obtain(handler, RESULT_IS_NULL));
		}
	}

	protected void showChooseAddressController(List<PoiItem> poiItems)
	{
		Intent showChooseAddressIntent = new Intent(this, ChooseAddressActivity.class);
		// The items are sent as an array, with request code 100.
		showChooseAddressIntent.putExtra("poiItems", poiItems.toArray());
		startActivityForResult(showChooseAddressIntent, 100);
	}

	protected void afterSearchAddress(PoiItem poiItem)
	{
		// The display text is the title with the snippet appended. Coordinates are taken in the
		// map API's E6 integer form.
		String title=extractTitle(poiItem);
		final SerializablePoiItem selectedPoiItem = new SerializablePoiItem(title,
				poiItem.getPoint().getLongitudeE6(), poiItem.getPoint().getLatitudeE6());
		if(isSetupStartPoint)
		{
			// A point outside the service area is dropped, and isServiceArea has already shown the
			// alert.
			if(isServiceArea(selectedPoiItem.getLatY(), selectedPoiItem.getLongX())){
				startAddressEditText.setText(title);
				startPoiItem = selectedPoiItem;
			}
		}
		else
		{
			if(isServiceArea(selectedPoiItem.getLatY(), selectedPoiItem.getLongX())){
				endAddressEditText.setText(title);
				endPoiItem = new SerializablePoiItem(title,
						poiItem.getPoint().getLongitudeE6(), poiItem.getPoint().getLatitudeE6());
			}
		}
	}
	
	/**
	 * The same flow for history items, which already hold a title and coordinates.
	 */
	protected void afterSearchAddress(SerializablePoiItem poiItem)
	{
		if(isSetupStartPoint)
		{
			if(isServiceArea(poiItem.getLatY(), poiItem.getLongX())){
				startAddressEditText.setText(poiItem.getTitle());
				startPoiItem = poiItem;
			}
		}
		else
		{
			if(isServiceArea(poiItem.getLatY(), poiItem.getLongX())){
				endAddressEditText.setText(poiItem.getTitle());
				endPoiItem = poiItem;
			}
		}
	}
	
	/**
	 * Runs on the UI thread. Every case is skipped once the activity is finishing, so no dialog is
	 * attached to a closing window.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(!isFinishing())
			{
				switch (msg.what)
				{
				case RESULT:
					PoiPagedResult poiPagedResult = (PoiPagedResult) msg.obj;
					final ScrollPagingListView poiItemListView = new ScrollPagingListView(QueryRentActivity.this, null);
					poiItemListView.setCacheColorHint(0);
					poiItemListView.setBackgroundColor(Color.WHITE);
					// Pages after the first are fetched lazily through getPoiItemList as the user
					// scrolls.
					poiItemListView.setAdapter(createSearchAddressAdapter(poiPagedResult, poiItemListView));
					final AlertDialog searchResultDialog;
					{
						int titleId;
						if(isSetupStartPoint)
						{
							titleId = R.string.main_select_start_address;
						}
						else
						{
							titleId = R.string.main_select_end_address;
						}
						if(!isFinishing())
						{
							searchResultDialog = new AlertDialog.Builder(QueryRentActivity.this)
									.setTitle(titleId)
									.setIcon(R.drawable.ic_menu_more)
									.setView(poiItemListView)
									.show();
						}
						else
						{
							// If the activity starts finishing between checks, this leaves the
							// switch before any click listener is attached.
							break;
						}
					}
					poiItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							poiItemListView.setEnabled(false);
							searchResultDialog.dismiss();
							// Each row's tag holds its PoiItem (see getView below), so the click
							// does not need the adapter's index.
							PoiItem poiItem = (PoiItem) view.getTag();
							afterSearchAddress(poiItem);
						}
					});
					break;
				case RESULT_IS_NULL:
					Toast.makeText(getApplicationContext(), getString(R.string.not_find_place), Toast.LENGTH_SHORT).show();
					break;
				case IO_EXCEPTION:
					Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					// The network utility also gets to react to the failed connection.
					getApp().getNetworkUtil().handleConnectException();
					break;
				case SEARCH_SUGGESTION:
					List<String> searchSuggestions = (List<String>) msg.obj;
					Log.d(Tag, "searchSuggestions=" + searchSuggestions);
					// Suggestions are listed for the user to see.
					new AlertDialog.Builder(QueryRentActivity.this)
						.setTitle("您是不是要找：")
						.setIcon(R.drawable.ic_menu_more)
						.setItems(searchSuggestions.toArray(new String[searchSuggestions.size()]),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
									}
								})
						.show();
					break;
				default:
					break;
				}
			}
		}
	};

	private ScrollPagingListView.Adapter<PoiItem> createSearchAddressAdapter(
			final PoiPagedResult poiPagedResult, final ScrollPagingListView scrollPagingListView)
	{
		ScrollPagingListView.Adapter<PoiItem> adapter = new ScrollPagingListView.Adapter<PoiItem>()
			{
			@Override
			protected List<PoiItem> getNextPageItemDataList(int lastListItemIndex, int pageNo)
			{
				// pageNo counts from 1, as getPoiItemList expects.
				return getPoiItemList(scrollPagingListView, poiPagedResult, pageNo);
			}

			@Override
			protected View getView(int position, PoiItem poiItem, View convertView, ViewGroup parent)
			{
				LinearLayout linearLayout = new LinearLayout(QueryRentActivity.this);
				linearLayout.setMinimumHeight(60);
				// The item is stored as the row's tag for the Handler's click listener.
				linearLayout.setTag(poiItem);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setGravity(Gravity.CENTER_VERTICAL);
				linearLayout.setPadding(12, 0, 12, 0);
				TextView titleTextView = new TextView(QueryRentActivity.this);
				titleTextView.setText(poiItem.getTitle());
				titleTextView.setTextSize(20);
				titleTextView.setTextColor(Color.BLACK);
				TextView addressTextView = new TextView(QueryRentActivity.this);
				// When the item has no snippet, the "city" extra of this activity's launch intent
				// is shown instead.
				addressTextView.setText(poiItem.getSnippet() != null ? poiItem.getSnippet() : QueryRentActivity.this.getIntent().getStringExtra("city"));
				addressTextView.setTextSize(14);
				addressTextView.setTextColor(Color.BLACK);
				linearLayout.addView(titleTextView);
				linearLayout.addView(addressTextView);
				return linearLayout;
			}

			@Override
			protected void onPageChanged(List<PoiItem> arg0)
			{
			}
		};
		return adapter;
	}

	/**
	 * Once pageNo passes pageCount, the list is told it is on its last page and null is returned.
	 * A SydeDexException posts IO_EXCEPTION and also returns null.
	 */
	private List<PoiItem> getPoiItemList(final ScrollPagingListView poiItemListView,
			PoiPagedResult poiPagedResult, int pageNo)
	{
		List<PoiItem> poiItemList = null;
		try
		{
			int pageCount = poiPagedResult.getPageCount();
			if(pageNo <= pageCount)
			{
				poiItemList = poiPagedResult.getPage(pageNo);
				Log.d(Tag, "pageCount=" + pageCount + ", nextPageCount=" + pageNo + ", poiItemList=" + poiItemList);
			}
			else
			{
				poiItemListView.notifyIsLastPage();
			}
		}
		catch(SydeDexException e)
		{
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, IO_EXCEPTION));
		}
		return poiItemList;
	}

	/**
	 * For a non-empty address that has no matching point, the text becomes a search query and
	 * false is returned. For example, typing a street name without picking a result starts a POI
	 * search; the caller should stop until a result is picked. An empty address shows an alert
	 * with the validator's reason.
	 */
	protected boolean validateStartPoint()
	{
		String startAddress = startAddressEditText.getText().toString();
		ValidateResult validateResult = TextValidator.checkMapAddress(startAddress, startPoiItem);
		if(!validateResult.validity)
		{
			if(TextUtils.isEmpty(startAddress))
			{
				String message = getString(R.string.main_general_address_invalid, getString(R.string.main_start_address), validateResult.reason);
				showAlertDialog(message);
				startAddressEditText.setHint(R.string.main_start_address_seeoff_hint);
			}
			else
			{
				clearSoftKey(startAddressEditText);
				// This flag must be set before the search so the result fills the start field.
				isSetupStartPoint = true;
				searchAddress(startAddress);
			}
		}
		return validateResult.validity;
	}

	/**
	 * The end-point counterpart of validateStartPoint, with isSetupStartPoint set to false before
	 * the search.
	 */
	protected boolean validateEndPoint()
	{
		String endAddress = endAddressEditText.getText().toString();
		ValidateResult validateResult = TextValidator.checkMapAddress(endAddress, endPoiItem);
		if(!validateResult.validity)
		{
			if(TextUtils.isEmpty(endAddress))
			{
				String message = getString(R.string.main_general_address_invalid, getString(R.string.main_end_address), validateResult.reason);
				showAlertDialog(message);
				endAddressEditText.setHint(R.string.main_end_address_pickup_hint);
			}
			else
			{
				clearSoftKey(endAddressEditText);
				isSetupStartPoint = false;
				searchAddress(endAddress);
			}
		}
		return validateResult.validity;
	}

	protected boolean isSamePoint()
	{
		// Without a start point this is false. Otherwise it relies on SerializablePoiItem.equals,
		// and a null end point is simply passed to it.
		if(startPoiItem==null){
			return false;
		}else{
			return startPoiItem.equals(endPoiItem);
		}
	}
	
	protected boolean validatePickupTime()
	{
		boolean validateResult = true;
		// Catches both the -1 set in onCreate and a zero time.
		if(pickupTime<=0)
		{
			String message = "请设置乘车时间";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			validateResult = false;
		}
		return validateResult;
	}
	
	protected boolean validateFlightNo(boolean isPickup)
	{
		String flightNoText = flightNoEditText.getText().toString();
		ValidateResult validateResult = TextValidator.checkFlightNo(flightNoText, isPickup);
		if(!validateResult.validity)
		{
			// A pickup trip reports the problem in an alert. Otherwise the reason appears as a
			// long toast.
			if(isPickup){
				showAlertDialog(getString(R.string.main_flight_no_invalid, validateResult.reason));
			}else{
				longToast(validateResult.reason);
			}
			flightNoEditText.setHint("请输入航班号");
		}
		return validateResult.validity;
	}
	protected boolean validatePreferCode(){
		// This checks the stored preferCode field, not the live text, so updatePreferCode must
		// have run first.
		ValidateResult validateResult = TextValidator.checkPreferCode(preferCode.toString());
		if(!validateResult.validity){
			Toast.makeText(this, validateResult.reason, Toast.LENGTH_SHORT).show();
			preferCodeEditText.setHint("如有优惠码，请输入");
		}
		return validateResult.validity;
	}
	
	protected void planRoute(){
		progressDialog = ProgressDialog.show(this, null,  getString(R.string.waitting),true, true);
		EndpointClient endpointClient = new EndpointClient(this)
		{
			@Override
			protected Map<String, Object> doInBackground(Void... arg0)
			{
				// Both points are sent latitude first, e.g. origin=31.2,121.4. Driving mode and
				// metric units are requested with no alternatives.
				String param="origin="+startPoiItem.getLatY()+","+startPoiItem.getLongX()+"&"+
						"destination="+endPoiItem.getLatY()+","+endPoiItem.getLongX()+
						"&mode=driving&alternatives=false&units=metric&sensor=true&language=zh";
				return requestDirections(param);
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result)
			{
				progressDialog.dismiss();
				// Only the first route and its first leg are read.
				if(result!=null&&"OK".equals(result.get("status"))){
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> routes=(List<Map<String, Object>>)result.get("routes");
					Map<String, Object> route=routes.get(0);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> legs=(List<Map<String, Object>>)route.get("legs");
					Map<String, Object> leg=legs.get(0);
					@SuppressWarnings("unchecked")
					Map<String, Object> distance=(Map<String, Object>)leg.get("distance");
					@SuppressWarnings("unchecked")
					Map<String, Object> duration=(Map<String, Object>)leg.get("duration");
					
					// metres and seconds, rounded up to whole kilometres and minutes
					mileage=((Integer.valueOf(distance.get("value").toString())+999)/1000);
					dischargeMinute=((Integer.valueOf(duration.get("value").toString())+59)/60);
					
					// Pricing starts only after mileage and dischargeMinute are set, because
					// listCarGrade sends both.
					forwardNextActivity();
				}else{
					// Confirm and cancel both call planRoute again, as in getServiceRange.
					AlertDialog.Builder alertDialogBuilder =
							new AlertDialog.Builder(QueryRentActivity.this)
								.setIcon(R.drawable.alert)
								.setTitle(R.string.server_busy)
								.setMessage(R.string.confirm_retry)
								.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener()
								    	{
								            public void onClick(
								            		DialogInterface dialog,
								            		int whichButton)
								            {
								            	planRoute();
								            }
								    	}
									)
									.setCancelable(true);
								alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
							
								{
									
									
									@Override
									public void onCancel(DialogInterface dialog)
									{
										
										planRoute();
									}
								});
								
								alertDialogBuilder.show();
				}
			}
		};
		endpointClient.execute();
	}
	
	protected void listCarGrade(){
		progressDialog = ProgressDialog.show(this, null,  getString(R.string.waitting),true, true);
		EndpointClient endpointClient = new EndpointClient(this)
		{
			@Override
			protected Map<String, Object> doInBackground(Void... arg0)
			{
				Map<String, String> contentMap=new HashMap<String, String>();
				// E6 integers are divided by 1e6 to give degrees, e.g. 121473700 becomes 121.4737.
				// The history and map points follow the same convention.
				contentMap.put("pickupLongX", String.valueOf(startPoiItem.getLongitudeE6()/1e6));
				contentMap.put("pickupLatY", String.valueOf(startPoiItem.getLatitudeE6()/1e6));
				contentMap.put("dischargeLongX", String.valueOf(endPoiItem.getLongitudeE6()/1e6));
				contentMap.put("dischargeLatY", String.valueOf(endPoiItem.getLatitudeE6()/1e6));
				contentMap.put("pickupTime", String.valueOf(pickupTime));
				contentMap.put("mileage", String.valueOf(mileage));
				contentMap.put("dischargeMinute", String.valueOf(dischargeMinute));
				contentMap.put("productType", String.valueOf(productType));
				// preferCode and flightNo are sent as they are stored, so the caller must have
				// updated them first.
				contentMap.put("preferCode", preferCode);
				contentMap.put("pickupAddress", startPoiItem.getTitle());
				contentMap.put("flightNo", flightNo);
				contentMap.put("flightCount", "0");
				return listCarGrade(contentMap);
			}
			@SuppressWarnings("unchecked")
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result)
			{
				progressDialog.dismiss();
				if(result!=null){
					// These two codes show their message in a long toast. Any other status apart
					// from "0000" shows a short one.
					if("1813".equals(result.get("statusCode"))||"1814".equals(result.get("statusCode"))){
						longToast((String)result.get("statusMessage"));
					}else if("1417".equals(result.get("statusCode"))){
						
					}else if(!"0000".equals(result.get("statusCode"))){
						Toast.makeText(getContext(), (String)result.get("statusMessage"), Toast.LENGTH_SHORT).show();
					}else{
						List<Map<String, Object>> carTypeList=(List<Map<String, Object>>)result.get("carGrades");
						// A success with no car grades produces a "sold out" toast instead of
						// navigation.
						if(null == carTypeList || carTypeList.size() == 0)
							Toast.makeText(getContext(), "亲爱的爱订车会员：我们抱歉的通知您，您要的车辆已被订完，请重新设定查询条件。谢谢！", Toast.LENGTH_SHORT).show();
						else{
							// These locals shadow the fields of the same name. Only the values
							// from this response are forwarded.
							String passengerName = (String)result.get("passengerName");
							String passengerMobile = (String)result.get("passengerMobile");
							Intent intent = new Intent(getContext(), ChooseCarTypeActivity.class);
							intent.putExtra("startPoiItem", startPoiItem);
							intent.putExtra("endPoiItem", endPoiItem);
							intent.putExtra("pickupTime", pickupTime);
							intent.putExtra("myPoiItem", myPoiItem);
							intent.putExtra("mileage", mileage);
							intent.putExtra("dischargeMinute", dischargeMinute);
							intent.putExtra("productType", productType);
							intent.putExtra("flightNo", flightNo);
							intent.putExtra("preferCode", preferCode);
							intent.putExtra("passengerName", passengerName);
							intent.putExtra("passengerMobile", passengerMobile);
							Bundle bundle = new Bundle();
							// The grade list is put in a Bundle as a Serializable, so the
							// underlying list type must be serializable.
							bundle.putSerializable("carTypeList", (Serializable)carTypeList);
							intent.putExtras(bundle);
							startActivity(intent);
						}
							
					}
				}
			}
		};
		endpointClient.execute();
	}
	
	protected void selectRidingTime(){
		Intent intent=new Intent(this,SetupRidingTimeActivity.class);
		// The current pickupTime is sent, so the time screen can start from the earlier choice.
		// Its answer returns under SETUP_RIDING_TIME_REQ.
		intent.putExtra("serviceTime",serviceTime);
		intent.putExtra("advanceInterval",advanceInterval);
		intent.putExtra("pickupTime", pickupTime);
		Bundle bundle=new Bundle();
		bundle.putSerializable("ranges", (Serializable)ranges);
		intent.putExtras(bundle);
		startActivityForResult(intent, SETUP_RIDING_TIME_REQ);
	}
	
	public void search(){
		// The query button starts here. The car-grade request follows only when route planning
		// succeeds.
		planRoute();
	}
	
	protected String extractTitle(PoiItem poiItem){
		String title=poiItem.getTitle();
		String snippet=poiItem.getSnippet();
		// For example, title "Terminal 2" with snippet "Arrivals" gives "Terminal 2 Arrivals", and
		// an empty snippet gives just "Terminal 2".
		return title+(TextUtils.isEmpty(snippet)?"":" "+snippet);
	}
	
	private boolean isServiceArea(double latY,double longX){
		// With no ranges loaded, every point is accepted.
		if(ranges==null||ranges.size()==0){
			return true;
		}else{
			String addition=" ";
			// Only ranges of the type for the end being set are tested: 0 for the start and 1 for
			// the end. The descriptions of the ranges that missed are collected, e.g. " North
			// South ".
			for(Map<String, Object> range:ranges){
				if(isSetupStartPoint){
					if((Integer)range.get("type")==0){
						if(MapModelActivity.isInRange(latY, longX, range)){
							return true;
						}
						addition+=(range.get("description")+" ");
					}
				}else{
					if(1==(Integer)range.get("type")){
						if(MapModelActivity.isInRange(latY, longX, range)){
							return true;
						}
						addition+=(range.get("description")+" ");
					}
				}
			}
			// When no range contained the point, the alert lists those descriptions. If no range
			// of the right type exists, the list is just a space.
			if(isSetupStartPoint){
				showAlertDialog(getString(R.string.no_service_area_start, addition));
			}else{
				showAlertDialog(getString(R.string.no_service_area_end, addition));
			}
			return false;
		}
		
	}
	
	protected void forwardNextActivity(){
		// Runs after a successful route lookup. It is the step where a subclass can change what
		// happens next.
		listCarGrade();
	}
	
	protected void setupPrefercodeEditText(){
		preferCodeEditText = (EditText) findViewById(R.id.prefer_code);
		preferCodeEditText.setHint(R.string.main_prefer_code_hint);
		displayPreferCode();
		// Leaving the box copies its text into preferCode and redraws it.
		preferCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					updatePreferCode();
					displayPreferCode();
				}
			}
		});

		preferCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		preferCodeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		preferCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean result = false;
				// Done hides the keyboard and saves the code the same way as losing focus.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					clearSoftKey(preferCodeEditText);
					updatePreferCode();
					displayPreferCode();
					result = true;
				}
				return result;
			}
		});
	}
	
	protected void setupSearchButton(){
		searchButton = (Button)findViewById(R.id.query_button);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				search();
			}
		});
	}
	protected void displayRidingTime()
	{
		if(pickupTime>0){
			// The pickup time is shown in flightDateEditText in "yyyy-MM-dd HH:mm" form. An unset
			// time clears the box.
			String pickupTimeStr=DateUtil.getDateStr(pickupTime,"yyyy-MM-dd HH:mm");
			flightDateEditText.setText(pickupTimeStr);
		}else{
			flightDateEditText.setText("");
		}
	}
	
	protected void displayFlightNo(){
		// Moves the cursor to the end of the existing flight number.
		flightNoEditText.setSelection(flightNoEditText.getText().length());
    }
	
	protected void displayPreferCode(){
		if(TextUtils.isEmpty(preferCode))
		{
			preferCodeEditText.setText("");
		}
		else
		{
		    preferCodeEditText.setText(preferCode);
		}
		// The cursor is placed after the code so further typing appends.
		preferCodeEditText.setSelection(preferCodeEditText.getText().length());
	}
	protected void updatePreferCode()
	{
		// Copies the box's text into the field that validatePreferCode and listCarGrade read.
		preferCode = preferCodeEditText.getText().toString();
	}
}
