/*
 * Lets the customer pick how to pay for one order, optionally apply a coupon and an invoice, and
 * then submit the choice to the server. The order map either arrives in the launching intent or is
 * fetched by order number, and setupOrderDetail then wires the pay-type radios, the coupon
 * checkbox and the confirm button. Each server call runs through an anonymous EndpointClient whose
 * background step builds a parameter map and whose post-execute step updates the screen. The
 * chosen coupon travels between methods as the coupon checkbox's tag, and the shown rent cost is
 * rewritten whenever the pay type or the coupon changes. A successful submission either opens the
 * Payment plugin activity, whose result comes back in onActivityResult, or confirms and moves to
 * DistributorActivity.
 */
package com.obtano.customer.payment.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinapnr.payment2.Payment;
import com.chinapnr.payment2.PluginSetting;
import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChosePaymentTypeActivity extends MBaseActivity
{
    /**
     * Only viewOrderDetail stores its dialog here, so onDestroy can dismiss it; the other requests
     * keep their progress dialogs in locals.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds either the map passed in the intent or the whole success response from the
     * order-detail request.
     */
    private Map<String, Object> order;

    private TextView rentCostTextView;
    /**
     * Its tag is null when no coupon is picked, or else the picked coupon RadioButton, whose own
     * tag is that coupon's map.
     */
    private CheckBox useCouponsCheckBox;
    /**
     * Parsed from the order's cardPrice; it is shown when pay type 1 is selected and no coupon is
     * applied.
     */
    private Integer cardPrice;
    private RadioGroup payTypeRadioGroup;
    /**
     * Shows a single read-only entry for the picked coupon, beneath the coupon checkbox.
     */
    private RadioGroup couponsRadioGroup;
    private CheckBox invoiceCheckBox;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chose_payment_type);

        // The extra must be a Serializable map for this cast to hold. A null result means the
        // caller passed only an order number, so the details are fetched first.
        order = (Map<String, Object>) getIntent().getSerializableExtra("order");
        if (order == null)
        {
            viewOrderDetail(getIntent().getStringExtra("orderNo"));
        }
        else
        {
            setupOrderDetail(order);
        }
    }

    private void viewOrderDetail(final String orderNo)
    {
        // The dialog is cancelable. Cancelling it does not stop the request; it only offers to
        // start another one.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                new AlertDialog.Builder(ChosePaymentTypeActivity.this).setIcon(R.drawable.alert).setTitle(R.string.loading).setMessage(R.string.confirm_retry)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Starts a fresh request, with a new progress dialog, while any earlier
                        // request may still complete.
                        viewOrderDetail(orderNo);
                    }
                }).setNegativeButton(R.string.cancel, null)
                        .setCancelable(false).show();
            }
        });

        new EndpointClient(ChosePaymentTypeActivity.this)
        {
            protected Map<String, Object> doInBackground(Void... arg0)
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("orderNo", orderNo);

                // This resolves to the endpoint client's own viewOrderDetail taking a parameter
                // map, not to this activity's String overload.
                return viewOrderDetail(params);
            }

            @Override
            protected void onEndpointClientPostExecute(Map<String, Object> result)
            {
                if (result != null && StatusCode.SUCCESS.equals(result.get("statusCode")))
                {
                    // The full response becomes the order, so it must carry the same keys as an
                    // intent-supplied order: cardPrice, orderNo, price and the optional messages.
                    ChosePaymentTypeActivity.this.order = result;
                    setupOrderDetail(result);
                    // The dialog is dismissed only after setup, so the screen stays blocked until
                    // its listeners are wired.
                    ChosePaymentTypeActivity.this.progressDialog.dismiss();
                }
                else
                {
                    // Both confirming and cancelling this alert dismiss the old progress dialog
                    // and request the details again.
                    new AlertDialog.Builder(ChosePaymentTypeActivity.this).setIcon(R.drawable.alert).setTitle(R.string.server_busy).setMessage(R.string.confirm_retry)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            ChosePaymentTypeActivity.this.progressDialog.dismiss();
                            ChosePaymentTypeActivity.this.viewOrderDetail(orderNo);
                        }
                    }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            ChosePaymentTypeActivity.this.progressDialog.dismiss();
                            ChosePaymentTypeActivity.this.viewOrderDetail(orderNo);
                        }
                    }).show();
                }
            }
        }.execute();
    }

    /**
     * The order must contain cardPrice and price values whose toString parses or displays as a
     * number, and a String orderNo. A missing cardPrice fails here with a NullPointerException,
     * and a non-numeric one with a NumberFormatException.
     */
    private void setupOrderDetail(final Map<String, Object> order)
    {
        cardPrice = Integer.valueOf(order.get("cardPrice").toString());
        
        String cardSalesMessage = (String)(order.get("cardSalesMessage"));
        // Blank or missing messages leave their views in their layout visibility.
        if (cardSalesMessage != null && cardSalesMessage.trim().length() > 0)
        {
            TextView cardSalesMessageTextView = (TextView)findViewById(R.id.content);
            cardSalesMessageTextView.setText(cardSalesMessage);
            cardSalesMessageTextView.setVisibility(View.VISIBLE);
        }
        
        String favoreMessage = (String)(order.get("favoreMessage"));
        if (favoreMessage != null && favoreMessage.trim().length() > 0)
        {
            TextView favoreMessageTextView = (TextView)findViewById(R.id.description);
            favoreMessageTextView.setText(favoreMessage);
            favoreMessageTextView.setVisibility(View.VISIBLE);
        }

        ((TextView)findViewById(R.id.order_id)).setText(getString(R.string.order_id) + "：" + order.get("orderNo"));
        rentCostTextView = (TextView) findViewById(R.id.rent_cost);
        // Card price is the starting amount, before any pay-type or coupon change.
        setRentCostTextView(cardPrice.toString());
        payTypeRadioGroup = (RadioGroup) findViewById(R.id.pay_type);
        useCouponsCheckBox = (CheckBox) findViewById(R.id.use_coupons);
        invoiceCheckBox = (CheckBox)findViewById(R.id.invoice);
        final Button confirmButton = (Button) findViewById(R.id.pay);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A pay-type radio must be checked; with none checked, findViewById returns null
                // and the getText call throws.
                String payType = ((RadioButton) payTypeRadioGroup.findViewById(payTypeRadioGroup.getCheckedRadioButtonId())).getText().toString();
                String rentCost = ChosePaymentTypeActivity.this.rentCostTextView.getText().toString();
                String message = getString(R.string.pay_type) + "：" + payType;
                // The coupon name is reached through two tags: the checkbox's tag is the picked
                // RadioButton, and that button's tag is the coupon map.
                if (useCouponsCheckBox.getTag() != null)
                {
                    String couponsName = (String) ((Map<String, Object>) ((View) useCouponsCheckBox.getTag()).getTag()).get("name");
                    message += "\n" + getString(R.string.use_coupons) + "：《" + couponsName + "》";
                }
                else
                {
                    message += "\n（ 没有使用优惠券）";
                }
                message += "\n\n" + rentCost;
                new AlertDialog.Builder(ChosePaymentTypeActivity.this).setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Uses the order passed to setupOrderDetail and the pay type as it stands
                        // when confirming, not when the summary dialog was built.
                        selectPayType(order, getPayType());
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        final Button unsubscribeButton = (Button) findViewById(R.id.unsubscribe);
        // Stores the order map in the unsubscribe button's tag; this method sets no click listener
        // on that button.
        unsubscribeButton.setTag(order);

        final RadioButton creditCardButton = (RadioButton) findViewById(R.id.credit_card);
        final RadioButton cashButton = (RadioButton) findViewById(R.id.cash);
        useCouponsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            // Checking asks the server for coupons usable with the current pay type. Unchecking,
            // whether by the user or from code elsewhere in this class, undoes any pick and
            // restores the base price.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    getEnableCoupons(order, getPayType());
                }
                else
                {
                    couponsRadioGroup.setVisibility(View.INVISIBLE);
                    useCouponsCheckBox.setTag(null);
                    // Resets the label, which may carry the no-coupons suffix set in
                    // getEnableCoupons.
                    useCouponsCheckBox.setText(getString(R.string.use_coupons));

                    int payType = getPayType();
                    // Pay type 0 shows the order's price and pay type 1 shows cardPrice. For
                    // example, with price 50 and cardPrice 45, unchecking under pay type 1 shows
                    // 45.
                    if (payType == 0)
                    {
                        setRentCostTextView(order.get("price").toString());
                    }
                    else if (1 == payType)
                    {
                        setRentCostTextView(cardPrice.toString());
                    }
                }
            }
        });

        payTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Each branch shows a notice, switches the base price and relabels the confirm
                // button to match.
                if (creditCardButton.getId() == checkedId)
                {
                    new AlertDialog.Builder(ChosePaymentTypeActivity.this).setIcon(R.drawable.alert).setTitle(R.string.credit_card_pay)
                            .setMessage("请注意：您需要立即在线支付，如超时未付款，订单会被系统自动取消。")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    setRentCostTextView(cardPrice.toString());
                    confirmButton.setText(R.string.pay);
                }
                else if (cashButton.getId() == checkedId)
                {
                    new AlertDialog.Builder(ChosePaymentTypeActivity.this).setIcon(R.drawable.ic_menu_more).setTitle(R.string.cash_pay)
                            .setMessage("您需要在乘车时支付现金。")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    setRentCostTextView(order.get("price").toString());
                    confirmButton.setText(R.string.submit);
                }

                // Coupon fees were fetched for the old pay type, so the coupon is dropped.
                // Unchecking runs the checkbox listener, which clears the pick and sets the price
                // again from the new pay type.
                if (useCouponsCheckBox.isChecked())
                {
                    useCouponsCheckBox.setChecked(false);
                }
            }
        });
        // Looked up after the listeners are set; they only read it on later user actions, by which
        // point it is assigned.
        couponsRadioGroup = (RadioGroup)findViewById(R.id.coupons_list);
    }

    private void setRentCostTextView(String price)
    {
        // For example, price "45" yields the rent_cost label, a full-width colon, 45 and the yuan
        // label. The confirm summary shows this text as it stands.
        rentCostTextView.setText(getString(R.string.rent_cost)+"：" + price +getString(R.string.yuan));
    }

    private int getPayType()
    {
        // Returns 1 when the checked button is the group's first child, and 0 otherwise. With
        // nothing checked, findViewById returns null, indexOfChild gives -1, and the result is 0.
        return payTypeRadioGroup.indexOfChild(payTypeRadioGroup.findViewById(payTypeRadioGroup.getCheckedRadioButtonId())) == 0 ? 1 : 0;
    }

    private void getEnableCoupons(final Map<String, Object> order, final Integer payType)
    {
        // This local dialog shadows the field, so onDestroy does not dismiss it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
        // Clears any earlier pick and summary before the request, so a failed or cancelled lookup
        // cannot leave a stale coupon in place.
        useCouponsCheckBox.setTag(null);
        couponsRadioGroup.removeAllViews();
        new EndpointClient(this)
        {
            @Override
            protected Map<String, Object> doInBackground(Void... arg0)
            {
                Map<String, String> info = new HashMap<String, String>();
                info.put("orderNo", (String) order.get("orderNo"));
                info.put("payType", payType.toString());

                // This calls the endpoint client's map-taking getEnableCoupons, not the activity
                // method of the same name.
                return getEnableCoupons(info);
            }

            @Override
            protected void onEndpointClientPostExecute(Map<String, Object> result)
            {
                progressDialog.dismiss();

                if (result != null && StatusCode.SUCCESS.equals(result.get("statusCode")))
                {
                    final List<Map<String, ?>> couponsList = (List<Map<String, ?>>) result.get("result");
                    if (couponsList != null && !couponsList.isEmpty())
                    {
                        // A new chooser group is built on each lookup and shown only inside the
                        // dialog below.
                        final RadioGroup chooseCouponsRadioGroup = new RadioGroup(ChosePaymentTypeActivity.this);
                        for (Map<String, ?> coupons : couponsList)
                        {
                            String name = "《" + (String) coupons.get("name") + "》";
                            // couponCount and fee must be Integers and status a Boolean, or these
                            // casts throw. For example, couponCount 3 appends " (3张)" and a count
                            // of 1 appends nothing.
                            int couponCount = (Integer) coupons.get("couponCount");
                            if (couponCount > 1)
                            {
                                name += " (" + couponCount + "张" + ")";
                            }
                            int fee = (Integer) coupons.get("fee");
                            name += "\n优惠后实付金额：" +fee + getString(R.string.yuan);
                            name += "\n开始时间：" + coupons.get("beginDate");
                            name += "\n过期时间：" + coupons.get("endDate");

                            RadioButton couponsRadioButton = new RadioButton(ChosePaymentTypeActivity.this);
                            couponsRadioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                            couponsRadioButton.setTextColor(getResources().getColor(R.color.dark));
                            couponsRadioButton.setBackgroundColor(getResources().getColor(R.color.white));
                            // The coupon map is kept on the button so the confirm summary and
                            // selectPayType can later read its name and couponId.
                            couponsRadioButton.setTag(coupons);
                            // Coupons the server marks unusable stay in the list, greyed out,
                            // disabled and without a radio mark, with the server's notEnoughFilter
                            // text appended.
                            if (!(Boolean) (coupons.get("status")))
                            {
                                couponsRadioButton.setEnabled(false);
                                couponsRadioButton.setBackgroundColor(getResources().getColor(R.color.darkgrey));
                                couponsRadioButton.setButtonDrawable(android.R.color.transparent);
                                name += "\n不满足以下使用条件：" + coupons.get("notEnoughFilter");
                            }
                            couponsRadioButton.setText(name);
                            chooseCouponsRadioGroup.addView(couponsRadioButton);
                        }
                        chooseCouponsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                        {
                            public void onCheckedChanged(RadioGroup group, int checkedId)
                            {
                                couponsRadioGroup.removeAllViews();
                                // Buttons were added one per list entry in list order, so a
                                // button's child index is also its coupon's index. Picking the
                                // third button shows the third coupon's fee as the rent cost.
                                setRentCostTextView(couponsList.get(group.indexOfChild(group.findViewById(checkedId))).get("fee").toString());
                                // Recording the picked button here is what marks a coupon as in
                                // use for the summary and for the submission.
                                useCouponsCheckBox.setTag(group.findViewById(checkedId));

                                RadioButton couponsRadioButton = new RadioButton(ChosePaymentTypeActivity.this);
                                couponsRadioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                couponsRadioButton.setTextColor(getResources().getColor(R.color.dark));
                                couponsRadioButton.setBackgroundColor(getResources().getColor(R.color.white));
                                // The summary button is checked and non-clickable, so it only
                                // displays the pick.
                                couponsRadioButton.setChecked(true);
                                couponsRadioButton.setClickable(false);
                                couponsRadioButton.setText("《" +couponsList.get(group.indexOfChild(group.findViewById(checkedId))).get("name")+"》");
                                couponsRadioGroup.addView(couponsRadioButton);
                            }
                        });

                        // The summary area is shown while the chooser is open and stays empty
                        // until a coupon is picked.
                        couponsRadioGroup.setVisibility(View.VISIBLE);
                        ScrollView scrollView = new ScrollView(ChosePaymentTypeActivity.this);
                        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        scrollView.addView(chooseCouponsRadioGroup);
                        new AlertDialog.Builder(ChosePaymentTypeActivity.this)
                                .setTitle("选择优惠券").setIcon(R.drawable.ic_menu_more)
                                .setView(scrollView)
                                .setOnCancelListener(new DialogInterface.OnCancelListener(){

                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        // Dismissing the chooser without a button unchecks the
                                        // checkbox, and its listener then hides the summary and
                                        // restores the base price.
                                        useCouponsCheckBox.setChecked(false);                                    
                                    }}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Confirming with nothing picked counts as not using a coupon. The
                                // checkbox is unchecked so its state matches the empty tag.
                                if(useCouponsCheckBox.getTag() == null)
                                {
                                    useCouponsCheckBox.setChecked(false);
                                    Toast.makeText(ChosePaymentTypeActivity.this, "没有使用优惠券",Toast.LENGTH_LONG).show();
                                }
                                
                            }})
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel drops any coupon picked while the chooser was open,
                                // through the checkbox listener.
                                useCouponsCheckBox.setChecked(false);
                            }}).show();
                        
                    }
                    else
                    {
                        // Unchecking first fires the listener, which resets the label. The
                        // suffixed label below is therefore set afterwards, or the listener would
                        // overwrite it.
                        useCouponsCheckBox.setChecked(false);
                        useCouponsCheckBox.setTag(null);
                        useCouponsCheckBox.setText(getString(R.string.use_coupons)+" (没有可用的优惠券)");
                        
                        Toast.makeText(ChosePaymentTypeActivity.this, "没有可用的优惠券",Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    new AlertDialog.Builder(ChosePaymentTypeActivity.this).setIcon(R.drawable.ic_menu_more).setTitle(R.string.server_busy).setMessage(R.string.confirm_retry)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Retries with the same order and pay type captured by this request.
                            ChosePaymentTypeActivity.this.getEnableCoupons(order, payType);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Leaves the coupon unused and restores the base price through the
                            // checkbox listener.
                            useCouponsCheckBox.setChecked(false);
                            
                            Toast.makeText(ChosePaymentTypeActivity.this, R.string.request_fail, Toast.LENGTH_LONG).show();
                        }
                    }).setCancelable(true).show();
                }
            }
        }.execute();
    }

    /**
     * Submits the chosen pay type, the invoice flag and any coupon for the order, then routes on
     * the returned status code.
     */
    private void selectPayType(final Map<String, ?> order, final int payType)
    {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
        // As in viewOrderDetail, cancelling the wait offers to send the request again, without
        // stopping the earlier one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                new AlertDialog.Builder(ChosePaymentTypeActivity.this).setIcon(R.drawable.alert).setTitle(R.string.loading).setMessage(R.string.confirm_retry)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        selectPayType(order, payType);
                    }
                }).setNegativeButton(R.string.cancel, null)
                        .setCancelable(false).show();
            }
        });
        
        new EndpointClient(this)
        {
            @Override
            protected Map<String, Object> doInBackground(Void... arg0)
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("orderNo", (String) order.get("orderNo"));
                params.put("payType", String.valueOf(payType));
                // Sent as the text "true" or "false".
                params.put("hasInvoice", String.valueOf(invoiceCheckBox.isChecked()));

                // couponId is added only when a coupon is picked; otherwise the parameter is left
                // out entirely.
                if (useCouponsCheckBox.getTag() != null)
                {
                    String couponId = (String)((Map<String, Object>)((View)useCouponsCheckBox.getTag()).getTag()).get("couponId");
                    params.put("couponId", couponId);
                }
                // Resolves to the endpoint client's map-taking selectPayType.
                return selectPayType(params);
            }

            @Override
            protected void onEndpointClientPostExecute(final Map<String, Object> result)
            {
                // A null result is treated as a transport failure and offers a retry with the same
                // arguments.
                if (result == null)
                {
                    new AlertDialog.Builder(ChosePaymentTypeActivity.this).setIcon(R.drawable.ic_menu_more).setTitle(R.string.server_busy).setMessage(R.string.confirm_retry)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            ChosePaymentTypeActivity.this.selectPayType(order, payType);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Toast.makeText(ChosePaymentTypeActivity.this,R.string.request_fail, Toast.LENGTH_LONG).show();
                        }
                    }).setCancelable(true).show();
                    progressDialog.dismiss();
                }
                else if (StatusCode.ORDER_BAD_RECORD_ERROR.equals(result.get("statusCode")))
                {
                    progressDialog.dismiss();
                    
                    // This alert only shows the server's message; the user stays on the screen.
                    new AlertDialog.Builder(ChosePaymentTypeActivity.this).setIcon(R.drawable.ic_menu_more).setTitle(R.string.request_fail).setMessage((String)result.get("statusMessage"))
                    .setPositiveButton(R.string.confirm, null)
                    .setCancelable(false).show();
                }
                else if (StatusCode.COUPON_INVALID.equals(result.get("statusCode")) || StatusCode.COUPON_STATUS_INVALID.equals(result.get("statusCode")))
                {
                    progressDialog.dismiss();
                    // Drops the rejected coupon, which also restores the base price, so the user
                    // can submit again without it.
                    useCouponsCheckBox.setChecked(false);
                    
                    Toast.makeText(ChosePaymentTypeActivity.this, (String)result.get("statusMessage"),Toast.LENGTH_LONG).show();
                }
                else if (StatusCode.ORDER_NOT_EXIST.equals(result.get("statusCode"))|| StatusCode.ORDER_CAN_NOT_PAY.equals(result.get("statusCode")) || StatusCode.ORDER_STATUS_INVALID.equals(result.get("statusCode")))
                {
                    progressDialog.dismiss();
                    
                    Toast.makeText(ChosePaymentTypeActivity.this, (String)result.get("statusMessage"),Toast.LENGTH_LONG).show();
                    
                    // When the order is gone or can no longer be paid, the screen hands off to
                    // DistributorActivity and closes itself.
                    startActivity(new Intent(ChosePaymentTypeActivity.this, DistributorActivity.class));
                    finish();
                }
                else if (!StatusCode.SUCCESS.equals(result.get("statusCode")))
                {
                    progressDialog.dismiss();
                    Toast.makeText(ChosePaymentTypeActivity.this, (String)result.get("statusMessage"),Toast.LENGTH_LONG).show();                
                }
                else
                {
                    // With a payUrl present, payment is taken online through the plugin. Without
                    // one, for example under cash, the request is simply accepted.
                    if ((String)result.get("payUrl") != null)
                    {
                        new AlertDialog.Builder(ChosePaymentTypeActivity.this).setMessage((String)result.get("payTimeAlert")).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The plugin receives the pay URL and the service phone string
                                // under the "chinapnr" extra. Request code 100 is the value
                                // onActivityResult checks for.
                                PluginSetting pluginSetting = new PluginSetting((String)result.get("payUrl"), getString(R.string.service_phone));
                                Intent intent = new Intent();   
                                intent.setClass(ChosePaymentTypeActivity.this, Payment.class);
                                intent.putExtra("chinapnr", pluginSetting);
                                startActivityForResult(intent, 100); 
                            }
                        }).setCancelable(false).show();
                    }
                    else
                    {
                        new AlertDialog.Builder(ChosePaymentTypeActivity.this).setMessage("系统已接受您的请求，我们将会及时为您派车")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                startActivity(new Intent(ChosePaymentTypeActivity.this, DistributorActivity.class));
                                finish();
                            }
                        }).setCancelable(false).show();
                    }
                
                    // Runs only after the non-cancelable alert is shown, so the screen is never
                    // left unblocked between the two dialogs.
                    progressDialog.dismiss();
                }
            }
        }.execute();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {   
        super.onActivityResult(requestCode, resultCode, data);   
        Log.d("Pay", "requestCode=" + requestCode + ", resultCode=" + resultCode);
         
        // Only results from the plugin launch in selectPayType are handled here.
        if (requestCode == 100)
        {   
            switch(resultCode)
            {
                // Result codes 0 and 11 show a failure message and keep the screen open so the
                // user can pay again.
                case 0:
                case 11:
                    new AlertDialog.Builder(this).setMessage("支付失败！\n\n请重新支付").setPositiveButton(R.string.confirm, null).setCancelable(false).show();
                break;
                
                // Result code 10 confirms payment and moves on to DistributorActivity. Any other
                // result code shows nothing.
                case 10:
                    new AlertDialog.Builder(this).setMessage("支付成功！\n系统已接受您的请求，我们将会及时为您派车")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            startActivity(new Intent(ChosePaymentTypeActivity.this, DistributorActivity.class));
                            finish();
                        }
                    }).setCancelable(false).show();
                break;
            }
        }
    }

    /**
     * Does not call super, so the back key never closes this screen; it only shows a reminder. The
     * screen closes only through the finish calls after a completed or rejected order.
     */
    public void onBackPressed()
    {
        new AlertDialog.Builder(this).setIcon(R.drawable.alert).setTitle("没有完成支付").setMessage("您还没有完成支付！请继续支付或退订 ")
        .setPositiveButton(R.string.confirm, null).show();
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Only the field dialog, set in viewOrderDetail, is dismissed here; it is null if the
        // order came in the intent.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }
}
