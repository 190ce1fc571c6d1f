/*
 * List view that loads more rows when the user scrolls onto a progress footer. Each scroll
 * callback checks whether the last visible position equals the adapter's item count. If so, an
 * AsyncTask asks the Adapter subclass for the next page in the background and appends it on the UI
 * thread. The page counter lives in the Adapter. A ParseDataHelper can keep the counter from
 * advancing or stop a page from being displayed. After notifyIsLastPage, the footer is removed and
 * an optional blank-page view may be shown.
 */
package ac.mm.android.view;

import ac.mm.android.util.media.SimpleSoundPool;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScrollPagingListView extends ListView implements AbsListView.OnScrollListener {
	private static String TAG = ScrollPagingListView.class.getSimpleName();
	private LinearLayout progressLayout;
	private View blankPageAlertFooterView;
	private Adapter adapter;
	private SimpleSoundPool soundPool;
	/**
	 * Last visible position as reported by onScroll, counting header and footer positions; it is
	 * compared with the adapter's item count to detect the footer.
	 */
	private volatile int lastVisibleItem;
	/**
	 * Used only to play the scroll sound once each time the first visible row changes.
	 */
	private volatile int firstVisibleItem;
	private volatile boolean isLastPage;
	/**
	 * One loading task per footer position; while an entry is pending or running, no second fetch
	 * starts for that position.
	 */
	private Map<Integer, AsyncTask<Integer, Void, Map<String, ?>>> threadMap = Collections.synchronizedMap(new HashMap<Integer, AsyncTask<Integer,Void,Map<String,?>>>());
	private ParseDataHelper parseDataHelper;// optional hooks around loading and displaying pages
	
	public ScrollPagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ProgressBar progressBar = new ProgressBar(context);
		TextView refreshTextView = new TextView(context);
		refreshTextView.setText(" 数据获取中");
		
		progressLayout = new LinearLayout(context);
		progressLayout.setOrientation(LinearLayout.HORIZONTAL);
        progressLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        progressLayout.addView(refreshTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        progressLayout.setGravity(Gravity.CENTER);
        progressLayout.setClickable(true);
        // Tapping the footer runs the same check as scrolling, so a load can be retried, for
        // example after a page came back empty and no further scroll events arrive.
        progressLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getNetData();
			}
		});
        
        setOnScrollListener(this);
        setFadingEdgeLength(20);
	}
	
	/**
	 * Only the first call creates the pool; later calls with another resource id are ignored.
	 */
	public void setScrollSound(int resId) {
		if (soundPool == null) {
			soundPool = new SimpleSoundPool(getContext(), resId);
		}
	}
	
	public void playSound() {
		// Requires setScrollSound to have been called first; onScroll only calls this when the
		// pool exists.
		soundPool.play();
	}
	
	public void notifyIsLastPage() {
		isLastPage = true;
	}
	
	public boolean isLastPage() {
		return isLastPage;
	}
	
	@Override//in order to allow only Adapter
	@Deprecated
	public void setAdapter(ListAdapter adapter) {
		// Only the nested Adapter type is accepted, because paging relies on its page counter and
		// item list.
		throw new RuntimeException("ScrollPagingListView setAdapter Deprecated");
	}
	
	public void setAdapter(Adapter adapter) {
		// Both footers are cleared and the progress footer is re-added, so a list that was marked
		// as the last page starts loading again from the new adapter's pageNo.
		if (blankPageAlertFooterView != null) {
			removeFooterView(blankPageAlertFooterView);
		}
		removeFooterView(progressLayout);
		addFooterView(progressLayout);
		this.adapter = adapter;
		isLastPage = false;
		super.setAdapter(adapter);
	}
	
	@Override
	public Adapter getAdapter() {
		return adapter;
	}
	
	public void setParseDataHelper(ParseDataHelper parseDataHelper) {
		this.parseDataHelper = parseDataHelper;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example with no header views: first 10 and 6 visible gives 15; with 15 items in the
		// adapter, position 15 is the progress footer, which triggers a load.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		Log.d(TAG, "firstVisibleItem=["+firstVisibleItem+"] visibleItemCount=["+visibleItemCount+"] totalItemCount=["+totalItemCount+
				"] lastVisibleItem="+lastVisibleItem+"] getCount()["+getCount()+"]");
		if (adapter != null) {
			if (soundPool != null) {
				if (this.firstVisibleItem != firstVisibleItem) {
					playSound();
					this.firstVisibleItem = firstVisibleItem;
				}
			}
			// Runs on every scroll callback; getNetData itself ignores positions that are not the
			// footer.
			getNetData();
		}
	}
	
	private void getNetData() {
		if (isVisibleFooterView(lastVisibleItem)) {
			AsyncTask<Integer, Void, Map<String, ?>> asyncTask = threadMap.get(lastVisibleItem);
			if (asyncTask == null || asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
				// With no more pages, the progress footer is dropped. If pageNo is still 1, no
				// page ever advanced the counter, so the blank-page view is added as a
				// non-selectable footer. It is removed first so it is never added twice.
				if (isLastPage) {
					if (getFooterViewsCount() > 0)
						removeFooterView(progressLayout);
					if (1 == adapter.pageNo)
						if (blankPageAlertFooterView != null) {
							removeFooterView(blankPageAlertFooterView);
							addFooterView(blankPageAlertFooterView, null, false);
						}
				} else {
					threadMap.put(lastVisibleItem, new AsyncTask<Integer, Void, Map<String,?>>() {
						@Override
						protected Map<String, ?> doInBackground(Integer... args) {
							Map<String, Object> resultMap = null;
							int lastVisibleItem = args[0];
							// pageNo is passed, then incremented. With pageNo 1, page 1 is fetched
							// and pageNo becomes 2; a helper returning true or an empty result
							// steps it back once.
							List itemViewList = adapter.getNextPageItemDataList(lastVisibleItem, adapter.pageNo++);
							// The helper sees the fetched list even when it is null or empty. For
							// a non-empty list, a true return rewinds the counter so the next
							// fetch requests the same page again.
							if (parseDataHelper != null && parseDataHelper.afterObtainData(itemViewList) && itemViewList != null && !itemViewList.isEmpty())
								adapter.pageNo--;
							if (itemViewList == null || itemViewList.isEmpty()) {
								adapter.pageNo--;
							} else {
								// This runs off the UI thread, and the item count may change
								// before onPostExecute runs, so the same check is repeated there.
								if (lastVisibleItem >= adapter.getCount()) {//skip results for items that are already loaded
									resultMap = new HashMap<String, Object>();
									resultMap.put("lastVisibleItem", lastVisibleItem);
									resultMap.put("itemDataList", itemViewList);
								}
							}  
							return resultMap;
						}
						
						@SuppressWarnings("unchecked")
						@Override
						protected void onPostExecute(Map<String, ?> resultMap) {
							// A true return from the helper removes the progress footer and
							// appends nothing, even when resultMap holds data. resultMap is null
							// when the page was empty or its items were already loaded.
							if (parseDataHelper != null && parseDataHelper.beforeDisplayView(resultMap)) {
								removeFooterView(progressLayout);
							} else {
								if (isLastPage && getFooterViewsCount() > 0)
									removeFooterView(progressLayout);
								if (isLastPage && 1 == adapter.pageNo && blankPageAlertFooterView != null) {
									removeFooterView(blankPageAlertFooterView);
									addFooterView(blankPageAlertFooterView, null, false);
								}
								if (resultMap != null && !resultMap.isEmpty()) {
									if ((Integer)resultMap.get("lastVisibleItem") >= adapter.getCount()) {//skip results for items that are already loaded
										List itemDataList = (List)resultMap.get("itemDataList");
										Log.d(TAG, "itemDataListSize=" + itemDataList.size() + " lastVisibleItem=" + resultMap.get("lastVisibleItem")+"]");
										// Items are appended first, then the list is told to
										// redraw, and then the subclass hook receives only the new
										// page's items.
										adapter.addItemDatas(itemDataList);
										adapter.notifyDataSetChanged();
										adapter.onPageChanged(itemDataList);
									}
								}
							}
						}
					}.execute(lastVisibleItem));
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The bottom toast shows only when the list is marked as the last page, the last visible
		// position is the final row and scrolling has stopped. getCount here is the list's own
		// count, which includes header and footer views.
		if (isLastPage && lastVisibleItem == getCount() - 1)
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				Toast.makeText(getContext(), "已到底部", Toast.LENGTH_SHORT).show();
			}
	}
	
	private boolean isVisibleFooterView(int lastVisibleItem) {
		// True when the last visible position is one past the last data row, which is the progress
		// footer's position when there are no header views.
		return lastVisibleItem == adapter.getCount();
	}
	
	public void setBlankPageAlertFooterView(View blankPageAlertFooterView) {
		if (this.blankPageAlertFooterView != null) {
			removeFooterView(this.blankPageAlertFooterView);
		}
		this.blankPageAlertFooterView = blankPageAlertFooterView;
	}
	
	public abstract static class Adapter<T> extends BaseAdapter {
		private List<T> itemDataList;
		/**
		 * Next page to request. It is package-visible so the list's loading task can advance and
		 * rewind it from a background thread.
		 */
		volatile int pageNo = 1;//default page No for pulling
		
		public Adapter() {
			itemDataList = Collections.synchronizedList(new ArrayList<T>());
		}
		
		/**
		 * Constructor
		 * 
		 * @param itemDataList default data,if necessary
		 */
		public Adapter(List<T> itemDataList) {
			if (itemDataList != null && !itemDataList.isEmpty()) {
				// Initial data counts as page 1 already, so the first fetch asks for page 2. The
				// caller's list is wrapped rather than copied, so it keeps backing the adapter.
				this.itemDataList = Collections.synchronizedList(itemDataList);
				pageNo = 2;
			} else {
				this.itemDataList = Collections.synchronizedList(new ArrayList<T>());
			}
		}

		@Override
		public int getCount() {
			return itemDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		protected abstract List<T> getNextPageItemDataList(int lastVisibleItem, int pageNo);
		
		protected abstract View getView(int position, final T itemData, View convertView, ViewGroup parent);
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			T itemData = itemDataList.get(position);
			View view;
			// A row's data may itself be a View, which is then returned directly and the abstract
			// getView is not called.
			if (itemData instanceof View) {
				view = (View)itemData;
			} else {
				view = getView(position, itemData, convertView, parent);
			}
			if (view instanceof ViewGroup) {
				((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			}
			return view;
		}
		
		private boolean addItemDatas(List<T> itemDataList) {
			return this.itemDataList.addAll(itemDataList);
		}
		
		public List<T> getItemDataList() {
			return itemDataList;
		}
		
		protected abstract void onPageChanged(List<T> newItemDataList);
	}
	
	/**
	 * Hooks the list calls for each page: afterObtainData on the background thread right after a
	 * fetch, and beforeDisplayView on the UI thread with the result map. That map holds the keys
	 * lastVisibleItem and itemDataList, or is null.
	 */
	public static abstract class ParseDataHelper {
		private Context context;
		
		public Context getContext() {
			return context;
		}

		public void setContext(Context context) {
			this.context = context;
		}
		
		public abstract boolean afterObtainData(List itemViewList);//return true to keep the current page number
		public abstract boolean beforeDisplayView(Map<String, ?> resultMap);//if have parse Data error or refresh view,then don't notifyDataSetChanged.
	}
}
