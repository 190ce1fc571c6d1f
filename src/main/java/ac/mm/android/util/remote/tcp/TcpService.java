/*
 * Abstract Android service that keeps one TCP connection to a configured server and runs three
 * background threads. The connection thread connects, calls connectedHandle, then loops on the
 * subclass's receiveServerMessage. The pulse thread calls sendPulse every PULSE_INTERVAL seconds.
 * The watchdog counts timeOutCount down once a second and restarts the connection when it runs
 * out. Every completed receive refills the count and closes the error screen. tcpThreadId marks
 * the one current connection thread, so older threads stop instead of reconnecting. serverDestroy,
 * set in onDestroy, ends all three loops.
 */
package ac.mm.android.util.remote.tcp;

import ac.mm.android.activity.HandleErrorActivity;
import ac.mm.android.activity.TcpHandleErrorActivity;
import ac.mm.android.app.ExpandApplication;
import ac.mm.android.service.LocalService;
import ac.mm.android.util.coder.impl.ByteUtils;
import ac.mm.android.util.resource.impl.IOUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class TcpService extends LocalService {

	public static final String Tag = "QR_TcpService";
	
	/**
	 * Host and port are read by each new connection thread when it connects, so they must be set
	 * before onCreate.
	 */
	protected static String TCP_SERVER_IP;
	
	protected static int TCP_SERVER_PORT;
	
	/**
	 * Seconds a connection thread waits after a failed connect before calling restart.
	 */
	protected static int RECONNECT_INTERVAL = 5;
	
	/**
	 * Replaced on every connect with the new socket's input stream.
	 */
	protected volatile InputStream serverReader;
	
	/**
	 * PULSE_INTERVAL * 2 秒，未取到消息，认为服务死亡
	 */
	protected static int PULSE_INTERVAL;
	
	private volatile PrintStream writer;
	
	private volatile Socket socket;
	
	protected volatile boolean serverDestroy;
	
	/**
	 * Id of the only connection thread allowed to keep running. start overwrites it, which makes
	 * any older thread give up.
	 */
	private volatile long tcpThreadId;
	
	/**
	 * Seconds left before the watchdog treats the server as dead. For example, PULSE_INTERVAL 30
	 * gives 60, counted down to 1 in about 59 seconds.
	 */
	private volatile int timeOutCount;
	
	private Class<? extends Activity> errorActivityClass;

	@Override
	public void onCreate() {
	    super.onCreate();
		serverDestroy = false;
		start();
		pulse();
		// Must come before startTimeOutListener: with the count still 0, the watchdog's inner loop
		// would be skipped and it would show the error screen and restart at once.
		resetTimeOutCount();
		startTimeOutListener();
		Log.d(Tag, "TcpService onCreate");
	}
	
	private void startTimeOutListener() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while(!serverDestroy) {
					while(timeOutCount > 1 && !serverDestroy) {
						try {
							Thread.sleep(1000);
							timeOutCount--;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (serverDestroy) return;
					// Reached only when the count has fallen to 1. Refilling first gives the new
					// connection a full interval before the next restart.
					resetTimeOutCount();
					showErrorActivity();
					restart();
				}
			};
		}).start();
	}
	
	private void resetTimeOutCount() {
		timeOutCount = PULSE_INTERVAL * 2;
	}
	
    /**
     * Synchronized so the watchdog and a reader thread cannot interleave their close and start.
     * The same lock also covers sendMessageToServer.
     */
    public synchronized void restart() {
    	Log.d(Tag, " <-- TCP scoket restart --> ");
    	close();
        start();      
    }
    
    private  void start() {
    	Thread tcpThread = new Thread() {
			public void run() {
				try {
					// Stored in the field as well so close can reach this socket from another
					// thread.
					Socket socket = TcpService.this.socket = new Socket();
		    		socket.setKeepAlive(true);
		    		// Zero means reads block without limit; a silent server is caught by the
		    		// watchdog instead.
		    		socket.setSoTimeout(0);
		    		socket.connect(new InetSocketAddress(TCP_SERVER_IP, TCP_SERVER_PORT));
	        		serverReader = socket.getInputStream();
	        		writer = new PrintStream(socket.getOutputStream(), true, "utf-8");
	        		connectedHandle();
				    Log.d(Tag, "connect " + TCP_SERVER_IP + ":" + TCP_SERVER_PORT + "[tcpThreadId:" + this.getId() + "]");
	        		// Stops once the service is destroyed or a restart has started a newer thread
	        		// with a different id.
	        		while (!serverDestroy && (tcpThreadId == this.getId())) {
	        			try {
	        				int code = receiveServerMessage();
	        				// code 为 -1 时重新连接
	        				if(tcpThreadId != this.getId() || serverDestroy) {
	        					return;
	        				} else if(-1 == code) {
	        					Log.d(Tag, "receive " + code);
	        					restart();
	        					return;
	        				}
	        				// Any result other than -1 counts as proof the server is alive.
	        				resetTimeOutCount();
	        				// Finishes the error screen the watchdog may have shown, using the
	        				// custom class when one is set, otherwise the default class.
	        				if(errorActivityClass != null) {
	        					((ExpandApplication)getApplication()).finishActivityByName(errorActivityClass.getName());
	        				} else {
	        					((ExpandApplication)getApplication()).finishActivityByName(TcpHandleErrorActivity.class.getName());
	        				}
	        			} catch (IOException e) {
	        				// A broken stream fails every read, so it reconnects as for -1.
	        				e.printStackTrace();
	        				if(tcpThreadId == this.getId() && !serverDestroy) {
	        					restart();
	        				}
	        				return;
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
		            }
	        	} catch (Exception e) {
					// Failed to create or connect the socket. For example, with RECONNECT_INTERVAL
					// 5 the thread sleeps 5000 ms, then restarts only if it is still current and
					// the service is alive.
					e.printStackTrace();
					try {
						Thread.sleep(RECONNECT_INTERVAL * 1000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// 如果不是自己线程，放弃连接机会
					if(tcpThreadId == this.getId() && !serverDestroy) {
						restart();
					}
				}
			}
		};
		// Recorded before the thread starts so the new thread's own id check at the top of its
		// loop already passes.
		this.tcpThreadId = tcpThread.getId();
		tcpThread.start();
        Log.d(Tag, " <-- tcpThreadId : " + tcpThreadId + " --> ");
    }
    
    protected abstract void connectedHandle();
    
    protected abstract int receiveServerMessage() throws IOException;
    
    public void showErrorActivity() {
    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);   
        // Shows the error screen only when this app's own package owns the top running task.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity; // Only one. 
        
        if(getApplication().getPackageName().equals(cn.getPackageName())) {
        	Intent intent = new Intent();
            // NEW_TASK is needed because the activity is started from a service context, not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            if(errorActivityClass == null) {
            	// The default screen gets a button aimed at the data roaming settings and a
            	// connection-timeout message.
            	intent.setClass(this, TcpHandleErrorActivity.class);
            	intent.putExtra("buttonComponent", new ComponentName("com.android.phone","com.android.phone.Settings"));
	        	Bundle bundle = new Bundle();
	        	HandleErrorActivity.Button button = new HandleErrorActivity.Button();
	        	button.action = android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS;
	        	button.text = "设置网络                ";
	        	bundle.putSerializable("button", button);
	        	bundle.putString("content", "连接服务器超时，请检查互联网连接状况，重新启动您正在使用的网络");
	        	intent.putExtras(bundle);
        	} else {
        		intent.setClass(this, this.errorActivityClass);
        	}
        	startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Background loops read this flag and end on their next pass. It is set before close, so
        // the reader woken by close does not reconnect.
        serverDestroy = true;
        close();
        Log.d(Tag, "TcpService onDestroy");
    }
    
    private void pulse() {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverDestroy) {
					try {
						// Sleeps before sending, so the first pulse goes out one full interval
						// after creation. Exceptions from sendPulse are logged and the loop
						// continues.
						Thread.sleep(PULSE_INTERVAL * 1000);
						sendPulse();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
    }
    
    protected abstract void sendPulse();
    
    private void close() {
    	try {
			// Shuts down both directions of the current socket. If that throws, for example
			// because the socket is null or unconnected, the reader and writer are closed directly
			// instead. The socket itself is closed either way.
			socket.shutdownInput();
			socket.shutdownOutput();
		} catch (Exception e) {
			e.printStackTrace();
			IOUtils.closeQuietly(serverReader);
			IOUtils.closeQuietly(writer);
		}
    	IOUtils.closeQuietly(socket);
    	Log.d(Tag, " <-- TCP scoket close --> ");
    }
    
    public void setErrorActivityClass(Class<? extends Activity> errorActivityClass) {
		this.errorActivityClass = errorActivityClass;
	}
    
    public synchronized void sendMessageToServer(byte[] msg) {
    	try {
    		// PrintStream does not throw IOException, so failed writes on a broken socket never
    		// reach this catch. A null writer before the first connect is caught here, and the
    		// message is dropped.
    		writer.write(msg);
    	 	writer.flush();
    	 	Log.d(Tag, "send:" + ByteUtils.toHexString(msg));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
}
