/*
 * A coupon list screen with three tabs for unused, used and expired coupons. Each tab's list pages
 * its rows from the endpoint client, filtering and ordering by the selected tab. Selecting a tab,
 * and every onStart, builds a new adapter and stores it in myCouponsListAdapter. Rows of unused
 * coupons open TransferCouponsActivity for a result. When that result returns a coupon number, the
 * matching row is removed from whichever adapter is stored at that moment.
 */
package com.obtano.customer.payment.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.download.image.ImageDownloader;
import ac.mm.android.util.graphics.ViewUtil;
import ac.mm.android.view.ScrollPagingListView;
import ac.mm.android.view.ScrollPagingListView.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MGestureSwitchPageActivity;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.report.activity.MyOrderDetailActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCouponsActivity extends MGestureSwitchPageActivity {
    public static String Tag = "MyCouponsActivity";
    
    /**
     * These three strings serve both as TabHost tab ids and as the keys that choose the empty-list
     * message, the query filter and the list view for a tab.
     */
    private String notUseTabString = "notUseTab";
    private String usedTabString = "usedTab";
    private String expiredTabString = "expiredOrderTab";
    
    private TabHost tabHost;
    private ImageDownloader imageDownloader;
    private EndpointClient endpointClient;
    /**
     * Holds the adapter most recently built by setupCouponsListViewAdapter. onActivityResult edits
     * this adapter's data, so a removal affects only the list last set up.
     */
    private Adapter<Map<String, ?>> myCouponsListAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_coupons);
        imageDownloader = ((ExpandApplication) getApplication()).getImageDownloader();
        // Only getMyCoupons is called on this client, from the adapter's page loader.
        endpointClient = new EndpointClient(MyCouponsActivity.this){
            @Override
            protected void onEndpointClientPostExecute(Map<String, Object> result) {
                
            }
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                return null;
            }
        };
        // The get-coupons button opens GetCouponsActivity without waiting for a result.
        findViewById(R.id.get_coupons).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyCouponsActivity.this, GetCouponsActivity.class);
                MyCouponsActivity.this.startActivity(intent);
            }
        });
        setupTabHost();
    }

    private void setupTabHost() {
        tabHost = (TabHost) findViewById(R.id.order_tabhost);
        tabHost.setup();
        
        // The tab ids here must match the strings compared in the tab listener and in
        // setupCouponsListViewAdapter. A tab with any other id gets no list.
        TabSpec notUseTab = tabHost.newTabSpec(notUseTabString).setIndicator(getString(R.string.not_use)).setContent(R.id.wait_execute_order);
        tabHost.addTab(notUseTab);
        
        TabSpec usedTab = tabHost.newTabSpec(usedTabString).setIndicator(getString(R.string.used)).setContent(R.id.finished_order);
        tabHost.addTab(usedTab);

        TabSpec expiredTab = tabHost.newTabSpec(expiredTabString).setIndicator(getString(R.string.expired)).setContent(R.id.canceled_order);
        tabHost.addTab(expiredTab);

        // Applied after all three tabs are added, so each indicator gets the centering.
        ViewUtil.textCentered(tabHost.getTabWidget());

        // Each switch builds a fresh adapter for the chosen tab's list view, so that tab reloads
        // from page 1 rather than keeping earlier rows.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(notUseTabString.equals(tabId)){
                    myCouponsListAdapter = setupCouponsListViewAdapter((ScrollPagingListView) findViewById(R.id.wait_execute_order_list), tabId);
                }else if(usedTabString.equals(tabId)){
                    myCouponsListAdapter = setupCouponsListViewAdapter((ScrollPagingListView) findViewById(R.id.finished_order_list), tabId);
                }else if(expiredTabString.equals(tabId)){
                    myCouponsListAdapter = setupCouponsListViewAdapter((ScrollPagingListView) findViewById(R.id.canceled_order_list), tabId);
                }
            }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from another activity. It reloads the unused
        // list and makes its adapter the one that onActivityResult will edit.
        myCouponsListAdapter = setupCouponsListViewAdapter((ScrollPagingListView) findViewById(R.id.wait_execute_order_list), notUseTabString);
    }
    
    /**
     * Sets a blank-page footer with a tab-specific message, then builds a paging adapter that
     * loads and renders rows for tabId. It attaches the adapter to couponsListView and returns it.
     * For an unknown tabId the footer text stays empty, and every page request returns null.
     */
    private Adapter<Map<String, ?>> setupCouponsListViewAdapter(final ScrollPagingListView couponsListView, final String tabId) {
        TextView blankPageAlertView = new TextView(this);
        
        if(notUseTabString.equals(tabId)){
            blankPageAlertView.setText("您没有未使用的券");
        }else if(usedTabString.equals(tabId)){
            blankPageAlertView.setText("您没有已使用的券");
        }else if(expiredTabString.equals(tabId)){
            blankPageAlertView.setText("您没有已过期的券");
        }
        
        blankPageAlertView.setTextSize(18);
        blankPageAlertView.setGravity(Gravity.CENTER);
        blankPageAlertView.setTextColor(Color.BLACK);
        
        couponsListView.setBlankPageAlertFooterView(blankPageAlertView);

        final Adapter<Map<String, ?>> adapter = new Adapter<Map<String, ?>>() {
            
            @Override
            protected List<Map<String, ?>> getNextPageItemDataList(int position, int pageNo) {
                List<Map<String, ?>> couponsList = null;
                Map<String, ?> result = null;
                Map<String, String> listMyCouponsInfo = new HashMap<String, String>();
                listMyCouponsInfo.put("page_pageNo", String.valueOf(pageNo));
                listMyCouponsInfo.put("page_pageSize", "10");
                if(notUseTabString.equals(tabId)){
                    listMyCouponsInfo.put("page_orderBy", "getTime_desc");
                    listMyCouponsInfo.put("search_EQI_status", String.valueOf(StatusCode.COUPONS_NOT_USE));
                    result = endpointClient.getMyCoupons(listMyCouponsInfo);
                }else if(usedTabString.equals(tabId)){
                    listMyCouponsInfo.put("page_orderBy", "useTime_desc,transferTime_desc");
                    // This filter key takes a comma-separated list, so several statuses come back
                    // in one list. getView renders each row by its own couponStatus.
                    listMyCouponsInfo.put("search_INI_status", "2,4");
                    result = endpointClient.getMyCoupons(listMyCouponsInfo);
                }else if(expiredTabString.equals(tabId)){
                    listMyCouponsInfo.put("page_orderBy", "couponItem_endDate_desc");
                    listMyCouponsInfo.put("search_EQI_status", String.valueOf(StatusCode.COUPONS_EXPIRED));
                    result = endpointClient.getMyCoupons(listMyCouponsInfo);
                }
                if (result != null) {
                    if (StatusCode.SUCCESS.equals(result.get("statusCode"))) {
                        // The response must carry totalPage as an Integer for this cast to
                        // succeed.
                        int totalPage = (Integer) result.get("totalPage");
                        // When the requested page reaches the total, the list view is told to stop
                        // paging. For example, pageNo 3 with totalPage 3 marks the last page,
                        // while pageNo 2 leaves paging on.
                        if (pageNo >= totalPage) {
                            couponsListView.notifyIsLastPage();
                        }
                        couponsList = (List<Map<String, ?>>) result.get("result");
                        Log.d(Tag, "totalPage=" + totalPage+", nextPageCount="+pageNo+", couponsList="+couponsList);
                    }
                }
                return couponsList;
            }

            @Override
            protected View getView(final int position, final Map<String, ?> coupons, View convertView, ViewGroup parent) {
                LinearLayout couponsItem = (LinearLayout) getLayoutInflater().inflate(R.layout.my_coupons_item, null);
                final Integer couponsStatus = (Integer) coupons.get("couponStatus");
                imageDownloader.download((String) coupons.get("logoUrl"), (ImageView) couponsItem.findViewById(R.id.logo));
                TextView nameTextView = (TextView) couponsItem.findViewById(R.id.name);
                nameTextView.setText((String) coupons.get("name"));
                TextView infoTextView = (TextView) couponsItem.findViewById(R.id.info);
                infoTextView.setText((String) coupons.get("description"));
                TextView timeTextView = (TextView) couponsItem.findViewById(R.id.time);
                TextView endTimeTextView = (TextView) couponsItem.findViewById(R.id.end_time);
                TextView contentTextView = (TextView) couponsItem.findViewById(R.id.content);
                // Unused coupons alone get the transfer link, plus begin date, end date and usage
                // description.
                if(couponsStatus == StatusCode.COUPONS_NOT_USE){
                    TextView shareTextView = (TextView) couponsItem.findViewById(R.id.share);
                    shareTextView.setText("我要转让>");
                    shareTextView.setVisibility(View.VISIBLE);
                    shareTextView.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            transferCoupon(coupons);
                        }
                    });
                    timeTextView.setText("开始时间:" + coupons.get("beginDate"));
                    endTimeTextView.setText("过期时间:" + coupons.get("endDate"));
                    endTimeTextView.setVisibility(View.VISIBLE);
                    contentTextView.setText("使用说明：" + coupons.get("useDesc"));
                }else{
                    // Used coupons hide the description and show the order number followed by a
                    // red link line. Tapping it opens that order's details.
                    if(couponsStatus == StatusCode.COUPONS_USED){
                        contentTextView.setVisibility(View.GONE);
                        timeTextView.setText("使用时间:" + coupons.get("useDate"));
                        
                        SpannableString sp = new SpannableString("订单号:" + coupons.get("orderNo") + "\n点此查看详情\n");
                        // The span covers the string's last 7 characters, which are the link line
                        // plus its trailing newline. Its start is therefore total length minus 7.
                        // With a two-character order number the string is 14 characters long, and
                        // the span runs from 7 to 14.
                        sp.setSpan(new ForegroundColorSpan(Color.RED), sp.length() - "点此查看详情\n".length(), sp.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        endTimeTextView.setText(sp);
                        endTimeTextView.setVisibility(View.VISIBLE);
                        
                        // The listener is set on the whole end-time view, so tapping the order
                        // number line also opens the details.
                        endTimeTextView.setOnClickListener(new OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MyCouponsActivity.this, MyOrderDetailActivity.class);
                                intent.putExtra("orderNo", (String) coupons.get("orderNo"));
                                MyCouponsActivity.this.startActivity(intent);
                            }
                        });
                    }else if(couponsStatus == StatusCode.COUPONS_TRANSFER){
                        contentTextView.setVisibility(View.GONE);
                        timeTextView.setText("转让时间:" + coupons.get("useDate"));
                        endTimeTextView.setText("转让给：" + coupons.get("receiverName")+"\n");
                        endTimeTextView.setVisibility(View.VISIBLE);
                    }else if(couponsStatus == StatusCode.COUPONS_EXPIRED){
                        timeTextView.setText("过期时间:" + coupons.get("endDate"));
                        contentTextView.setText("使用说明：" + coupons.get("useDesc"));
                    }
                }
                return couponsItem;
            }

            @Override
            protected void onPageChanged(List<Map<String, ?>> pageItems) {
            }

        };
        // Attaching here starts the adapter's paging into this list view.
        couponsListView.setAdapter(adapter);
        return adapter;
    }
    
    /**
     * Hands the whole coupon map to the transfer screen. The cast succeeds only if the map's
     * runtime class implements Serializable.
     */
    private void transferCoupon(Map<String, ?> coupons){
        Intent intent = new Intent(MyCouponsActivity.this, TransferCouponsActivity.class);
        intent.putExtra("coupons", (Serializable)coupons);
        // Request code 0 is sent, but onActivityResult switches on the result code alone.
        MyCouponsActivity.this.startActivityForResult(intent, 0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK acts. Any other result code leaves the list as it is.
        switch (resultCode) {
        case Activity.RESULT_OK:
            // The transfer screen must return the transferred coupon's number under "couponNo".
            // Rows are matched by the same key in each row map.
            String couponNo = data.getStringExtra("couponNo");
            if(couponNo != null && couponNo.length() != 0){
                List<Map<String, ?>> myCouponsList = myCouponsListAdapter.getItemDataList();
                // Drop the transferred coupon from the list shown
                for(Map<String, ?> coupons : myCouponsList){
                    if(couponNo.equals(coupons.get("couponNo"))){
                        // The loop breaks right after removing the first match. It therefore stops
                        // iterating the list it has just changed, and later duplicates stay.
                        myCouponsList.remove(coupons);
                        myCouponsListAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        // Reached from RESULT_OK as well, since that case has no break of its own. It does
        // nothing.
        default:
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Adds nothing beyond the superclass teardown.
        super.onDestroy();
    }

}
