/*
 * Runs the passenger's long-lived TCP link as an Android service built on TcpService. It reads
 * length-prefixed frames from the server, wraps each one in an AppMessage and dispatches it by
 * command code. A not-logged-in status sends the user to login. Route updates and some trip events
 * are broadcast under this class's name, and the trip notifications open their notification
 * activities. Outgoing connect requests, pulses and acknowledgements all pass through one send
 * method that drops them unless the app is logged in. Sequence numbers for new requests are kept
 * in SharedPreferences, so they survive restarts.
 */
package com.obtano.customer.common.service;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.coder.impl.ByteUtils;
import ac.mm.android.util.remote.tcp.TcpService;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.common.domain.AppMessage;
import com.obtano.customer.common.domain.BusinessCode;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.common.util.MNotificationUtil;
import com.obtano.customer.endpoint.CustomerSimpleHttpClient;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.trans.activity.GetOffCarNotificationActivity;
import com.obtano.customer.trans.activity.GetOnCarNotificationActivity;
import com.obtano.customer.trans.activity.LoadCustomerNotificationActivity;
import com.obtano.customer.trans.activity.SentCarNotificationActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Each outgoing frame is an AppMessage built from a business code, a sequence number and a body,
 * which here is always empty.
 */
public class PassengerTcpService extends TcpService {
	/**
	 * SharedPreferences key under which getSeqNo stores the next sequence number to hand out.
	 */
	public static final String SEQ_NO = "SEQ_NO";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String SPRING_SECURITY_REMEMBER_ME_COOKIE="SPRING_SECURITY_REMEMBER_ME_COOKIE";

    public static String Tag = "PassengerTcpService";
    
    /**
     * This is created in onCreate and used only to raise the car-arrival alert.
     */
    private MNotificationUtil notificationUtil;
    
    /**
     * This is the application object cast to CustomerApplication; it is assigned in onCreate and
     * is needed before any send, because sendMessageToServer asks it whether the user is logged
     * on.
     */
    private CustomerApplication app;
	
	
	@Override
	public void onCreate() {
		// The server address, port and pulse interval are copied from resources into inherited
		// fields before the inherited onCreate runs, so they are already set for whatever it does.
		// A non-numeric port or interval string makes Integer.valueOf throw.
		TCP_SERVER_IP = getString(R.string.tcp_ip);
		TCP_SERVER_PORT = Integer.valueOf(getString(R.string.tcp_port));
        PULSE_INTERVAL = Integer.valueOf(getString(R.string.pulse_interval));
        notificationUtil = new MNotificationUtil(PassengerTcpService.this);
        app = (CustomerApplication) getApplication();
        // Registers this instance with the application, so other code can reach the running
        // service through it.
        app.setPassengerTcpService(this);
		super.onCreate();
	}

    // 仅在已经登录时允许发送消息
    @Override
    public synchronized void sendMessageToServer(byte[] content) {
        // When logged out, every message is dropped without error, including connect requests,
        // pulses and acknowledgements. The method is synchronized, so sends from different threads
        // do not interleave.
        if(app.isLogon()){
            super.sendMessageToServer(content);
        }
    }

    @Override
	protected int receiveServerMessage() throws IOException {
        // Each frame starts with two bytes giving its total length, and those two bytes count
        // toward that length. The buffer keeps the prefix, so both loops compare its full size; if
        // the prefix decodes to 10, the second loop reads 8 more bytes.
        ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();

        // 读取消息总长
        int n;
        while (byteArrayOutput.size() < 2 && !serverDestroy) {
            n = serverReader.read();// input是否关闭由inputStream返回的值判断
            // Returning -1 tells the caller the stream has ended; a return of 0 means one frame
            // was handled.
            if (n == -1) return n; // stream ended
            byteArrayOutput.write(n);
        }

        // If the length decodes to 2 or less, the second loop reads nothing and the bare prefix is
        // parsed as the whole frame.
        int totalLength = ByteUtils.binaryToInt(byteArrayOutput.toByteArray());
        Log.d(Tag, "receive totalLength=" + totalLength);

        // 读取消息总长度消息内容
        while (byteArrayOutput.size() < totalLength && !serverDestroy) {
            n = serverReader.read();// input是否关闭由inputStream返回的值判断
            if (n == -1) {
                Log.d(Tag, "receive " + n);
                return n; // stream ended
            }
            byteArrayOutput.write(n);
        }

        /** 服务器发送消息 */
        AppMessage appMessage = new AppMessage(byteArrayOutput.toByteArray());
        handleServerMessage(appMessage);
        return 0;
    }

