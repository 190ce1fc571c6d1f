/*
 * Application subclass that builds the app-wide services once in onCreate and hands them out
 * through getters. These include the activity registry, a notification helper, a thread-binder
 * observable, a network helper, a shared cookie context, two Apache HTTP clients and two
 * SimpleHttpClient instances. Activities reach them by casting getApplication(), as BaseActivity
 * does for push and pop. exitApp sets the exited flag, finishes every registered activity and
 * cancels the running notification. HandleErrorActivity reads that flag to close itself.
 */
package ac.mm.android.app;

import ac.mm.android.activity.ActivityManager;
import ac.mm.android.exception.MUncaughtExceptionHandler;
import ac.mm.android.thread.ThreadBinderObservable;
import ac.mm.android.util.communication.NotificationUtil;
import ac.mm.android.util.download.image.ImageDownloader;
import ac.mm.android.util.remote.NetworkUtil;
import ac.mm.android.util.remote.http.client.SimpleHttpClient;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class ExpandApplication extends Application {

	private static final String TAG = "ExpandApplication";

	private MUncaughtExceptionHandler mUncaughtExceptionHandler;

	private ActivityManager activityManager;

	// 上下文参数和cookie实例
	private HttpContext cookieHttpContext;

	private HttpClient defaultHttpClient;
	private HttpClient androidHttpClient;

	private SimpleHttpClient asyncSimpleHttpClient;
	private SimpleHttpClient defaultSimpleHttpClient;

	private ImageDownloader imageDownloader;

	private ThreadBinderObservable threadBinderObservable;

	private boolean exitedApp;
	private boolean debug;

	private NetworkUtil networkUtil;
	private NotificationUtil notificationUtil;

	private String userAgent;

	@Override
	public void onCreate() {
		// debug is read only here, so calling setDebug after onCreate does not change whether the
		// crash handler gets installed.
		if (!debug) {
			mUncaughtExceptionHandler = MUncaughtExceptionHandler
					.getInstance(this);
		}
		super.onCreate();
		// This call also creates the registry's static map, which push and pop need.
		activityManager = ActivityManager.getActivityManager();
		notificationUtil = new NotificationUtil(this);
		threadBinderObservable = new ThreadBinderObservable();
		networkUtil = new NetworkUtil(this);
		
		// 创建Cookie容器
		cookieHttpContext = createCookieHttpContext();

		// 创建DefaultHttpClient
		defaultHttpClient = createDefaultHttpClient();
		androidHttpClient = createAndroidHttpClient();
		asyncSimpleHttpClient = new SimpleHttpClient(this);
		defaultSimpleHttpClient = new SimpleHttpClient(this,
				SimpleHttpClient.Mode.NO_ASYNC_TASK);
		imageDownloader = new ImageDownloader(this);
		imageDownloader.setMode(ImageDownloader.Mode.NO_DOWNLOADED_DRAWABLE);
	}

	/**
	 * Builds a context with a fresh in-memory BasicCookieStore; requests run with this context
	 * share its cookies.
	 */
	private HttpContext createCookieHttpContext() {
		HttpContext cookieHttpContext = new BasicHttpContext();
		// 创建一个本地Cookie存储的实例
		cookieHttpContext.setAttribute(ClientContext.COOKIE_STORE,
				new BasicCookieStore());
		return cookieHttpContext;
	}

	/**
	 * 获取指定的Cookie
	 */
	public Cookie getCookieByName(String cookieName) {
		CookieStore cookieStore = getCookieStore();
		Cookie retval = null;
		List<Cookie> cookies = cookieStore.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// Names match case-insensitively and the first match wins, and null is returned
				// when none matches. cookieName must be non-null because the method is called on
				// it.
				if (cookieName.equalsIgnoreCase(cookie.getName())) {
					retval = cookie;
					break;
				}
			}
		}
		return retval;
	}

	public CookieStore getCookieStore() {
		// Returns whatever store setCookieStore put there last, which is the initial
		// BasicCookieStore until it is replaced.
		return (CookieStore) cookieHttpContext
				.getAttribute(ClientContext.COOKIE_STORE);
	}

	public synchronized void setCookieStore(CookieStore cookieStore) {
		// Replacing the store affects every later request that uses this shared context.
		cookieHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	public HttpContext getCookieHttpContext() {
		return cookieHttpContext;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Both clients' connection managers are shut down here.
		shutdownHttpClient();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * 创建DefaultHttpClient对象
	 */
	private HttpClient createDefaultHttpClient() {
		Log.d(TAG, "createHttpClient()...");

		HttpParams params = new BasicHttpParams();

		// 设置一些基本参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, true);
		// ISO-8859-1 is the default content charset for bodies whose encoding is not stated.
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		HttpProtocolParams.setUserAgent(params, getUserAgent());
		// 超时设置
		/* 连接超时 */
		HttpConnectionParams.setConnectionTimeout(params,
				getHttpConnectionTimeout());
		/* 请求超时 */
		HttpConnectionParams.setSoTimeout(params, getHttpSoTimeout());
		HttpConnectionParams.setTcpNoDelay(params, true);

		// 设置我们的HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain and TLS sockets are registered on the default ports 80 and 443.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// 使用线程安全的连接管理来创建HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		// The thread-safe connection manager lets this single client serve requests from several
		// threads.
		return new DefaultHttpClient(conMgr, params);
	}

	protected int getHttpSoTimeout() {
		return 20 * 1000;
	}

	protected int getHttpConnectionTimeout() {
		return 10 * 1000;
	}

	private HttpClient createAndroidHttpClient() {
		Log.d(TAG, "createAndroidHttpClient()...");
		return AndroidHttpClient.newInstance(getUserAgent(), this);
	}

	private void shutdownHttpClient() {
		shutdownHttpClient(defaultHttpClient);
		shutdownHttpClient(androidHttpClient);
	}

	/**
	 * 用来关闭HttpClient连接并释放与连接相关的资源
	 */
	private void shutdownHttpClient(HttpClient httpClient) {
		// Skips clients that were never created or have no connection manager.
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	public HttpClient getAndroidHttpClient() {
		return androidHttpClient;
	}

	public HttpClient getDefaultHttpClient() {
		return defaultHttpClient;
	}

	/**
	 * @return 返回一个异步请求的SimpleHttpClient对象
	 */
	public SimpleHttpClient getAsyncSimpleHttpClient() {
		return asyncSimpleHttpClient;
	}

	/**
	 * @return 返回一个普通的SimpleHttpClient对象
	 */
	public SimpleHttpClient getDefaultSimpleHttpClient() {
		return defaultSimpleHttpClient;
	}

	/**
	 * @return 返回ImageDownloader对象
	 */
	public ImageDownloader getImageDownloader() {
		return imageDownloader;
	}

	/**
	 * @return 获取客户端的UserAgent
	 */
	public String getUserAgent() {
		// Built once and cached. For example, SDK 19 with version code 42 gives "Android
		// 19;<brand> <product>;<package> 42;". If the package lookup fails, the string without the
		// package part is still cached.
		String retval;
		if (userAgent != null) {
			retval = userAgent;
		} else {
			userAgent = "Android " + Build.VERSION.SDK_INT + ";"
					+ Build.BRAND + " " + Build.PRODUCT + ";";
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				userAgent += getPackageName() + " " + packageInfo.versionCode
						+ ";";
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			retval = userAgent;
		}
		return retval;
	}

	/**
	 * 查询升级的必需参数
	 */
	public Map<String, String> queryUpdateAppInfo() {
		// Values sent for an update check; when the package lookup fails, versionCode is simply
		// left out of the map.
		Map<String, String> params = new HashMap<String, String>();
		params.put("packageName", this.getPackageName());
		params.put("platform", "Android");
		params.put("platformApiVersion", String.valueOf(Build.VERSION.SDK_INT));
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES);
			params.put("versionCode", String.valueOf(pi.versionCode));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Plain flag with no logic of its own; false until setNeedUpdate is called.
	 */
	private boolean needUpdate;

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	/**
	 * 获取NetworkUtil实例
	 */
	public NetworkUtil getNetworkUtil() {
		return networkUtil;
	}

	public ThreadBinderObservable getThreadBinderObservable() {
		return threadBinderObservable;
	}

	/**
	 * @return 是否已退出程序
	 */
	public boolean isExitedApp() {
		return exitedApp;
	}

	public void setExitedApp(boolean exitedApp) {
		this.exitedApp = exitedApp;
	}

	/**
	 * @return 是否以Debug模式运行程序
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Debug模式指不装备UncaughtExceptionHandler, 否则相反
	 * 
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * 将Activity从栈中弹出
	 * 
	 * @param popActivity
	 *            需要弹出的Activity
	 */
	public void popActivity(Activity popActivity) {
		activityManager.popActivity(popActivity);
	}

	/**
	 * 结束掉栈中所有的Activity并终止程序
	 */
	public void exitApp() {
		// The flag is set before finishing, so an error screen opened afterwards closes itself
		// instead of showing.
		setExitedApp(true);
		activityManager.finishAllActivities();
		notificationUtil.cancelRunningNotification();
	}

	/**
	 * 将Activity压入栈中
	 * 
	 * @param pushActivity
	 *            需要压入栈的Activity
	 */
	public void pushActivity(Activity pushActivity) {
		activityManager.pushActivity(pushActivity);
	}

	/**
	 * 跟据传进来的名称关闭相应的Activity
	 * 
	 * @param activityName
	 */
	public void finishActivityByName(String activityName) {
		// Uses the registry's substring match, so one name can finish several activities.
		activityManager.finishActivityByName(activityName);
	}

	/**
	 * 获取栈中是底部的Activity
	 */
	public Activity getRootActivity() {
		// Returns the earliest pushed activity still registered, or null when none are.
		return activityManager.getRootActivity();
	}

	/**
	 * @return 获取错误报告
	 */
	public String getCrashReport() {
		// The handler exists only if debug was false during onCreate, so both crash-report methods
		// depend on that.
		return mUncaughtExceptionHandler.getCrashReport();
	}

	public void clearCrashReport() {
		mUncaughtExceptionHandler.clearCrashReport();
	}

}
