/*
 * Presents a pending order's payable amount and the customer's account balance, lets the customer
 * choose how much of that balance to apply, and shows the cash remainder. Edits in the balance
 * field are committed through refreshPayment, which checks the value against the shared amount
 * fields; displayBalance and setupRealPayInfo then redraw the field and the cash figure. The
 * top-right button confirms through a dialog and confirmPay, which validates again before sending
 * the payment request. The cancel button first fetches a prompt and sends the cancellation only
 * after the customer answers yes. Each request runs in an EndpointClient with a progress dialog
 * that is dismissed when its result arrives.
 */
package com.obtano.customer.trans.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.Map;

public class PaymentActivity extends NavigationActivity {

	private static final String Tag = "PaymentActivity";
	
	/**
	 * Account balance available to the customer, read from the launching intent; -1 when the extra
	 * is absent.
	 */
	private int wholeBalance;
	
	/**
	 * Amount the order requires, read from the intent; -1 when the extra is absent.
	 */
	private int actualAmount;
	
	/**
	 * Part of actualAmount paid from the account balance; it changes only when refreshPayment
	 * accepts an entry.
	 */
	private int balancePay;
	
	/**
	 * Remainder of actualAmount minus balancePay, recomputed by setupRealPayInfo and shown on
	 * screen and in the pay dialog; the payment request sends balancePay, not this value.
	 */
	private int cashPay;

	private EditText balanceEditText;
	
	private TextView cashTextView;
	
	private String orderNo;
	
