/*
 * Shows a read-only summary of an order product, which arrives as the "orderProduct" bundle on the
 * launching intent. Tapping next forwards that same bundle to OrderInfoActivity_UI. onCreate sets
 * the layout and reads the bundle, then initContent looks up the fields, wires the button, and
 * copies each recognised key's value into its field. Keys with no matching branch are ignored, and
 * fields whose key is absent keep their layout text.
 */
package com.obtano.customer.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderServiceDetailsActivity extends BackOnlyActivity {
    private static final String tag = "OrderServiceDetailsActivity";
    private EditText productName;
    private EditText carGrade;
    private EditText price;
    private EditText pickupTime;
    private EditText pickupAddress;
    private EditText dischargeAddress;
    private EditText flightNo;
    private Button nextButton;

    private Bundle orderProduct;
    private Intent dataIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_order_service_details);
        initNavTopBar(R.string.order_info);
        // Precondition: the launching intent must carry this bundle, because the key loop in
        // initContent dereferences it without a null check.
        this.orderProduct = getIntent().getBundleExtra("orderProduct");
        initContent();
    }

    void initContent() {
        productName = (EditText) findViewById(R.id.main_sd_product_name);
        carGrade = (EditText) findViewById(R.id.main_sd_car_grade);
        price = (EditText) findViewById(R.id.main_sd_price);
        pickupTime = (EditText) findViewById(R.id.main_sd_pickup_time);
        pickupAddress = (EditText) findViewById(R.id.main_sd_pickup_address);
        dischargeAddress = (EditText) findViewById(R.id.main_sd_discharge_address);
        flightNo = (EditText) findViewById(R.id.main_sd_flight_number);

        nextButton = (Button) findViewById(R.id.main_next);
        nextButton.setText(R.string.main_next);
        // Each tap builds a new intent that carries the bundle unchanged; this screen keeps no
        // edits.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataIntent = new Intent(OrderServiceDetailsActivity.this, OrderInfoActivity_UI.class);
                dataIntent.putExtra("orderProduct", orderProduct);
                startActivity(dataIntent);
            }
        });
        // Bundle key order is not defined, but each key writes only its own field, so the order of
        // the loop does not change the result.
        for (String key : orderProduct.keySet()) {
            // Values are untyped; string concatenation renders them with String.valueOf, so a
            // price of 120 shows as the price label, ": " and "120".
            Object value = orderProduct.get(key);
            String text = null;
            if ("productName".equals(key)) {
                text = getString(R.string.main_sd_product_name) + ": " + value;
                productName.setText(text);
            } else if ("carGrade".equals(key)) {
                text = getString(R.string.main_sd_car_grade) + ": " + value;
                carGrade.setText(text);
            } else if ("price".equals(key)) {
                text = getString(R.string.main_sd_price) + ": " + value;
                price.setText(text);
            } else if ("pickupTime".equals(key)) {
                // pickupTime must be a Long holding milliseconds since the epoch. Any other type
                // throws ClassCastException, and null fails on unboxing. The time is formatted in
                // the device's default time zone, so 0L shows as "1970-01-01 00:00:00" only where
                // that zone is UTC.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                Date date = new Date(((Long) value).longValue());
                text = getString(R.string.main_sd_pickup_time) + ": " + df.format(date);
                pickupTime.setText(text);
            } else if ("pickupAddress".equals(key)) {
                // Addresses get no label prefix, unlike the fields above, and "" + value turns a
                // null value into "null".
                text = "" + value;
                pickupAddress.setText(text);
            } else if ("dischargeAddress".equals(key)) {
                // Same as the pickup address: no label, and a null value shows as "null".
                text = "" + value;
                dischargeAddress.setText(text);
            }
        }
    }
}
