/*
 * Checks device connectivity and, on a connection problem, opens HandleErrorActivity with a
 * message, and when offline a network-settings Button, packed into a Bundle. When offline, any
 * message from the caller is replaced by the settings prompt. The blocking overload attaches a
 * ThreadBinder to the Intent and waits in ThreadBlocker.block, whose boolean result is returned as
 * the retry decision; the other paths return false or nothing.
 */
package ac.mm.android.util.remote;

import ac.mm.android.activity.HandleErrorActivity;
import ac.mm.android.app.ExpandApplication;
import ac.mm.android.thread.ThreadBinder;
import ac.mm.android.thread.ThreadBlocker;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

public class NetworkUtil {

  /**
   * Waits on the ThreadBinder sent with each blocking error screen; it is built once per
   * NetworkUtil from the application's thread-binder observable.
   */
  private ThreadBlocker threadBlocker;

  public NetworkUtil(ExpandApplication context) {
    this.context = context;
    this.threadBlocker = new ThreadBlocker(context.getThreadBinderObservable());
  }

  private ExpandApplication context;


  /**
   * 检查网络
   * 
   */
  public boolean isConnectInternet() {
    boolean connected = false;
    ConnectivityManager conManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (null != conManager) {
      NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
      // An active network that is available and in state CONNECTED is required before the scan;
      // with no active network the result is false even if another network is connected.
      if (null != networkInfo && networkInfo.isAvailable() &&
          networkInfo.getState() == NetworkInfo.State.CONNECTED &&
          "CONNECTED".equalsIgnoreCase(networkInfo.getState().name())) {
        NetworkInfo[] netinfo = conManager.getAllNetworkInfo();
        if (netinfo != null) {
          for (int index = 0; index < netinfo.length; index++) {
            if ((netinfo[index] != null) && (netinfo[index].isConnected())) {
              return true;
            }
          }
        }
      }
    }
    return connected;
  }

  /**
   * Acts only when offline, never blocks and reports nothing back.
   */
  public void handleConnectException() {
    if (!isConnectInternet()) {
      Bundle bundle = new Bundle();
      setupSetNetworkBundle(bundle);
      Intent intent = createHandleErrorActivityIntent();
      intent.putExtras(bundle);
      context.startActivity(intent);
    }
  }

  public boolean handleConnectException(String content) {
    return handleConnectException(content, true, true);
  }

  /**
   * 连接异常处理
   * 
   * @param content 提示内容
   * @param isBlock 是否阻塞
   * @param showTip 提示信息
   */
  public boolean handleConnectException(String content, Boolean isBlock, Boolean showTip) {
    // isBlock is unboxed on every call and showTip only when online with blank content, so a null
    // in those cases throws NullPointerException.
    Intent intent = createHandleErrorActivityIntent();
    Bundle bundle = new Bundle();
    if (!isConnectInternet()) {
      setupSetNetworkBundle(bundle);
    } else {
      // Content is trimmed, so "  retry  " is sent as "retry"; a whitespace-only string counts as
      // empty and falls to the default text, or to no content key at all when showTip is false.
      if (null != content && !"".equals(content.trim())) {
        bundle.putString("content", content.trim());
      } else if (showTip) {
        bundle.putString("content",
            "连接服务器异常，您可以：\n\n*检查互联网连接状况，重新启动您正在使用的网络\n\n*点击重试，重新向服务器发送请求");
      }

    }
    boolean isRepeat = false;
    // The calling thread stays inside threadBlocker.block until it returns; only this branch can
    // make the method return true.
    if (isBlock) {
      ThreadBinder threadBinder = new ThreadBinder();
      bundle.putParcelable("THREAD_BINDER", threadBinder);
      intent.putExtras(bundle);
      context.startActivity(intent);
      isRepeat = this.threadBlocker.block(threadBinder);
    } else {
      intent.putExtras(bundle);
      context.startActivity(intent);
    }
    return isRepeat;
  }

  private void setupSetNetworkBundle(Bundle bundle) {
    bundle.putString("content", "没有连接互联网，请设置网络");
    HandleErrorActivity.Button button = new HandleErrorActivity.Button();
    button.action = Settings.ACTION_WIRELESS_SETTINGS;
    button.text = "设置网络                ";
    bundle.putSerializable("button", button);
  }

  private Intent createHandleErrorActivityIntent() {
    Intent intent = new Intent(context, HandleErrorActivity.class);
    // The context is the Application, and Android requires NEW_TASK to start an activity from a
    // non-Activity context; NO_USER_ACTION keeps the current activity from getting
    // onUserLeaveHint.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    return intent;
  }
}
