/*
 * Wraps phone actions: placing a call, checking for a SIM card, and sending SMS messages whose
 * results are reported through SmsSendBackCall. sendSMS registers two broadcast receivers, one for
 * the sent result and one for the delivered result, and passes PendingIntents for those same
 * actions to SmsManager. The receivers are kept in fields and stay registered until
 * unregisterSMSReceiver runs, either directly or at the start of the next send. Only one callback
 * is therefore ever active at a time.
 */
package ac.mm.android.util.communication;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

public class PhoneUtil {

	/**
	 * These action strings link each PendingIntent to the receiver registered with the matching
	 * IntentFilter.
	 */
	public static final String SENT_SMS_ACTION="SENT_SMS_ACTION"; //发送短信的广播的Action
	public static final String DELIVERED_SMS_ACTION="DELIVERED_SMS_ACTION"; //送达而被接受的短信广播Action
	
	private Context context;
	private TelephonyManager telephonyManager;

	private BroadcastReceiver sentSMSReceiver;
	private BroadcastReceiver deliveredSMSReceiver;

	public PhoneUtil(Context context){
		this.context = context;
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 拨打电话号码
	 * @param phoneNumber
	 */
	public void call(String phoneNumber) {
		// ACTION_CALL dials at once without showing the dialer, which requires the CALL_PHONE
		// permission.
		Uri uri = Uri.parse("tel:" + phoneNumber);
		Intent it = new Intent();
		it.setAction(Intent.ACTION_CALL);
		it.setData(uri);          
		context.startActivity(it);
	}

	/**
	 * 解除短信广播
	 */
	public void unregisterSMSReceiver(){
		// The null checks let this run before any send or twice in a row without error.
		if(null!=sentSMSReceiver)
			context.unregisterReceiver(sentSMSReceiver);
		if(null!=deliveredSMSReceiver)
			context.unregisterReceiver(deliveredSMSReceiver);
		sentSMSReceiver = null;
		deliveredSMSReceiver = null;
	}

	/**
	 * 发送短信
	 * @param phoneNumber  对方号码
	 * @param message 	短信内容
	 * @param smsSendBackCall  {@linkplain ac.mm.android.util.communication.PhoneUtil.SmsSendBackCall}短信发送后执行的回调函数。
	 */
	public void sendSMS(String phoneNumber,String message,final SmsSendBackCall smsSendBackCall) {
		// Removing the previous receivers first means the callback from an earlier send stops
		// getting results, even for messages still in flight.
		unregisterSMSReceiver();
		sentSMSReceiver= new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent) {
				// The result code is set by SmsManager. Any value other than RESULT_OK, such as a
				// radio or service failure, counts as a failure.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					smsSendBackCall.sendSuccess();
					break;
				default:
					smsSendBackCall.sendFail();
					break;
				}
			}};

			//将广播与短信发送相绑定
			context.registerReceiver(sentSMSReceiver,new IntentFilter(SENT_SMS_ACTION));

			deliveredSMSReceiver= new BroadcastReceiver(){
				public void onReceive(Context context, Intent intent) {
					smsSendBackCall.received();
				}};

				//将广播与短信发送相绑定
				context.registerReceiver(deliveredSMSReceiver,new IntentFilter(DELIVERED_SMS_ACTION));

				Intent sentIntent = new Intent(SENT_SMS_ACTION);
				// Every part of a message shares these PendingIntents, so a text split into three
				// parts can trigger sendSuccess, sendFail or received up to three times.
				PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent,0);
				Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
				PendingIntent deliverPI = PendingIntent.getBroadcast(context, 0,
						deliverIntent, 0);

				SmsManager sms = SmsManager.getDefault();   //短信管理

				List<String> divide=sms.divideMessage(message); //短信过长时，自动分短信发送
				try{
					for (String text : divide) {
						sms.sendTextMessage(phoneNumber, null,text, sentPI, deliverPI);
						Log.d("PhoneUtil", "send a message:"+text);
					}
				}catch (Exception e) {
					// If sending throws partway through, the parts already handed over stay sent
					// and may still produce their own broadcast callbacks after this sendFail.
					e.printStackTrace();
					smsSendBackCall.sendFail();
				}

	}

	/**
	 * @return true if SIM card is absent.
	 */
	public boolean isAbsentSim() {
		return TelephonyManager.SIM_STATE_ABSENT == telephonyManager.getSimState();
	}

	/**
	 * 接受回调的接口
	 */
	public static interface SmsSendBackCall{
		/**
		 * 发送成功时所调用的回调函数
		 */
		public void sendSuccess();
		/**
		 * 发送失败时所调用的回调函数
		 */
		public void sendFail();
		/**
		 * 短信被对方接收时所调用的回调函数
		 */
		public void received();
	}

}
