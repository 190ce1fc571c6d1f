/*
 * Lets the user pick a start or end point for a car rental, either from saved common and history
 * addresses or from a place search run through the PoiSearch library, and returns the choice to
 * the calling activity. The intent's "rentCarStatus" and "city" extras drive titles, prompts, the
 * search area and the DAO queries. Searches run on a worker thread that posts outcome codes to the
 * main-thread handler, which then shows a result list, a suggestion list or a toast. Every pick,
 * whether from a search result or a saved address, ends in returnRentCarActivity, which sets the
 * result and finishes.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.map.SerializablePoiItem;
import ac.mm.android.util.graphics.DisplayUtil;
import ac.mm.android.util.graphics.ViewUtil;
import ac.mm.android.view.QuickActionPopupWindow;
import ac.mm.android.view.ScrollPagingListView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.mapapi.core.SydeDexException;
import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.poisearch.PoiPagedResult;
import com.sydedex.mapapi.poisearch.PoiSearch;
import com.obtano.customer.R;
import com.obtano.customer.common.activity.MGestureSwitchPageActivity;
import com.obtano.customer.trans.database.dao.AddressDao;
import com.obtano.customer.trans.database.entity.Address;
import com.obtano.customer.trans.domain.RentCarStatus;

import java.util.ArrayList;
import java.util.List;

public class SearchAddressWithSydeDexActivity extends MGestureSwitchPageActivity {
	/**
	 * Must match the check in onActivityResult; otherwise results from the speech recognizer are
	 * ignored.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private AutoCompleteTextView searchbar;
	private AddressDao addressDao;
	/**
	 * Static, so the last submitted query survives this activity being destroyed and is put back
	 * into the search bar by the next onCreate.
	 */
	private static String searchAddress = "";
	private ProgressDialog progDialog;
	public static String Tag = "SearchAddressActivity";
	private ScrollPagingListView commonAddressListView;
	private ScrollPagingListView historyAddressListView;
	private TabHost tabHost;
	/**
	 * Message codes posted by the search thread and dispatched in handleMessage; they only need to
	 * be distinct from each other.
	 */
	private static final int RESULT = 1000;
	private static final int RESULT_IS_NULL = 1001;
	private static final int IO_EXCEPTION = 1002;
	private static final int SEARCH_SUGGESTION = 1003;
	private ExpandApplication application;
	private DisplayUtil displayUtil;
	/**
	 * Tracks the popup currently shown, replaced only through setGlobalQuickActionPopupWindow so
	 * that at most one tracked popup stays open; onBackPressed and onDestroy read it.
	 */
	private volatile QuickActionPopupWindow quickActionPopupWindow;
	/**
	 * Tab ids are compared with the tabId passed around the adapters and listeners to choose both
	 * the DAO query and the row decorations.
	 */
	private String commonAddressTabString = "commonAddressTab";
	private String historyAddressTabString = "historyAddressTab";

	/**
	 * Built during construction on the main thread with no explicit Looper, so it runs there, and
	 * worker threads hand their results to the UI through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the activity starts finishing, and showing a dialog then
			// would fail, so they are dropped.
			if (SearchAddressWithSydeDexActivity.this.isFinishing())
				return;
			switch (msg.what) {
			case RESULT:
				PoiPagedResult result = (PoiPagedResult) msg.obj;
				// Each successful search gets a new paging list whose adapter pulls further pages
				// from the same result object as the user scrolls.
				final ScrollPagingListView poiItemListView = new ScrollPagingListView(
						SearchAddressWithSydeDexActivity.this, null);
				poiItemListView.setCacheColorHint(0);
				poiItemListView.setBackgroundColor(Color.WHITE);
				poiItemListView
						.setAdapter(createSearchAddressAdapter(result, poiItemListView));
				int title = R.string.chose_start_place;

				// The title defaults to the start-place prompt and only switches when the caller
				// is choosing an end point.
				if (RentCarStatus.set_end_point_process == getIntent().getSerializableExtra("rentCarStatus")) {
					title = R.string.chose_end_place;
				}
				if (!SearchAddressWithSydeDexActivity.this.isFinishing()) {
					final AlertDialog searchResultDialog = new AlertDialog.Builder(
							SearchAddressWithSydeDexActivity.this).setTitle(title)
							.setIcon(R.drawable.ic_menu_more)
							.setView(poiItemListView).show();
					poiItemListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									// Disabling the list stops a second tap from returning a
									// second result while the dialog closes.
									poiItemListView.setEnabled(false);
									searchResultDialog.dismiss();
									// The row tag is the PoiItem that createSearchAddressAdapter's
									// getView stores on each row layout.
									PoiItem poiItem = (PoiItem) view.getTag();
									returnRentCarActivity(poiItem.getTitle(), poiItem
											.getSnippet(), poiItem.getPoint()
											.getLatitudeE6(), poiItem.getPoint()
											.getLongitudeE6());
								}
							});
				}

				break;
			case RESULT_IS_NULL:
				Toast.makeText(getApplicationContext(), getString(R.string.not_find_place), Toast.LENGTH_SHORT)
						.show();
				break;
			case IO_EXCEPTION:
				Toast.makeText(getApplicationContext(), getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				// Besides the toast, connection-failure handling is passed to the application's
				// network utility.
				application.getNetworkUtil().handleConnectException();
				break;
			case SEARCH_SUGGESTION:
				// Posted by handleNoSearchResult when no page has items but the service offered
				// alternative queries.
				final List<String> searchSuggestions = (List<String>) msg.obj;
				Log.d(Tag, "searchSuggestions=" + searchSuggestions);
				new AlertDialog.Builder(SearchAddressWithSydeDexActivity.this)
						.setTitle("您是不是要找：").setIcon(R.drawable.ic_menu_more).setItems(
								searchSuggestions.toArray(new String[searchSuggestions
										.size()]),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Choosing a suggestion only fills the search bar; the
										// user still has to press search to run it.
										searchbar.setText(searchSuggestions.get(which));
										setSearchbarSelection();
									}
								}).show();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address_sydedex);
		// When the status is neither start nor end point, the layout's default title stays.
		RentCarStatus rentCarStatus=(RentCarStatus)getIntent().getSerializableExtra("rentCarStatus");
		if(RentCarStatus.set_start_point_process==rentCarStatus){
			setTitle(getString(R.string.chose_or_search_start_place)+"："+getIntent().getStringExtra("city"));
		}else if(RentCarStatus.set_end_point_process== rentCarStatus){
			setTitle(getString(R.string.chose_or_search_end_place)+"："+getIntent().getStringExtra("city"));
		}
		
		application = (ExpandApplication) getApplication();
		progDialog = new ProgressDialog(this);
		progDialog.setMessage(getString(R.string.searching));
		searchbar = (AutoCompleteTextView) findViewById(R.id.searchbar);
		// Restores the previous query, then moves the cursor to its end.
		searchbar.setText(searchAddress);
		setSearchbarSelection();
		setupVoiceButton();
		setupClearButton();
		setupSearchButton();
		// The DAO is opened here and closed in onDestroy; the address adapters read it for every
		// page.
		addressDao = new AddressDao(this);
		displayUtil = new DisplayUtil(this);
		setupTabHost();			
	}

	private void setupVoiceButton() {
		ImageButton voiceButton = (ImageButton) findViewById(R.id.voice_button);
		voiceButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// Launching fails with ActivityNotFoundException when no speech recognizer is
					// installed, which the catch turns into an install prompt.
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					RentCarStatus rentCarStatus = (RentCarStatus) getIntent().getSerializableExtra("rentCarStatus");
					if(RentCarStatus.set_start_point_process == rentCarStatus){
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.from_prompt));
					}else if(RentCarStatus.set_end_point_process == rentCarStatus){
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.to_prompt));
					}
					
					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(SearchAddressWithSydeDexActivity.this, getString(R.string.install_google_voice_prompt), Toast.LENGTH_LONG).show();
				}
				
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed recognition (resultCode other than RESULT_OK) is ignored.
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			// The recognizer returns several candidate transcriptions, which are shown so the user
			// can choose one.
			final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			ListView resultListView = new ListView(SearchAddressWithSydeDexActivity.this);
			resultListView.setAdapter(new ArrayAdapter<String>(SearchAddressWithSydeDexActivity.this, android.R.layout.simple_list_item_1, results));
			resultListView.setCacheColorHint(0);
			if (!isFinishing()) {
				final AlertDialog searchResultDialog = new AlertDialog.Builder(SearchAddressWithSydeDexActivity.this)
						.setIcon(R.drawable.btn_voicesearch_hover).setTitle(R.string.voice_chose_prompt).setView(resultListView)
						.show();
				resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						searchResultDialog.dismiss();
						searchbar.setText(results.get(position));
						setSearchbarSelection();
						// Unlike a typed query or a suggestion, a chosen voice result starts the
						// search at once.
						searchAddress();
					}
				});
			}
		}
	}

	/**
	 * Places the cursor after the last character so further typing appends to the text.
	 */
	private void setSearchbarSelection() {
		Editable searchBarEditable = searchbar.getText();
		Selection.setSelection(searchBarEditable, searchBarEditable.length());
	}

	private void setupTabHost() {
		tabHost = (TabHost) findViewById(R.id.address_tabhost);
		tabHost.setup();
		TabHost.TabSpec commonAddressTab = tabHost.newTabSpec(commonAddressTabString)
				.setIndicator(getString(R.string.common_address)).setContent(R.id.common_address);
		tabHost.addTab(commonAddressTab);
		TabHost.TabSpec historyAddressTab = tabHost.newTabSpec(historyAddressTabString)
				.setIndicator(getString(R.string.history_address)).setContent(R.id.history_address);
		tabHost.addTab(historyAddressTab);

		TabWidget tabWidget = tabHost.getTabWidget();
		// ViewUtil.textCentered adjusts the tab labels; the tab contents are the two list views
		// found just below.
		ViewUtil.textCentered(tabWidget);

		commonAddressListView = (ScrollPagingListView) findViewById(R.id.common_address_list);
		historyAddressListView = (ScrollPagingListView) findViewById(R.id.history_address_list);
		// Only the common tab is filled at setup; the history list gets its adapter the first time
		// its tab is selected.
		setAdapterForCommonAddressListView(commonAddressTabString);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				refreshAddressListView(tabId);
			}
		});
	}

	/**
	 * A new adapter is created on each refresh so the list reloads from the DAO starting at the
	 * first page, which picks up flags changed or rows deleted in the popup.
	 */
	private void refreshAddressListView(String tabId) {
		if (commonAddressTabString.equals(tabId)) {
			setAdapterForCommonAddressListView(tabId);
		} else if (historyAddressTabString.equals(tabId)) {
			historyAddressListView.setAdapter(createAddressListViewAdapter(historyAddressListView, tabId));
		}
	}

	private void setAdapterForCommonAddressListView(String tabId) {
		commonAddressListView.setAdapter(createAddressListViewAdapter(commonAddressListView, tabId));
	}

	private ScrollPagingListView.Adapter<Address> createAddressListViewAdapter(final ScrollPagingListView addressListView, final String tabId) {
		ScrollPagingListView.Adapter<Address> adapter = new ScrollPagingListView.Adapter<Address>() {
			@Override
			protected List<Address> getNextPageItemDataList(int lastListItemIndex, int pageNo) {
				List<Address> addressList = null;
				if (commonAddressTabString.equals(tabId)) {
					addressList = addressDao.queryCommonAddressByPageWithCity(getIntent().getStringExtra("city"), pageNo, 10);
				} else if (historyAddressTabString.equals(tabId)) {
					addressList = addressDao.queryHistoryAddressByPageWithCity(getIntent().getStringExtra("city"), pageNo, 10);
				}
				if (addressList == null || addressList.isEmpty()) {
					addressListView.notifyIsLastPage();
				}
				return addressList;
			}

			@Override
			protected void onPageChanged(List<Address> itemViewList) {
			}

			@Override
			protected View getView(int position, final Address address, View convertView, ViewGroup parent) {
				final TextView addressTextView = new TextView(SearchAddressWithSydeDexActivity.this);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				addressTextView.setLayoutParams(layoutParams);
				// Stars appear only in the history tab: 1 draws a filled star, 0 an empty one, and
				// any other value leaves the row without an icon.
				if (1 == address.getCommonAddressType() && historyAddressTabString.equals(tabId)) {
					addressTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_rating_star_on_selected), null, null, null);
				} else if (address.getCommonAddressType() == 0 && historyAddressTabString.equals(tabId)) {
					addressTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_rating_star_off_normal), null, null, null);
				}
				addressTextView.setText(address.getTitle());
				addressTextView.setTextColor(Color.BLACK);
				addressTextView.setTextSize(16);
				addressTextView.setTag(address);
				addressTextView.setGravity(Gravity.CENTER_VERTICAL);
				// Background by position: with 3 rows and the last page known, row 0 gets the up
				// arrow, row 1 the plain item and row 2 the down arrow; if more pages may follow,
				// row 2 stays plain. A single row (count 1) gets the plain item, because neither
				// edge case applies.
				if (position == 0 && this.getCount() > 1) {
					addressTextView.setBackgroundResource(R.drawable.arrow_item_up);
				} else if (addressListView.isLastPage() && position == (this.getCount() - 1) && position > 0) {
					addressTextView.setBackgroundResource(R.drawable.arrow_item_down);
				} else {
					addressTextView.setBackgroundResource(R.drawable.arrow_item);
				}
				addressTextView.setPadding(displayUtil.dip2px(15.0f), 0, displayUtil.dip2px(15.0f), 0);
				// Tapping a row opens a quick-action popup anchored to it with set-common, delete
				// and use actions.
				addressTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						final ViewGroup quickActionView = (ViewGroup) getLayoutInflater().inflate(R.layout.address_quickaction, null);
						// This local popup shadows the field; the field changes only through
						// setGlobalQuickActionPopupWindow.
						final QuickActionPopupWindow quickActionPopupWindow = new QuickActionPopupWindow(
								SearchAddressWithSydeDexActivity.this, quickActionView, v, quickActionView.findViewById(R.id.quickaction_target),
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
							@Override
							public void onAnchorClick(View anchor) {
								// Clicking the anchor again registers this popup as the tracked
								// one, which dismisses any other popup first.
								setGlobalQuickActionPopupWindow(this);
							}

							@Override
							protected void show(View anchor) {
								// Shows the popup just below the anchor, shifted 6 pixels up.
								showAsDropDown(anchor, 0, -6);
							}
						};
						quickActionPopupWindow.show();
						setGlobalQuickActionPopupWindow(quickActionPopupWindow);

						// An address already marked common (type 1) gets no set-common action.
						if (1 == address.getCommonAddressType()) {
							quickActionView.findViewById(R.id.set_common_address).setVisibility(View.GONE);
						} else {
							quickActionView.findViewById(R.id.set_common_address).setOnClickListener(
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											// Marks the address common in the database, then
											// updates this row's star and hides the action without
											// reloading the list.
											address.setCommonAddressType(1);
											addressDao.update(address);
											quickActionPopupWindow.dismiss();
											addressTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_rating_star_on_selected),
													null, null, null);
											quickActionView.findViewById(R.id.set_common_address).setVisibility(View.GONE);
										}
									});
						}

						setupDeleteAddressButton(tabId, address, quickActionView, quickActionPopupWindow);

						ImageButton useAddressButton = (ImageButton) quickActionView.findViewById(R.id.use_address);
						// The use button's image shows whether the address will become the start
						// or end point.
						RentCarStatus rentCarStatus=(RentCarStatus)getIntent().getSerializableExtra("rentCarStatus");
						if(RentCarStatus.set_start_point_process == rentCarStatus){
							useAddressButton.setImageResource(R.drawable.start_point);
						}else if(RentCarStatus.set_end_point_process==rentCarStatus){
							useAddressButton.setImageResource(R.drawable.end_point);
						}

						useAddressButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Saved addresses have no snippet, so the empty string makes the
								// returned name just the title.
								returnRentCarActivity(address.getTitle(), "", address.getLatitudeE6(), address.getLongitudeE6());
								quickActionPopupWindow.dismiss();
							}
						});
					}
				});
				return addressTextView;
			}

		};
		return adapter;
	}

	/**
	 * Synchronized so replacing the tracked popup and dismissing the old one happen as one step.
	 */
	private synchronized void setGlobalQuickActionPopupWindow(QuickActionPopupWindow quickActionPopupWindow) {
		if (this.quickActionPopupWindow != null) {
			this.quickActionPopupWindow.dismiss();
		}
		this.quickActionPopupWindow = quickActionPopupWindow;
	}

	private void setupDeleteAddressButton(final String tabId, final Address address, final ViewGroup quickActionView, final QuickActionPopupWindow quickActionPopupWindow) {
		// Undeletable addresses (type 1) lose the delete action only in the common tab; in the
		// history tab they can still be removed from history.
		if (1 == address.getUndeletableType() && commonAddressTabString.equals(tabId)) {
			quickActionView.findViewById(R.id.delete_address).setVisibility(View.GONE);
		} else if (address.getUndeletableType() == 0 || historyAddressTabString.equals(tabId)) {
			quickActionView.findViewById(R.id.delete_address).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(SearchAddressWithSydeDexActivity.this).setIcon(R.drawable.ic_menu_delete)
							.setTitle(R.string.delete_address).setMessage(R.string.confirm_delete).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Deleting from a tab only clears that tab's flag, so the same
									// record can stay listed in the other tab.
									if (commonAddressTabString.equals(tabId)) {
										address.setCommonAddressType(0);
										addressDao.update(address);
									} else if (historyAddressTabString.equals(tabId)) {
										address.setHistoryAddressType(0);
										addressDao.update(address);
									}

									// When neither flag is set any more, the record itself is
									// removed. For example, an address with common 0 and history 1
									// deleted from history ends with both 0 and is deleted by id.
									if (address.getCommonAddressType() == 0 && address.getHistoryAddressType() == 0) {
										addressDao.deleteById(address.get_id());
									}
									quickActionPopupWindow.dismiss();
									// Reloads the tab the delete came from so the removed row
									// disappears.
									refreshAddressListView(tabId);
								}
							}).setNegativeButton(R.string.no, null).show();
				}
			});
		}
	}

	private ScrollPagingListView.Adapter<PoiItem> createSearchAddressAdapter(
			final PoiPagedResult result, final ScrollPagingListView poiItemListView) {
		ScrollPagingListView.Adapter<PoiItem> adapter = new ScrollPagingListView.Adapter<PoiItem>() {
			@Override
			protected List<PoiItem> getNextPageItemDataList(int lastListItemIndex, int pageNo) {
				return getPoiItemList(poiItemListView, result, pageNo);
			}

			@Override
			protected void onPageChanged(List<PoiItem> itemViewList) {
			}

			@Override
			protected View getView(int position, PoiItem data, View convertView, ViewGroup parent) {
				LinearLayout linearLayout = new LinearLayout(SearchAddressWithSydeDexActivity.this);
				// Rows are built in code: a title line in size 20 above a detail line in size 14.
				linearLayout.setMinimumHeight(60);
				linearLayout.setTag(data);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setGravity(Gravity.CENTER_VERTICAL);
				linearLayout.setPadding(12, 0, 12, 0);
				TextView titleTextView = new TextView(SearchAddressWithSydeDexActivity.this);
				titleTextView.setText(data.getTitle());
				titleTextView.setTextSize(20);
				titleTextView.setTextColor(Color.BLACK);
				TextView addressTextView = new TextView(SearchAddressWithSydeDexActivity.this);
				// When the item has no snippet, the city name from the intent is shown in its
				// place.
				addressTextView.setText(data.getSnippet() == null ? getIntent().getStringExtra("city")
						: data.getSnippet());
				addressTextView.setTextSize(14);
				addressTextView.setTextColor(Color.BLACK);
				linearLayout.addView(titleTextView);
				linearLayout.addView(addressTextView);
				return linearLayout;
			}
		};
		return adapter;
	}

	private void setupSearchButton() {
		ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
		searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchAddress();
			}
		});
	}

	private void searchAddress() {
		// The query is trimmed, so input made only of spaces counts as empty and is refused.
		final String query = searchbar.getText().toString().trim();
		if (query == null || "".equals(query)) {
			Toast.makeText(this, R.string.input_search_address, Toast.LENGTH_SHORT).show();
			searchbar.setError(getString(R.string.input_search_address));
			return;
		}
		// Saved only after validation, so onCreate never restores an empty or blank query over an
		// earlier one.
		searchAddress = query;
		Thread searchThread = new Thread(new Runnable() {
			public void run() {
				try {
					PoiPagedResult result = createPoiSearch(query).searchPOI();
					// If the progress dialog is no longer showing, for example because onDestroy
					// dismissed it, the result is dropped without posting anything.
					if (!progDialog.isShowing())
						return;
					if (result == null) {
						handler.sendMessage(Message.obtain(handler, RESULT_IS_NULL));
						return;
					}

					// A result with no pages falls back to the service's search suggestions
					// instead of an empty list.
					int pageCount = result.getPageCount();
					if (pageCount < 1) {
						handleNoSearchResult(result);
						return;
					}

					// Pages are numbered from 1. Fetching this page can throw SydeDexException, so
					// it happens here on the worker thread.
					List<PoiItem> poiItemList = result.getPage(1);

					if (poiItemList == null || poiItemList.isEmpty()) {
						handleNoSearchResult(result);
						return;
					}
					// The whole paged result is handed to the handler; the list adapter reads its
					// pages from it later.
					handler.sendMessage(Message.obtain(handler, RESULT, result));
				} catch (SydeDexException e) {
					e.printStackTrace();
					handler.sendMessage(Message.obtain(handler, IO_EXCEPTION));
				} finally {
					// Runs on every exit path, including the early returns, so the spinner never
					// stays up.
					progDialog.dismiss();
				}
			}
		});
		// Showing the dialog before starting the thread ensures the isShowing check sees it open
		// unless something dismissed it in between.
		progDialog.show();
		searchThread.start();
	}

	/**
	 * Called on the search thread; it only posts messages, so all UI work stays in the handler.
	 */
	private void handleNoSearchResult(PoiPagedResult result) {
		List<String> searchSuggestions = result.getSearchSuggestions();
		if (searchSuggestions == null || searchSuggestions.isEmpty()) {
			handler.sendMessage(Message.obtain(handler, RESULT_IS_NULL));
		} else {
			handler.sendMessage(Message.obtain(handler, SEARCH_SUGGESTION, searchSuggestions));
		}
	}

	private void setupClearButton() {
		Button clearButton = (Button)findViewById(R.id.clear_content);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the text is cleared; the static last query keeps its value until the next
				// valid search.
				searchbar.setText("");
			}
		});
	}

	/**
	 * The city from the intent is compared with the first two entries of the city_name array; a
	 * match adds a fixed third argument to the query, and any other city, including a missing one,
	 * uses the two-argument query.
	 */
	private PoiSearch createPoiSearch(String query) {
		PoiSearch poiSearch = null;
		String city = getIntent().getStringExtra("city");
		if (getResources().getStringArray(R.array.city_name)[0].equals(city)) {
			poiSearch = new PoiSearch(this, getString(R.string.sydedex_key), new PoiSearch.Query(query, "", "021"));
		} else if (getResources().getStringArray(R.array.city_name)[1].equals(city)) {
			poiSearch = new PoiSearch(this, getString(R.string.sydedex_key), new PoiSearch.Query(query, "", "028"));
		} else {
			poiSearch = new PoiSearch(this, getString(R.string.sydedex_key), new PoiSearch.Query(query, ""));
		}
		return poiSearch;
	}

	/**
	 * Page source for createSearchAddressAdapter; it reads from the result held in memory and
	 * never starts a new search.
	 */
	private List<PoiItem> getPoiItemList(ScrollPagingListView poiItemListView, PoiPagedResult result,
			int pageNo) {
		try {
			int pageCount = result.getPageCount();
			// pageNo is a 1-based page number. Past the last page the list is told
			// it has reached the end, and null is returned. On a SydeDexException the failure is
			// posted to the handler and null is returned as well.
			if (pageNo <= pageCount) {
				List<PoiItem> poiItemList = result.getPage(pageNo);
				Log.d(Tag, "pageCount=" + pageCount + ", nextPageCount=" + pageNo + ", poiItemList="
						+ poiItemList);
				return poiItemList;
			} else {
				poiItemListView.notifyIsLastPage();
			}
		} catch (SydeDexException e) {
			e.printStackTrace();
			// Reports the failure through the same network-error toast that the first search uses.
			handler.sendMessage(Message.obtain(handler, IO_EXCEPTION));
		}
		return null;
	}

	/**
	 * Builds the selection returned to the caller. The name is the title plus a space and the
	 * snippet when the snippet is non-empty: title "A" with snippet "B" gives "A B", and an empty
	 * or null snippet gives "A". Coordinates are degrees times one million, passed longitude first
	 * to this constructor.
	 */
	private void returnRentCarActivity(String title, String snippet, int latitudeE6, int longitudeE6) {
		Intent intent = new Intent(application, RentCarWithSydeDexActivity.class);
		intent.putExtra(SerializablePoiItem.class.getSimpleName(),
				new SerializablePoiItem("", longitudeE6, latitudeE6, title + ((snippet != null && !"".equals(snippet)) ? (" " + snippet) : ""),getIntent().getStringExtra("city")));
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void finishActivityAnimation() {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (addressDao != null) {
			addressDao.close();
		}
		if(quickActionPopupWindow != null){
			quickActionPopupWindow.dismiss();
		}
		if(progDialog != null){
			progDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (quickActionPopupWindow != null && quickActionPopupWindow.isShowing()) {
			quickActionPopupWindow.dismiss();
		} else {
			finish();
		}
	}
}