    /** 处理服务器发送的消息 */
    private void handleServerMessage(AppMessage appMessage){
        // The status is checked before the command code, so a not-logged-in reply to any command
        // ends handling here.
        String statusCode = appMessage.getStatusCode();
        if(StatusCode.USER_NOT_LOGIN.equals(statusCode)){
        	// The HTTP client's not-logged-in handling runs first, and then the login screen
        	// opens. NEW_TASK is required to start an activity from a service context.
        	CustomerSimpleHttpClient simpleHttpClient = (CustomerSimpleHttpClient) app.getDefaultSimpleHttpClient();
        	simpleHttpClient.processUserNotLogin();
        	Intent intent = new Intent(this,LoginActivity.class);
        	startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
        	
        	Log.d(Tag, "statusCode=" + statusCode + ", 用户未登录！");
            return;
        }

        // Bodies are hex text, so every offset below counts hex characters, two per byte.
        BusinessCode cmdCode = BusinessCode.codeOf(appMessage.getCmdCode());
        String body = appMessage.getBody();
        Log.d(Tag, "receive: " + appMessage.getRawHex() + ", CmdCode=" + cmdCode + ", statusCode=" + statusCode);

        switch (cmdCode){

            case MO_CONNECT_CUSTOMER_RESP:
                // A failed connect response triggers a fresh connect request straight away, which
                // still passes through the login check.
                if(StatusCode.SUCCESS.equals(statusCode)){
                    Log.d(Tag, "建立TCP链接成功！");
                }else {
                    // 重新连接服务器
                    connectServer();
                }
                break;
            case MT_UPDATE_ROUTE_RESP:

                try {
                    // The route body holds two 32-hex-character fields (16 bytes each), X and then
                    // Y, and each decodes to UTF-8 decimal text. A body shorter than 64 characters
                    // is not caught here, because only number-format and encoding errors are
                    // handled.
                    double carX = Double.valueOf(new String(ByteUtils.hexStringToBytes(body.substring(0, 32).trim()), "utf-8"));
                    double carY = Double.valueOf(new String(ByteUtils.hexStringToBytes(body.substring(32, 64).trim()), "utf-8"));
                    Log.d(Tag, "carX=" + carX + ", carY=" + carY);
                    Intent intent = new Intent();
                    // Every broadcast from this service uses the class name as its action, so
                    // receivers tell them apart by extras: carX/carY, arrived or loadCustomer.
                    intent.setAction(getClass().getName());
                    intent.putExtra("carX", carX);
                    intent.putExtra("carY", carY);
                    sendBroadcast(intent);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
            case MT_NOTIFY_DISPATCH_RESP:
                try {
                    // The first 4 hex characters give the content length in bytes as hex, and
                    // doubling it gives hex characters. For example, "000C" means 12 bytes, read
                    // from characters 4 to 28.
                    int length = Integer.parseInt(body.substring(0, 4).trim(), 16) * 2;
                    String messageContent = new String(ByteUtils.hexStringToBytes(body.substring(4, 4 + length)), "utf-8").trim();

                    Intent intent = new Intent();
                    intent.setClass(this, SentCarNotificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("content", messageContent);
                    // The push's sequence number travels with the intent because the respondNofity
                    // methods send their acknowledgement under the sequence number passed to them,
                    // rather than taking a new one.
                    intent.putExtra("seqNo", appMessage.getSeqNo());
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case MT_NOTIFY_RIDE_RESP:
                try {
                    int length = Integer.parseInt(body.substring(0, 4).trim(), 16) * 2;
                    String messageContent = new String(ByteUtils.hexStringToBytes(body.substring(4, 4 + length)), "utf-8").trim();

                    // 车辆到达 发出提示
                    notificationUtil.notifyCarArrive();

                    Intent intent = new Intent();
                    intent.setClass(this, GetOnCarNotificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("content", messageContent);
                    intent.putExtra("seqNo", appMessage.getSeqNo());
                    startActivity(intent);

                    // 发出车辆到达广播
                    Intent arrivedIntent = new Intent();
                    // Alongside the activity, listeners on this action get arrived=true, so open
                    // screens can react without the notification.
                    arrivedIntent.setAction(getClass().getName());
                    arrivedIntent.putExtra("arrived", true);
                    sendBroadcast(arrivedIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case MT_LOAD_CUSTOMER_RESP:
                try {
                    int length = Integer.parseInt(body.substring(0, 4).trim(), 16) * 2;
                    String messageContent = new String(ByteUtils.hexStringToBytes(body.substring(4, 4 + length)), "utf-8").trim();

                    Intent intent = new Intent();
                    intent.setClass(this, LoadCustomerNotificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("content", messageContent);
                    intent.putExtra("seqNo", appMessage.getSeqNo());
                    startActivity(intent);

                    //发出乘客上车广播
                    Intent loadCustomerIntent = new Intent();
                    // Like the ride case, this pairs the activity with a broadcast, here carrying
                    // loadCustomer=true.
                    loadCustomerIntent.setAction(getClass().getName());
                    loadCustomerIntent.putExtra("loadCustomer", true);
                    sendBroadcast(loadCustomerIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case MT_UNLOAD_CUSTOMER_RESP:
                try {
                    // The unload body starts with a 40-hex-character (20-byte) order number,
                    // followed by the 4-character length at 40 to 44 and then the content from 44.
                    // A length field of "0005" puts the content at characters 44 to 54.
                    String orderNo = new String(ByteUtils.hexStringToBytes(body.substring(0, 40)), "utf-8").trim();
                    int length = Integer.parseInt(body.substring(40, 44).trim(), 16) * 2;
                    String messageContent = new String(ByteUtils.hexStringToBytes(body.substring(44, 44 + length)), "utf-8").trim();

                    Intent intent = new Intent();
                    intent.setClass(this, GetOffCarNotificationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    intent.putExtra("orderNo", orderNo);
                    intent.putExtra("content", messageContent);
                    intent.putExtra("seqNo", appMessage.getSeqNo());
                    startActivity(intent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            default:

                break;
        }
    }

    /** 连接服务器 */
    private void connectServer(){
        try {
            // Each request gets a fresh sequence number and an empty body; replies echo the push's.
            AppMessage appMessage = new AppMessage(BusinessCode.MO_CONNECT_CUSTOMER_REQ, getSeqNo(), new byte[0]);
            sendMessageToServer(appMessage.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  发送应答上车通知
     * @param seqNo
     */
    public void respondNofityRide(int seqNo){
        try {
            // The acknowledgement reuses the sequence number of the push it answers and sends an
            // empty body.
            AppMessage appMessage = new AppMessage(BusinessCode.MT_NOTIFY_RIDE_REQ,  seqNo, new byte[0]);
            sendMessageToServer(appMessage.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送应答下车通知
     * @param seqNo
     */
    public void respondNofityGetOffCar(int seqNo) {
    	try {
    		AppMessage appMessage = new AppMessage(BusinessCode.MT_UNLOAD_CUSTOMER_REQ, seqNo, new byte[0]);
    	    sendMessageToServer(appMessage.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 发送应答装载乘客通知
     *@param seqNo
     */
    public void respondNofityLoad(int seqNo) {
    	try {
    		AppMessage appMessage = new AppMessage(BusinessCode.MT_LOAD_CUSTOMER_REQ, seqNo, new byte[0]);
    	    sendMessageToServer(appMessage.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
   
    
    
    /**
     * 发送应答派车通知
     *@param seqNo
     */
    public void respondNofityDispatch(int seqNo) {
    	try {
    		AppMessage appMessage = new AppMessage(BusinessCode.MT_NOTIFY_DISPATCH_REQ, seqNo, new byte[0]);
    	    sendMessageToServer(appMessage.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    
	@Override
	protected void connectedHandle() {
		// Each time this hook runs, a connect request goes out with a new sequence number.
		connectServer();
	}

    @Override
    protected void sendPulse() {
        // Pulses stop once the app has exited. Otherwise each pulse takes a new sequence number,
        // which advances the stored counter even when the logged-out check then drops the message.
        if(((ExpandApplication)getApplication()).isExitedApp()){
            return;
        }else{
            try {
                AppMessage appMessage = new AppMessage(BusinessCode.MO_PULSE_CUSTOMER_REQ, getSeqNo(), new byte[0]);
                sendMessageToServer(appMessage.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取序列号
     * @return
     */
    private synchronized int getSeqNo() {
        // The counter starts at 1 when nothing is stored yet, and the next value is saved before
        // this one is returned. Because commit writes synchronously and the method is
        // synchronized, two callers on this instance never get the same number. Past
        // Integer.MAX_VALUE, seqNo+1 wraps to a negative value.
        SharedPreferences sp = getSharedPreferences();
        int seqNo = sp.getInt(SEQ_NO, 1);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SEQ_NO, seqNo+1);
        editor.commit();
        return  seqNo;
    }

    /**
     * MODE_PRIVATE limits the file to this app, and any code in the app that opens the same file
     * name shares the SEQ_NO counter.
     */
    private SharedPreferences getSharedPreferences() {
        // The file is named after the Application class from the manifest.
        return getSharedPreferences(getApplicationInfo().name, Context.MODE_PRIVATE);
    }
}
