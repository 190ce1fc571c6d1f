/*
 * Sets up the search layout with its navigation bar and offers listOrderProduct to run a product
 * query with caller-supplied parameters. The query runs through an endpoint client behind a
 * cancelable progress dialog. A statusCode other than "0000" produces a long toast of
 * statusMessage. On success the product list goes to ProductListActivity under the "productList"
 * extra.
 */
package com.obtano.customer.trans.search;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.endpoint.EndpointClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryProductActivity extends NavigationActivity {

	private String airportName;
	private long pickupTime;
	private Map<String, Object> selectedCarGrade;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_product_search);
		initTabCoupon();

	}

	void initTabCoupon() {
		initNavTopBar(R.id.header_title, R.id.header_icon, R.drawable.logo,
				R.id.header_right, R.drawable.bar_button);

	}

	protected void listOrderProduct(final Map<String, String> params) {
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				this.getString(R.string.waitting), true, true);
		EndpointClient client = new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params2) {
				return getOrderProducts(params);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				if (result != null) {
					if (!"0000".equals(result.get("statusCode"))) {
						longToast((String) result.get("statusMessage"));
					} else {
						List<Map<String, Object>> productList = (List<Map<String, Object>>) result
								.get("products");
						// An empty or missing list is replaced by a list holding one entry whose
						// "error" key carries the no-product message, so the next screen always
						// receives at least one item.
						if (productList == null || productList.size() == 0) {
							if (productList == null) {
								productList = new ArrayList<Map<String, Object>>();
							}
							Map<String, Object> noProduct = new HashMap<String, Object>();
							noProduct.put("error",
									getString(R.string.main_no_product));
							productList.add(noProduct);
						}

						Intent intent = new Intent(getContext(),
								ProductListActivity.class);
						intent.putExtra("productList",
								(Serializable) productList);
						startActivity(intent);
					}

				}
			}
		};
		client.execute();
	}

}
