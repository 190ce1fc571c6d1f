/*
 * Lets a subclass screen pick one row from a list of maps passed in under the "dataList" extra.
 * Subclasses supply the layout, list view, adapter, row check, selection handler and no-selection
 * alert. A tap on an allowed row records its position, hands it to select and redraws the list.
 * The right header button returns the result intent with RESULT_OK once a row is chosen, and the
 * left one closes without a result.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.view.ScrollPagingListView;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class ListNavigationActivity extends NavigationActivity {

	/**
	 * Sentinel for "nothing chosen yet"; while selectedIndex holds it, the right button alerts
	 * instead of finishing.
	 */
	public static final int NO_SELECTION = -1;
	
	protected ScrollPagingListView listView;
	protected ScrollPagingListView.Adapter<Map<String, Object>> listAdapter;
	protected List<Map<String, Object>> dataList;
	protected int selectedIndex = NO_SELECTION;
	protected Map<String, Object> selectedData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getContentViewResource());
		// Read before getAdapter runs, so a subclass adapter can already use dataList; the extra
		// must be a serializable list of maps.
		dataList = (List<Map<String, Object>>) getIntent().getSerializableExtra(
				"dataList");
		
		listView = getListView();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
        listAdapter = getAdapter();
		listView.setAdapter(listAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
		    	// A vetoed row leaves selectedIndex unchanged, so it can never become the
		    	// confirmed choice.
		    	if (!checkAvailable(position))
		    		return;			
		    	selectedIndex = position;    	
		    	select(parent, view, position, id);		
		    	// Refreshed after select so rows are redrawn against the new selectedIndex and
		    	// whatever select stored.
		    	listAdapter.notifyDataSetChanged();
			}
		});

		Button rightButton = (Button) findViewById(R.id.header_right);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	if (selectedIndex == NO_SELECTION) {
		    		alertNoSelection();
		    	} else {
		    		setResult(RESULT_OK, getResultIntent());
		    		finish();		
		    	}
			}
		});
		Button leftButton = (Button) findViewById(R.id.header_left);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
	}
	
	protected abstract int getContentViewResource();
	
	protected abstract ScrollPagingListView getListView();
	
	protected abstract ScrollPagingListView.Adapter<Map<String, Object>> getAdapter();
	
	protected abstract void alertNoSelection();
	
	/**
	 * Default lets every row be selected; subclasses override to block rows.
	 */
	protected boolean checkAvailable(int position) {
		return true;
	}
	
	protected abstract void select(AdapterView<?> parent, View view, int position, long id);
	
	/**
	 * selectedData is only read here, so whatever select stored becomes the "selectedData" extra;
	 * a map that is not Serializable makes the cast throw.
	 */
	protected Intent getResultIntent() {
		Intent intent = new Intent();
		intent.putExtra("selectedData", (Serializable) selectedData);
		return intent;
	}	
}
