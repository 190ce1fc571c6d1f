/*
 * Marked deprecated, this screen only shows main_airplane_layout and writes a debug log entry,
 * tagged with the class's simple name, when it is created.
 */
package com.obtano.customer.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obtano.customer.R;

@Deprecated
public class AirplaneLayoutActivity extends Activity {

	private final static String tag = AirplaneLayoutActivity.class.getSimpleName();

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_airplane_layout);

        Log.d(tag, "onCreate");

    }

}
