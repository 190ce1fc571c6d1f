/*
 * Sets up an order information screen: it loads its layout, configures the navigation top bar, and
 * then looks up the content view it needs. onCreate must call setContentView before the other
 * setup steps, because those steps find their views by id inside that layout.
 */
package com.obtano.customer.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;

public class OrderInfoActivity_UI extends NavigationActivity {
    private static final String tag = "OrderInfoActivity";
    Intent dataIntent;
    TextView headerTitle;
    Button cancelButton;
    Button backButton;
    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_order_info);
        // Both bar buttons get the same bar_button drawable; the title and button ids must exist
        // in main_order_info.
        initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button,
                R.id.header_right, R.drawable.bar_button);
        initContent();
    }

    @Override
    public void initNavTopBar(int headerTitleId, int leftButtonId, int leftButtonImageId,
                              int rightButtonId, int rightButtonImageId) {
        super.initNavTopBar(headerTitleId, leftButtonId, leftButtonImageId,
                rightButtonId, rightButtonImageId);
        // The superclass's leftButton and rightButton fields are assigned here from the ids passed
        // in. The left label comes from the launching intent's "leftViewTitle" extra.
        leftButton = (Button) findViewById(leftButtonId);
        leftButton.setText(getIntent().getStringExtra("leftViewTitle"));
        rightButton = (Button) findViewById(rightButtonId);
    }

    void initContent() {
        nextButton = (Button) findViewById(R.id.main_next);
    }
}
