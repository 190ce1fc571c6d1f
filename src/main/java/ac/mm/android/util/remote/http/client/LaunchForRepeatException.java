/*
 * Unchecked exception carrying a URL as its message and the failure that caused it.
 */
package ac.mm.android.util.remote.http.client;

/**
 * 重复请求异常
 */
public class LaunchForRepeatException extends RuntimeException {

  private static final long serialVersionUID = 3145817724065241270L;

  public LaunchForRepeatException(String url,Throwable e) {
    super(url,e);
  }
}
