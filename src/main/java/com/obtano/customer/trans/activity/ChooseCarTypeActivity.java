/*
 * Shows the car grades offered for a trip and lets the user pick one before moving on to order
 * details. Trip data and a first grade list arrive in the launching Intent. init copies them into
 * fields, and the list adapter reads carTypeList directly. selectedCarType both highlights a row
 * and decides whether the right bar button is shown. Moving the pickup hour, or returning from
 * order info with fromNext, reloads grades from the server through listCarGrade, which replaces
 * carTypeList and rebuilds the adapter. Confirming a row forwards straight to OrderInfoActivity,
 * or goes through login and a server price recalculation first when the user is not logged on.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.map.SerializablePoiItem;
import ac.mm.android.util.download.image.ImageDownloader;
import ac.mm.android.view.ScrollPagingListView;
import ac.mm.android.view.ScrollPagingListView.Adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.activity.LoginActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseCarTypeActivity extends NavigationActivity {

    /**
     * Index into carTypeList of the highlighted row, or SELECT_NO_GRADE. Code that replaces
     * carTypeList resets it first, so it never points into a list it was not chosen from.
     */
    private int selectedCarType = SELECT_NO_GRADE;

    ScrollPagingListView carTypeListView;
    /**
     * Reassigned by listCarGrade on each successful reload, so click handlers always go through
     * this field rather than holding an adapter reference.
     */
    private Adapter<Map<String, Object>> carTypeListViewAdapter;

    private ImageDownloader imageDownloader;

    SerializablePoiItem myPoiItem;
    SerializablePoiItem startPoiItem;
    SerializablePoiItem endPoiItem;
    int mileage;
    int dischargeMinute;
    /**
     * Marks "no row selected". It is negative, so it can never equal a list position in getView.
     */
    private static final int SELECT_NO_GRADE = -1;
    /**
     * When productType equals this value, the bottom bar with the earlier and later hour buttons
     * is hidden.
     */
    private static final int AIRPORT_START = 1;
    int productType;
    String flightNo;
    String preferCode;

    Button nextHourBarButton;
    Button lastHourBarButton;

    /**
     * Image bytes keyed by the "image" link. getView decodes bytes from here when present and
     * falls back to imageDownloader otherwise.
     */
    Map<String, Object> carTypeImageCache;

    ProgressDialog progressDialog;

    String passengerName;
    String passengerMobile;
    List<Map<String, Object>> carTypeList;

    boolean loginHappened;

    /**
     * Epoch milliseconds. It defaults to -1 when the launching Intent has none, and the hour
     * buttons shift it in steps of one hour.
     */
    long pickupTime;

    String carTypeName;
    /**
     * carGradeId, price and productId are set in rightButtonClicked from the selected row.
     * calcPrice and forward2OrderInfo read them, so that method must run before either of them.
     */
    long carGradeId;
    long productId;
    int price;
    int originalPrice;
    String noCouponAlert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before the adapter is built and before initBottomBar, because the adapter
        // reads carTypeList and the bottom bar reads productType.
        setContentView(R.layout.choose_car_type);

        //init poi items used
        init();

        carTypeListView = (ScrollPagingListView) findViewById(R.id.car_grade_list);
        carTypeListViewAdapter = createCarTypeListViewAdapter(carTypeListView);
        carTypeListView.setAdapter(carTypeListViewAdapter);

        initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.bar_button, R.id.header_right, R.drawable.bar_button);
        initBottomBar();
        // The right button stays hidden until a usable row is tapped. rightButtonClicked still
        // checks the selection again.
        rightButton.setVisibility(View.GONE);
    }

    private void initBottomBar() {

        LinearLayout footBar = (LinearLayout) findViewById(R.id.foot_bar);
        // Airport-start trips get no hour-shifting bar. Every other productType, including the -1
        // default, shows it.
        if (productType == AIRPORT_START)
            footBar.setVisibility(View.GONE);
        else
            footBar.setVisibility(View.VISIBLE);

        Button earlierButton = (Button) findViewById(R.id.foot_left);
        earlierButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is cleared before reloading because listCarGrade swaps in a new
                // list, and an old index could name a different or missing grade.
                selectedCarType = SELECT_NO_GRADE;
                rightButton.setVisibility(View.GONE);
                carTypeListViewAdapter.notifyDataSetChanged();

                // Moves pickup one hour earlier, for example from 10:00 to 09:00 (minus 3,600,000
                // ms), then asks the server for grades at the new time.
                pickupTime = pickupTime - DateUtils.HOUR_IN_MILLIS;
                listCarGrade();
            }
        });
        Button laterButton = (Button) findViewById(R.id.foot_right);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCarType = SELECT_NO_GRADE;
                rightButton.setVisibility(View.GONE);
                carTypeListViewAdapter.notifyDataSetChanged();

                // Same as the earlier button but one hour later.
                pickupTime = pickupTime + DateUtils.HOUR_IN_MILLIS;
                listCarGrade();
            }
        });

    }

    @Override
    protected void leftButtonClicked() {
        finish();
    }

    @Override
    protected void rightButtonClicked() {
        // Guards against both no selection and a row that is marked unavailable. checkAvailable is
        // evaluated only when an index exists, so -1 never reaches carTypeList.get.
        if (selectedCarType == SELECT_NO_GRADE || !checkAvailable(selectedCarType)) {
            Toast.makeText(this, "请先选择可用车型，谢谢！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Map<String, Object> carType = carTypeList.get(selectedCarType);
            // "id" may arrive as any type, so it goes through toString and parses as a long.
            // "price" must be an Integer or the cast throws.
            carGradeId = Long.valueOf(carType.get("id").toString());
            price = (Integer) carType.get("price");
            Integer productIdObj = (Integer) carType.get("productId");
            // A row without "productId" is sent on as product 0.
            if (productIdObj == null) {
                productId = 0l;
            } else {
                productId = productIdObj.longValue();

            }

            if (getApp().isLogon()) {
                //跳转至订单信息页面
                forward2OrderInfo();
            } else {
                //登录再跳转至预定页面
                startActivityForResult(new Intent(this, LoginActivity.class), LAUNCH_LOGIN_REQ);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LAUNCH_LOGIN_REQ is the login request started below. After login, passenger details come from the
        // login result and the price is recalculated on the server before moving on.
        if (requestCode == LAUNCH_LOGIN_REQ && resultCode == RESULT_OK) {
            passengerName = data.getStringExtra("realName");
            passengerMobile = data.getStringExtra("userName");
            calcPrice();
        } else if (requestCode == ORDER_INFO_REQ && resultCode == RESULT_OK) {
            // Only a result flagged fromNext triggers a reload. Other OK results from order info
            // leave the list and selection as they were.
            boolean fromNext = data.getBooleanExtra("fromNext", false);
            if (fromNext) {
                // The flag is removed so the same Intent is not read as fromNext again.
                data.removeExtra("fromNext");
                selectedCarType = SELECT_NO_GRADE;
                rightButton.setVisibility(View.GONE);
                carTypeListViewAdapter.notifyDataSetChanged();
                listCarGrade();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void calcPrice() {
        // A local dialog, separate from the progressDialog field used by listCarGrade, so both
        // requests can each dismiss their own.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
        EndpointClient endpointClient = new EndpointClient(this) {
            @Override
            protected Map<String, Object> doInBackground(Void... arg0) {
                // Sends the selected grade, product and current price. The server returns the
                // price that forward2OrderInfo then passes on.
                Map<String, String> params = new HashMap<String, String>();
                params.put("pickupTime", String.valueOf(pickupTime));
                params.put("mileage", String.valueOf(mileage));
                params.put("price", String.valueOf(price));
                params.put("carGradeId", String.valueOf(carGradeId));
                params.put("productId", String.valueOf(productId));
                params.put("flightNo", flightNo);
                return calcPrice(params);
            }

            @Override
            protected void onEndpointClientPostExecute(Map<String, Object> result) {
                progressDialog.dismiss();
                // A null result only dismisses the dialog, with no message. The user stays on this
                // screen with the row still selected.
                if (result != null) {
                    // Any statusCode other than "0000" shows the server's statusMessage and stops
                    // there.
                    if (!"0000".equals(result.get("statusCode"))) {
                        shortToast((String) result.get("statusMessage"));
                    } else {
                        // The recalculated price overwrites the one read from the row before
                        // forwarding.
                        price = (Integer) result.get("price");
                        forward2OrderInfo();
                    }
                }
            }
        };
        endpointClient.execute();
    }

    private void init() {
        Intent intent = getIntent();
        // All trip data comes from the launching Intent. Missing ints default to 0, productType to
        // -1 and pickupTime to -1.
        startPoiItem = (SerializablePoiItem) intent.getSerializableExtra("startPoiItem");
        endPoiItem = (SerializablePoiItem) intent.getSerializableExtra("endPoiItem");
        pickupTime = intent.getLongExtra("pickupTime", -1);
        myPoiItem = (SerializablePoiItem) intent.getSerializableExtra("myPoiItem");
        mileage = intent.getIntExtra("mileage", 0);
        dischargeMinute = intent.getIntExtra("dischargeMinute", 0);
        productType = intent.getIntExtra("productType", -1);
        flightNo = intent.getStringExtra("flightNo");
        preferCode = intent.getStringExtra("preferCode");

        passengerName = intent.getStringExtra("passengerName");
        passengerMobile = intent.getStringExtra("passengerMobile");


        // The first page of grades comes from the caller. The server is contacted only when the
        // hour changes or order info asks for a reload.
        carTypeList = (List<Map<String, Object>>) intent.getSerializableExtra("carTypeList");
        carTypeImageCache = new HashMap<String, Object>();

        ExpandApplication app = (ExpandApplication) getApplication();
        imageDownloader = app.getImageDownloader();

    }

    /**
     * Builds a fresh adapter and also registers the list's blank-page footer and item-click
     * listener. listCarGrade calls it again on every reload, replacing the earlier ones.
     */
    private Adapter<Map<String, Object>> createCarTypeListViewAdapter(final ScrollPagingListView carTypeListView) {
        TextView blankPageAlertView = new TextView(this);
        blankPageAlertView.setText("您还没有可用的车型");
        blankPageAlertView.setTextSize(16);
        blankPageAlertView.setGravity(Gravity.CENTER);
        blankPageAlertView.setTextColor(Color.BLACK);
        carTypeListView.setBlankPageAlertFooterView(blankPageAlertView);
        carTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //if available
                if (checkAvailable(position)) {
                    selectedCarType = position;
                } else {
                    selectedCarType = SELECT_NO_GRADE;
                    showAlertDialog(R.string.choose_car_type_no_car);
                }
                if (selectedCarType == SELECT_NO_GRADE) {
                    rightButton.setVisibility(View.GONE);
                } else {
                    rightButton.setVisibility(View.VISIBLE);
                }
                // Redraws every row so the highlight follows selectedCarType.
                carTypeListViewAdapter.notifyDataSetChanged();
            }

        });
        Adapter<Map<String, Object>> adapter = new Adapter<Map<String, Object>>() {
            @Override
            protected List<Map<String, Object>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {
                List<Map<String, Object>> carTypeList = null;
                // All grades are delivered as page 1. Any later page request marks the list as
                // finished and returns null.
                if (pageNo == 1) {
                    carTypeList = ChooseCarTypeActivity.this.carTypeList;
                } else {
                    carTypeListView.notifyIsLastPage();
                }
                return carTypeList;
            }

            @Override
            protected View getView(int position, Map<String, Object> carGrade, View convertView, ViewGroup parent) {

                // Each row is freshly inflated, so unselected rows keep the layout's default
                // colors and only the selected row needs restyling below.
                RelativeLayout itemLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.car_grade_item, null);

                ImageView imageView = (ImageView) itemLayout.findViewById(R.id.car_grade_image);

                // Reads the activity's carTypeList by position rather than using the carGrade
                // argument.
                Map<String, Object> carType = carTypeList.get(position);
                String imageLink = (String) carType.get("image");

                byte[] carTypeImageData = (byte[]) carTypeImageCache.get(imageLink);
                // With no cached bytes, the downloader is given the ImageView to fill. Otherwise
                // the cached bytes are decoded right here.
                if (carTypeImageData == null) {
                    downloadImage(imageLink, imageView);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(carTypeImageData, 0, carTypeImageData.length);
                    imageView.setImageBitmap(bitmap);
                }

                TextView typeNameView = (TextView) itemLayout.findViewById(R.id.car_grade_name);
                typeNameView.setText(carType.get("grade") + "车");

                TextView priceView = (TextView) itemLayout.findViewById(R.id.car_grade_price);
                priceView.setText(carType.get("price") + "元");

                String description = (String) carType.get("description");
                TextView messageView = (TextView) itemLayout.findViewById(R.id.car_grade_message);
                if (description != null) {
                    messageView.setText(description);
                }

                TextView preferInfoView = (TextView) itemLayout.findViewById(R.id.prefer_info);
                preferInfoView.setText((String) carType.get("couponInfo"));

                TextView pickupTimeView = (TextView) itemLayout.findViewById(R.id.pickup_time);
                Long carTypePickupTime = (Long) carType.get("pickupTime");
                // Unboxing means a row without "available" throws here. Available rows show their
                // own pickupTime rather than the activity's.
                boolean available = (Boolean) carType.get("available");
                if (available) {
                    pickupTimeView.setText(buildPickupTimeStr(carTypePickupTime));
                } else {
                    pickupTimeView.setText("该车型已订完");
                }
                // The selected row gets a skyblue background, and its five text views turn white
                // to stay readable.
                if (position == selectedCarType) {
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.skyblue));
                    typeNameView.setTextColor(Color.WHITE);
                    priceView.setTextColor(Color.WHITE);
                    messageView.setTextColor(Color.WHITE);
                    preferInfoView.setTextColor(Color.WHITE);
                    pickupTimeView.setTextColor(Color.WHITE);
                }
                return itemLayout;
            }

            @Override
            protected void onPageChanged(List<Map<String, Object>> pageItems) {
            }

        };


        return adapter;
    }


    /**
     * Only hands the link and target view to the shared downloader from the application.
     */
    protected void downloadImage(String imageLink, ImageView imageView) {
        imageDownloader.download(imageLink, imageView);
    }

    /**
     * Prefixes the label resource to the time formatted as yyyy-MM-dd HH:mm. For example, 14:05 on
     * March 1 reads as "2024-03-01 14:05" after the label.
     */
    protected String buildPickupTimeStr(Long carTypePickupTime) {
        return getString(R.string.main_pickup_time_colon) + DateUtil.getDateStr(carTypePickupTime, "yyyy-MM-dd HH:mm");
    }

    protected void listCarGrade() {
        // Stored in the field so the anonymous client can dismiss it. Starting a second request
        // overwrites the field.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
        EndpointClient endpointClient = new EndpointClient(this) {
            @Override
            protected Map<String, Object> doInBackground(Void... arg0) {
                Map<String, String> params = new HashMap<String, String>();
                // Coordinates are held as integer micro-degrees and sent as decimal degrees. For
                // example, 39915000 / 1E6 gives 39.915.
                params.put("pickupLongX", String.valueOf(startPoiItem.getLongitudeE6() / 1E6));
                params.put("pickupLatY", String.valueOf(startPoiItem.getLatitudeE6() / 1E6));
                params.put("dischargeLongX", String.valueOf(endPoiItem.getLongitudeE6() / 1E6));
                params.put("dischargeLatY", String.valueOf(endPoiItem.getLatitudeE6() / 1E6));
                params.put("pickupTime", String.valueOf(pickupTime));
                params.put("mileage", String.valueOf(mileage));
                params.put("dischargeMinute", String.valueOf(dischargeMinute));
                params.put("productType", String.valueOf(productType));
                params.put("preferCode", preferCode);
                params.put("pickupAddress", startPoiItem.getTitle());
                params.put("flightNo", flightNo);
                params.put("flightCount", "0");
                return listCarGrade(params);
            }

            @Override
            protected void onEndpointClientPostExecute(Map<String, Object> result) {
                progressDialog.dismiss();
                // A null result means no usable response. The old list stays in place and only a
                // toast is shown.
                if (result == null) {
                    shortToast(R.string.request_fail);
                } else {
                    String statusCode = (String) result.get("statusCode");
                    String statusMessage = (String) result.get("statusMessage");
                    // A failure status opens a dialog that cannot be cancelled, and its confirm
                    // button leaves the screen via onBackPressed.
                    if (!"0000".equals(statusCode)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext()).setIcon(R.drawable.alert).setTitle(R.string.main_alert_title)
                                .setMessage(statusMessage).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        onBackPressed();
                                    }
                                }).setCancelable(false);
                        alertDialog.show();
                    } else {
                        // A successful reload also replaces the passenger name and mobile with the
                        // server's values. These are what forward2OrderInfo sends on.
                        passengerName = (String) result.get("passengerName");
                        passengerMobile = (String) result.get("passengerMobile");
                        carTypeList = (List<Map<String, Object>>) result.get("carGrades");
                        // A missing or empty list also shows a toast; the rows are redrawn either way.
                        if (carTypeList == null || carTypeList.size() == 0)
                            longToast(R.string.main_no_car);
                        // Rebuilding the adapter makes the list ask again for page 1, which now
                        // returns the new carTypeList.
                        carTypeListView.setAdapter(carTypeListViewAdapter = createCarTypeListViewAdapter(carTypeListView));
                    }
                }
            }
        };
        endpointClient.execute();
    }

    private void forward2OrderInfo() {

        Intent intent = new Intent(this, OrderInfoActivity.class);

        // Copies every extra from the launch Intent first, so the putExtra calls after it
        // overwrite keys such as pickupTime and the passenger fields with their current values.
        intent.putExtras(getIntent().getExtras());

        //车型
        Map<String, Object> carType = carTypeList.get(selectedCarType);
        carTypeName = (String) carType.get("grade");
        originalPrice = (Integer) carType.get("originalPrice");
        //无券提示
        noCouponAlert = (String) carType.get("noCouponAlert");

        intent.putExtra("carTypeName", carTypeName);
        intent.putExtra("carGradeId", carGradeId);
        intent.putExtra("price", price);
        intent.putExtra("originalPrice", originalPrice);
        intent.putExtra("productId", productId);
        intent.putExtra("noCouponAlert", noCouponAlert);

        intent.putExtra("pickupTime", pickupTime);
        intent.putExtra("passengerName", passengerName);
        intent.putExtra("passengerMobile", passengerMobile);

        // Returns under ORDER_INFO_REQ.
        startActivityForResult(intent, ORDER_INFO_REQ);
    }

    /**
     * position indexes carTypeList. An index out of range or a missing "available" throws.
     */
    private boolean checkAvailable(int position) {
        Map<String, Object> availableType = carTypeList.get(position);
        return (Boolean) availableType.get("available");
    }

}
