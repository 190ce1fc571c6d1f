package com.obtano.customer.trans.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obtano.customer.R;

import java.util.List;
import java.util.Map;

/**
 * Extends the riding-time setup screen with a single-choice list of the airports passed in the
 * "airports" extra, using the setup_flight_info layout and showing a flight-not-found alert on
 * entry. An airport chosen earlier comes back through the "selectedAirport" extra and is checked
 * again. The right button needs an airport choice before the parent's handling runs, and the
 * result intent carries the chosen index. This screen displays no pickup time.
 */
public class SetupFlightInfoActivity extends SetupRidingTimeActivity {
	private List<Map<String, Object>> airportList;
	/**
	 * Index into airportList, or -1 while no airport is chosen.
	 */
	private int selectedAirport = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		showAlertDialog(R.string.main_flight_not_found);
		super.onCreate(savedInstanceState);
		airportList = (List<Map<String, Object>>) this.getIntent()
				.getSerializableExtra("airports");

		final ListView airportListView = (ListView) findViewById(R.id.airport_list);
		airportListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		airportListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.airport_item, getAdapterData()));

		// -1 means no earlier choice, so nothing is checked.
		int previousAirport = this.getIntent().getIntExtra("selectedAirport", -1);
		if (previousAirport != -1) {
			selectedAirport = previousAirport;
			airportListView.setItemChecked(selectedAirport, true);
		}
		airportListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						int count = airportListView.getAdapter().getCount();
						// Each row's checked state is set explicitly, so only the tapped row stays
						// checked and its index is kept in selectedAirport.
						for (int i = 0; i < count; i++) {
							if (i == position) {
								airportListView.setItemChecked(i, true);
								selectedAirport = i;
							} else {
								airportListView.setItemChecked(i, false);
							}
						}
					}
				});
	}
	
	@Override
	protected void rightButtonClicked() {
		if (selectedAirport == -1) {
			shortToast(R.string.setup_flight_no_airport);
		} else {
			super.rightButtonClicked();
		}
	}

	private String[] getAdapterData() {
		String airports[] = new String[airportList.size()];
		for (int i = 0; i < airportList.size(); i++) {
			// Row i displays the "address" of airportList entry i, so a list position is also an
			// index into airportList.
			airports[i] = (String) airportList.get(i).get("address");
		}
		return airports;
	}
	
	@Override
	protected int getContentViewResource() {
		return R.layout.setup_flight_info;
	}
	
	@Override
	protected void displayPickupTime() {
	}
	
	@Override
	protected Intent getResultIntent() {
		Intent resultIntent = super.getResultIntent();
		// The caller receives the chosen airport index, which it can pass back later as the
		// "selectedAirport" extra to restore the choice.
		resultIntent.putExtra("selectedAirport", selectedAirport);
		return resultIntent;
	}
}
