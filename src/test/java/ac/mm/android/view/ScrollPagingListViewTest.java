/*
 * Checks that an empty page kept by the ParseDataHelper, through afterObtainData returning true,
 * is asked for again. When the footer of an empty list scrolls into view and the queued work has
 * ended, the adapter's pageNo is 1.
 */
package ac.mm.android.view;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.obtano.customer.TestBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollPagingListViewTest {

	@Test
	public void anEmptyPageKeptByTheHelperIsAskedForAgain() throws Exception {
		ScrollPagingListView list = new ScrollPagingListView(RuntimeEnvironment.getApplication(), null);
		list.setParseDataHelper(new ScrollPagingListView.ParseDataHelper() {
			// Returning true here keeps the empty page; beforeDisplayView returning false leaves
			// the display path without a result map to handle.
			public boolean afterObtainData(List itemViewList) { return true; }
			public boolean beforeDisplayView(Map<String, ?> resultMap) { return false; }
		});
		ScrollPagingListView.Adapter<String> adapter = new ScrollPagingListView.Adapter<String>() {
			protected List<String> getNextPageItemDataList(int lastVisibleItem, int pageNo) { return new ArrayList<String>(); }
			protected View getView(int position, String itemData, View convertView, ViewGroup parent) { return null; }
			protected void onPageChanged(List<String> newItemDataList) { }
		};
		list.setAdapter(adapter);
		// The arguments are firstVisibleItem 0, visibleItemCount 1 and totalItemCount 1, so the
		// single visible row is the last one.
		list.onScroll(list, 0, 1, 1); // the footer, row 0 of an empty list, comes into view
		// Waits for every AsyncTask queued so far, so any page load started by the scroll has
		// ended before pageNo is read.
		TestBackend.awaitQueuedTasks();
		assertEquals(1, adapter.pageNo);
	}
}