	/**
	 * Pay type code returned by getPayType and sent as payType.
	 */
	private static final int CASH_PAY_TYPE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_order_pay_type);

		initNavTopBar(R.id.header_title, R.id.header_left,
				R.drawable.bar_button, R.id.header_right,
				R.drawable.bar_button);

		initContent();
	}

	/**
	 * Consumes the back key without calling super, so back does nothing here; leftButtonClicked's
	 * goHome still leads off the screen.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Reads the order data from the intent and wires the balance field so that finishing an edit,
	 * by the Done key or by losing focus, commits it. It then fills the cash amount from the
	 * starting balancePay of 0.
	 */
	private void initContent() {
		Intent intent = getIntent();
		
		TextView orderNoTextView = (TextView)findViewById(R.id.order_no);
		orderNo = intent.getStringExtra("orderNo");
		orderNoTextView.setText(orderNo);
		
		TextView actualAmountTextView = (TextView)findViewById(R.id.actual_amount);
		actualAmount = intent.getIntExtra("actualAmount", -1);
		actualAmountTextView.setText(String.valueOf(actualAmount));
		
		TextView wholeBalanceTextView = (TextView)findViewById(R.id.whole_balance);
		wholeBalance = intent.getIntExtra("wholeBalance", -1);
		wholeBalanceTextView.setText(getString(R.string.main_whole_balance, wholeBalance));
		
		/**
		 * 默认不使用自有账户余额进行支付
		 */
		balancePay = 0;
		
		// Digits only, with a Done action so that the keyboard's Done reaches the editor listener
		// below.
		balanceEditText = (EditText)findViewById(R.id.self_account_text);
		balanceEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		balanceEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// Shows the starting 0 and places the cursor after it.
		displayBalance();
		
		balanceEditText.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
		        // Done hides the keyboard and commits the entry; other actions are left unhandled
		        // so the system processes them.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	clearSoftKey(balanceEditText);
		        	refreshPayment();
		            handled = true;
		        }
		        return handled;
			}
		});
		
		balanceEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field commits the typed value, including when rightButtonClicked or
				// a tap on the body clears focus.
				if (!hasFocus) {
		        	clearSoftKey(balanceEditText);
		        	refreshPayment();
				}
				
			}
		});
		
		balanceEditText.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                Log.d(Tag, "balanceEditText" + "keyCode=" + keyCode + "KeyEvent=" + event);
                // Returning false leaves every key to the field's default handling; the listener
                // only logs.
                return false;
			}
		});
		
		cashTextView = (TextView)findViewById(R.id.cash_amount);
		// balancePay is still 0 here, so cash starts equal to actualAmount.
		setupRealPayInfo();
		
		TextView payInfoTextView = (TextView)findViewById(R.id.pay_info);
		payInfoTextView.setText(intent.getStringExtra("payInfo"));
		// Lets long payment info text scroll inside its view.
		payInfoTextView.setMovementMethod(ScrollingMovementMethod.getInstance());  
		
		Button cancelOrderButton = (Button)findViewById(R.id.cancel_order);
		cancelOrderButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				showCancelOrderDialog();
			}
		});
		
		LinearLayout bodyLayout = (LinearLayout)findViewById(R.id.body_layout);
		bodyLayout.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Tapping outside the field clears its focus, which commits the entry through the
				// focus listener.
				balanceEditText.clearFocus();
			}
		});
	}
	
	/**
	 * Asks the server for an unsubscribe prompt for this order. Only a 0000 status leads to a
	 * yes/no dialog whose yes calls confirmCancelOrder. A null result or any other status shows an
	 * alert, falling back to the cancel-failed string when no message is returned.
	 */
	protected void showCancelOrderDialog() {
		// Indeterminate and cancelable; dismissed once the result arrives.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
		
		EndpointClient client = new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(
					Void... params) {
				Map<String, String> info = new HashMap<String, String>();
				info.put("orderNo", orderNo);
				return getUnsubscribePrompt(info);
			}
			
			@Override
			protected void onEndpointClientPostExecute(
					Map<String, Object> result) {
				progressDialog.dismiss();
				if (result == null) {
					showAlertDialog(R.string.main_pay_cancel_failed);
				} else {
					String statusCode = (String)result.get("statusCode");
					if (!"0000".equals(statusCode)) {
						Object statusMessage = result.get("statusMessage");
						String msg = statusMessage == null ? null : statusMessage.toString();
						if (msg == null) {
							msg = this.getContext().getString(R.string.main_pay_cancel_failed);
						}
						showAlertDialog(msg);
					} else {
						String msg = result.get("statusMessage").toString();
						
						AlertDialog.Builder unsubscribePromptDialog = new AlertDialog.Builder(getContext())
								.setIcon(R.drawable.alert)
								.setTitle(R.string.main_alert_title)
								.setMessage(msg)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
													
									public void onClick(DialogInterface dialog,int whichButton) {
										confirmCancelOrder();
									}
								})
								.setNegativeButton(R.string.no, null)
								.setCancelable(false);
						unsubscribePromptDialog.show();
					}
				}
			}
		};
		
		client.execute();
	}
	
	/**
	 * Sends the cancellation for orderNo. Status 1806 and success 0000 both show the server
	 * message in a non-cancelable dialog whose confirm goes home. Other statuses show an alert
	 * with the server message, or with the cancel-failed string when there is none.
	 */
	private void confirmCancelOrder() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, true);
		
		EndpointClient client = new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(
					Void... params) {
				Map<String, String> info = new HashMap<String, String>();
				info.put("orderNo", orderNo);
				return unsubscribe(info);
			}
			
			@Override
			protected void onEndpointClientPostExecute(
					Map<String, Object> result) {
				progressDialog.dismiss();
				if (result == null) {
					showAlertDialog(R.string.main_pay_cancel_failed);
				} else {
					String statusCode = (String)result.get("statusCode");
					if ("1806".equals(statusCode)) {
						String msg = result.get("statusMessage").toString();
						AlertDialog.Builder orderStatusErrorDialog = new AlertDialog.Builder(getContext())
								.setIcon(R.drawable.alert)
								.setTitle(R.string.main_alert_title)
								.setMessage(msg)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
													
									public void onClick(DialogInterface dialog,int whichButton) {
										goHome();
									}
								}).setCancelable(false);
						orderStatusErrorDialog.show();
					} else if (!"0000".equals(statusCode)) {
						Object statusMessage = result.get("statusMessage");
						String msg = statusMessage == null ? null : statusMessage.toString();
						if (msg == null) {
							msg = this.getContext().getString(R.string.main_pay_cancel_failed);
						}
						showAlertDialog(msg);
						
					} else {	//取消订单成功
						String msg = result.get("statusMessage").toString();
						AlertDialog.Builder successDialog = new AlertDialog.Builder(getContext())
								.setIcon(R.drawable.alert)
								.setTitle(R.string.main_alert_title)
								.setMessage(msg)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
													
									public void onClick(DialogInterface dialog,int whichButton) {
										goHome();
									}
								}).setCancelable(false);
						successDialog.show();
					}
				}
			}
		};
		
		client.execute();
	}

	/**
	 * Parses the field and accepts the value as balancePay only if it is within the limit:
	 * actualAmount when the balance exceeds it, wholeBalance otherwise. With actualAmount 100 and
	 * wholeBalance 150, entering 120 is rejected with a toast and the field reverts to the
	 * previous balancePay. With wholeBalance 80, entering 50 is accepted and cash becomes 50.
	 * Returns true only when the value is accepted.
	 */
	protected boolean refreshPayment() {
		boolean refreshed = false; 
		String balanceStr = balanceEditText.getText().toString();
		// An empty field counts as paying nothing from the balance.
		if (TextUtils.isEmpty(balanceStr)) {
			balanceStr = "0";
		}
		
		int balancePayValue;
		try {
			balancePayValue = Integer.valueOf(balanceStr);
		} catch (NumberFormatException e) {
			// Digits past the int range are over any limit below.
			balancePayValue = Integer.MAX_VALUE;
		}
		// When wholeBalance equals actualAmount the else branch applies, and its limit is the same
		// number.
		if (wholeBalance > actualAmount) {
			if (balancePayValue > actualAmount) {
				shortToast(R.string.main_pay_self_larger_than_actual);
				// Rejection restores the last accepted value in the field.
				displayBalance();
				return refreshed;
			}
		} else if (balancePayValue > wholeBalance) {
			shortToast(R.string.main_pay_self_larger_than_whole);
			displayBalance();
			return refreshed;
		} 
		
		balancePay = balancePayValue;
		
		displayBalance();
		
		setupRealPayInfo();
		return true;
	}

	/**
	 * Writes balancePay into the field and moves the cursor to the end of the text, so further
	 * typing appends.
	 */
	private void displayBalance() {
		balanceEditText.setText(String.valueOf(balancePay));
		String balanceText = balanceEditText.getText().toString();
		if (balanceText == null) {
			balanceText = "";
		}
		balanceEditText.setSelection(balanceText.length());
	}

	private void setupRealPayInfo() {
		// For example, actualAmount 100 and balancePay 30 give cashPay 70.
		cashPay = actualAmount - balancePay;
		cashTextView.setText(String.valueOf(cashPay));
	}
	
	@Override
	protected void leftButtonClicked() {
		goHome();
	}
	
	@Override
	protected void rightButtonClicked() {
		// Clearing focus first commits any pending entry through the focus listener, so the dialog
		// message shows the current figures.
		balanceEditText.clearFocus();
		AlertDialog.Builder payDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert)
				.setTitle(R.string.main_pay_dialog_title)
				.setMessage(getPayMessage())
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								confirmPay();
							}
						}).setNegativeButton(R.string.cancel, null)
				.setCancelable(false);
		payDialog.show();
		
	}

	/**
	 * Builds three lines of Chinese labels (amount payable, paid from own account, paid in cash),
	 * with amounts right-aligned by formatPayment and followed by the yuan unit.
	 */
	private String getPayMessage() {
		return "        应付金额        ："
				+ formatPayment(actualAmount) + "元" + "\n"
				+ "        自有账户支付："
				+ formatPayment(balancePay) + "元" + "\n"
				+ "        现金支付        ："
				+ formatPayment(cashPay) + "元";
	}

	private String formatPayment(int pay) {
		String payStr = String.valueOf(pay);
		// Adds two spaces for each digit short of six, so amounts of up to six digits line up; for
		// example, 350 gets 6 spaces. Seven or more digits give a negative count and no padding.
		int spaceCount = (6 - payStr.length()) * 2;
		String spaceStr = "";
		for (int i = 0; i < spaceCount; i++) {
			spaceStr += " ";
		}
		
		return spaceStr + payStr;
	}
	
	/**
	 * Runs refreshPayment first so that an uncommitted or out-of-range entry is checked before
	 * sending; if it is rejected, nothing is sent. The request carries orderNo, the pay type and
	 * balancePay.
	 */
	protected void confirmPay() {

		if (refreshPayment()) {
			final ProgressDialog progressDialog = ProgressDialog.show(this,
					null, getString(R.string.waitting), true, true);

			EndpointClient client = new EndpointClient(this) {

				@Override
				protected Map<String, Object> doInBackground(Void... params) {
					Map<String, String> info = new HashMap<String, String>();
					info.put("orderNo", orderNo);
					info.put("payType", String.valueOf(getPayType()));
					info.put("selfAccountPay", String.valueOf(balancePay));

					return selectPayType(info);
				}

				@Override
				protected void onEndpointClientPostExecute(
						Map<String, Object> result) {
					progressDialog.dismiss();

					if (result == null) {
						showAlertDialog(R.string.main_pay_failed);
					} else {
						String statusCode = (String) result.get("statusCode");
						// These statuses show the server message with a confirm that goes home and
						// a cancel that only closes the dialog.
						if ("1801"
								.equals(statusCode)
								|| "1805"
										.equals(statusCode)
								|| "1806"
										.equals(statusCode)) {

							String msg = result.get("statusMessage").toString();
							AlertDialog.Builder orderErrorDialog = new AlertDialog.Builder(
									getContext())
									.setIcon(R.drawable.alert)
									.setTitle(R.string.main_alert_title)
									.setMessage(msg)
									.setPositiveButton(
											R.string.confirm,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													goHome();
												}
											})
									.setNegativeButton(R.string.cancel, null)
									.setCancelable(false);
							orderErrorDialog.show();
						} else if ("1810"
								.equals(statusCode)) {
							// Status 1810 shows the server message and stays on this screen.
							String msg = result.get("statusMessage").toString();
							showAlertDialog(msg);
						} else if (!"0000".equals(statusCode)) {	//其他的异常
							Object statusMessage = result.get("statusMessage");
							String msg = statusMessage == null ? null : statusMessage.toString();
							if (msg == null) {
								msg = this.getContext().getString(R.string.request_fail);	//请求失败
							}
							// Any other failure has the main_pay_need_unsubcription text appended
							// to the message.
							msg += getString(R.string.main_pay_need_unsubcription);
							
							showAlertDialog(msg);
							
						} else {	//支付成功
							String msg = result.get("statusMessage").toString();
							AlertDialog.Builder successDialog = new AlertDialog.Builder(
									getContext())
									.setIcon(R.drawable.alert)
									.setTitle(R.string.main_alert_title)
									.setMessage(msg)
									.setPositiveButton(
											R.string.confirm,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													goHome();
												}
											}).setCancelable(false);

							successDialog.show();
						}
					}
				}
			};

			client.execute();
		}
	}

	/**
	 * Supplies the payType value sent by confirmPay; here it is always CASH_PAY_TYPE.
	 */
	protected int getPayType() {
		return CASH_PAY_TYPE;
	}
}
