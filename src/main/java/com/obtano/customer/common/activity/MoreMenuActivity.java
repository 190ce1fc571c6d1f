/*
 * Builds the main "more" menu, a list of title and icon resource pairs whose contents depend on
 * whether the user is logged on. Taps go to other screens, a balance lookup, logout or the login
 * screen. showContent fills menuList and binds the inner MenuAdapter to it on every onResume, so
 * the menu switches variant as soon as login state changes after returning from another screen.
 * The adapter reads menuList directly and onClick maps list positions back to actions, so the
 * order of entries in showContent and the case numbers in onClick must be kept in step.
 */
package com.obtano.customer.common.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.common.util.CommonUtil;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.ui.activity.AccountActivity;
import com.obtano.customer.ui.activity.FaqActivity;
import com.obtano.customer.ui.activity.MyCouponListActivity;
import com.obtano.customer.ui.activity.MyInviteActivity;
import com.obtano.customer.ui.activity.MyMemberCardActivity;
import com.obtano.customer.ui.activity.MyOrderListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoreMenuActivity extends NavigationActivity {
    private static final String TAG = MoreMenuActivity.class.getSimpleName();


    private ListView menuListView;
    private MenuAdapter menuListViewAdapter;
    /**
     * Each pair holds a string resource id for the title (first) and a drawable id for the icon
     * (second); the list is replaced on every showContent call.
     */
    private List<Pair<Integer, Integer>> menuList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_more_menu);
    }

    @Override
    protected void onResume() {
        // Rebuilt here rather than in onCreate so that logging in or out on another screen shows
        // up when this screen comes back to the front.
        showContent();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    private void showContent() {
        // The left slot gets the logo image and the right slot the nav_right icon;
        // NavigationActivity decides per view whether to show an image or wire a clickable button.
        super.initNavTopBar(R.id.header_title, R.id.header_icon, R.drawable.logo
                , R.id.header_right, R.drawable.nav_right);

        menuList = new ArrayList<Pair<Integer, Integer>>();

        CustomerApplication customerApplication = getApp();

        // Both variants hold eight entries, so positions 0 to 7 exist in either case. The
        // logged-on list ends with logout (FAQ at 6). The logged-off list starts with
        // login/register, which shifts every other entry down by one and leaves FAQ at 7.
        if (customerApplication.isLogon()) {
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_my_order, R.drawable.rent_log));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_my_coupon, R.drawable.coupon));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_my_card, R.drawable.vip));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_self_balance, R.drawable.money));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_invite_firend, R.drawable.campaign));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_my_account, R.drawable.account));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_faq, R.drawable.faq));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_logout, R.drawable.relogin));

        } else {
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_login_register, R.drawable.relogin));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_my_order, R.drawable.rent_log));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_my_coupon, R.drawable.coupon));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_my_card, R.drawable.vip));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_self_balance, R.drawable.money));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_invite_firend, R.drawable.campaign));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_my_account, R.drawable.account));
            menuList.add(new Pair<Integer, Integer>(R.string.main_more_faq, R.drawable.faq));
        }

        menuListView = (ListView) findViewById(R.id.menu_list);
        menuListViewAdapter = new MenuAdapter(MoreMenuActivity.this);
        menuListView.setAdapter(menuListViewAdapter);
        menuListView.setDividerHeight(0);

        // Taps are passed on by position only; onClick checks login state again to choose which
        // position table applies.
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClick(position);
            }
        });
    }

    /**
     * Views each entry of the outer menuList and holds no data of its own, so getCount and getItem
     * reflect the list built by the latest showContent.
     */
    public class MenuAdapter extends BaseAdapter {

        public MenuAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return menuList.size();
        }

        @Override
        public Object getItem(int position) {
            return menuList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused; the icon is
            // decoded through NavigationActivity.displayImage.
            LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.main_menu_item, null);
            ImageView imageView = (ImageView) itemLayout.findViewById(R.id.menu_icon);
            Pair<Integer, Integer> menu = menuList.get(position);
            displayImage(imageView, menu.second);
            TextView titleView = (TextView) itemLayout.findViewById(R.id.menu_title);
            titleView.setText(menu.first);
            return itemLayout;
        }

    }

    /**
     * Dispatches a menu tap by position, reading login state at tap time. When logged on: 0
     * orders, 1 coupons, 2 member card, 3 balance lookup, 4 invite (with extra fromBefore=true), 5
     * account, 6 FAQ, 7 logout. When logged off, only 0 (login) and 7 (FAQ) act, and positions 1
     * to 6 show the login-first alert; for example, tapping the coupon entry at 2 prompts the user
     * to log in.
     */
    public void onClick(int position) {
        CustomerApplication customerApplication = getApp();
        if (customerApplication.isLogon()) {
            switch (position) {
                case 0:
                    Intent intent = new Intent(this, MyOrderListActivity.class);
                    startActivity(intent);
                    break;
                case 1:
                    Intent toCouponActivity = new Intent(this, MyCouponListActivity.class);
                    startActivity(toCouponActivity);
                    break;
                case 2:
                    Intent toMemberCardActivity = new Intent(this, MyMemberCardActivity.class);
                    startActivity(toMemberCardActivity);
                    break;
                case 3:
                    displaySelfBalance();
                    break;
                case 4:
                    Intent toInviteActivity = new Intent(this, MyInviteActivity.class).putExtra("fromBefore", true);
                    startActivity(toInviteActivity);
                    break;
                case 5:
                    Intent toAccountActivity = new Intent(this, AccountActivity.class);
                    startActivity(toAccountActivity);
                    break;
                case 6:
                    Intent toFaqActivity = new Intent(this, FaqActivity.class);
                    startActivity(toFaqActivity);
                    break;
                case 7:
                    logout();
                    break;
            }
        } else {
            switch(position){
                case 0:
                    relogin();
                    break;
                case 7:
                    Intent toFaqActivity = new Intent(this, FaqActivity.class);
                    startActivity(toFaqActivity);
                    break;
                default:
                    showAlertDialog(R.string.main_login_first);
            }
        }
    }

    /**
     * Fetches the balance in the client's background step and reports it in a dialog. The progress
     * dialog can be cancelled by the user, but the code here dismisses it only when the client
     * posts its result.
     */
    private void displaySelfBalance() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                getString(R.string.waitting), true, true);
        EndpointClient endpointClient = new EndpointClient(this) {
            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                return getBalance();
            }

            @Override
            protected void onEndpointClientPostExecute(Map<String, Object> output) {
                progressDialog.dismiss();
                if (output != null) {
                    if (!StatusCode.SUCCESS.equals(output.get("statusCode"))) {
                        shortToast((String) output.get("statusMessage"));
                    } else {
                        showAlertDialog((String) output.get("statusMessage"));
                    }
                }
            }
        };
        endpointClient.execute();
    }

    private void logout() {
        CommonUtil.logout(this, true, false);
    }

    private void relogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // LAUNCH_LOGIN_REQ comes from NavigationActivity; when the login screen returns, onResume
        // rebuilds the menu in its logged-on form.
        startActivityForResult(intent, LAUNCH_LOGIN_REQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to NavigationActivity, which also finishes this screen when the returned
        // data asks to go home.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
