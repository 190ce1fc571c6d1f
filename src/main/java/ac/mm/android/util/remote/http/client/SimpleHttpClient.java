/*
 * Sends GET, form POST and XML requests through an HttpClient chosen by Mode, always with the
 * application's cookie context, and hands most responses to StatusHandler to turn into bytes. A
 * server-failure MMAndroidException or an IOException opens the NetworkUtil error screen, and when
 * that blocking call returns true the same method calls itself again, so retries recurse for as
 * long as it keeps returning true. fetchGet and fetchPost add a _t timestamp parameter, and on
 * IOException they first pass the URL through checkRepeat, which aborts with
 * LaunchForRepeatException for URLs found in repeatUrlMap; this class only reads that map and
 * exposes it through getRepeatUrlMap.
 */
package ac.mm.android.util.remote.http.client;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.exception.MMAndroidException;
import ac.mm.android.exception.StackTraceLogger;
import ac.mm.android.util.coder.Decoder;
import ac.mm.android.util.coder.impl.JsonObjectCoder;
import ac.mm.android.util.remote.NetworkUtil;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class SimpleHttpClient {

  private ExpandApplication app;
  private HttpClient httpClient;
  private StatusHandler statusHandler;
  private NetworkUtil networkUtil;
  /**
   * Keys must match URLs as checkRepeat strips them, e.g. "/a?x=1" for a request that went out as
   * "/a?x=1&_t=123".
   */
  private Map<String, Object> repeatUrlMap = new HashMap<String, Object>();

  public static final String Tag = "QR_SimpleHttpClient";
  private Decoder<String, Void, Map<String, Object>> jsonObjectCoder;

  public SimpleHttpClient(ExpandApplication app) {
    this(app, Mode.ASYNC_TASK);
  }

  public SimpleHttpClient(ExpandApplication app, Mode mode) {
    this.app = app;
    this.statusHandler = new StatusHandler(app);
    this.networkUtil = new NetworkUtil(app);
    // A null mode throws NullPointerException here; ASYNC_TASK, the one-argument default, uses the
    // application's Android client.
    switch (mode) {
      case NO_ASYNC_TASK:
        this.httpClient = app.getDefaultHttpClient();
        break;
      case ASYNC_TASK:
        this.httpClient = app.getAndroidHttpClient();
        break;
    }
  }

  public static enum Mode {
    NO_ASYNC_TASK, ASYNC_TASK
  };

  /**
   * 获得远程网站的字节码
   * 
   * @param map 参数
   */
  public byte[] fetchBytes(String url, Map<String, String> map) {
    // Any non-null map, even an empty one, makes the request a POST.
    if (map == null) {
      return fetchGet(url);
    }
    return fetchPost(url, map);
  }

  /**
   * 返回网页文本数据
   * 
   * @param map 参数
   */
  public String fetchString(String url, Map<String, String> map) {
    // Returns null when no bytes came back, which includes statuses other than 200.
    String htmlString = null;
    byte[] contentByte = this.fetchBytes(url, map);
    if (null == contentByte) {
      Log.d(Tag, "content is null");
    } else {
      try {
        // Always decoded as UTF-8, whatever charset the response declares.
        htmlString = new String(contentByte, "utf-8");
        Log.d(Tag, htmlString);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return htmlString;
  }

  /**
   * 获取远程JSON对象
   * 
   * @param map 参数
   */
  public Map<String, Object> fetchJsonObject(String url, Map<String, String> map) {
    String content = null;
    Map<String, Object> jsonObject = null;
    content = fetchString(url, map);
    if (content != null) {
      // The decoder is created on first use and reused by later calls on this client.
      if (jsonObjectCoder == null) {
        jsonObjectCoder = new JsonObjectCoder<Object>();
      }
      jsonObject = jsonObjectCoder.decode(content, null);
    }
    return jsonObject;
  }

  /**
   * Plain GET with no _t parameter and no checkRepeat; map reaches only StatusHandler, which
   * passes it on for download-type responses.
   */
  public byte[] fetchFile(String url, Map<String, ?> map) {
    byte[] content = null;
    Log.d(Tag, url);
    HttpGet httpGet = new HttpGet(url);
    try {
      HttpResponse response = httpClient.execute(httpGet, app.getCookieHttpContext());
      content = statusHandler.handleStatus(response, url, map);
    } catch (MMAndroidException e) {
      e.printStackTrace();
      if (MMAndroidException.SERVER_FAIL_STATUS_CODE == e.getStatusCode()) {
        boolean isRepeat = false;
        // When app.isDebug() the exception's message is shown; otherwise null selects
        // NetworkUtil's default text.
        if (app.isDebug()) {
          isRepeat = networkUtil.handleConnectException(e.getMessage());
        } else {
          isRepeat = networkUtil.handleConnectException(null);
        }
        if (isRepeat) {
          content = this.fetchFile(url, map);
        }
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();

    } catch (ClientProtocolException e) {
      e.printStackTrace();

    } catch (IOException e) {
      e.printStackTrace();
      if (networkUtil.handleConnectException(null)) {
        content = this.fetchFile(url, map);
      }
    }
    return content;
  }

  /**
   * http请求get方式
   * 
   * @param url 请求URL
   */
  private byte[] fetchGet(String url) {
    byte[] content = null;
    // Cache-busting parameter: "/a" becomes "/a?_t=123" and "/a?x=1" becomes "/a?x=1&_t=123".
    url = (url.indexOf("?") != -1) ? (url + "&_t=" + System.currentTimeMillis()) : (url
        + "?_t=" + System.currentTimeMillis());
    Log.d(Tag, url);

    try {
      HttpGet httpget = new HttpGet(url);
      HttpResponse response = httpClient.execute(httpget, app.getCookieHttpContext());

      content = statusHandler.handleStatus(response, url, null);
    } catch (MMAndroidException e) {
      StackTraceLogger.logStackTrace(e, Tag);
      if (MMAndroidException.SERVER_FAIL_STATUS_CODE == e.getStatusCode()) {
        boolean isRepeat = false;
        if (app.isDebug()) {
          isRepeat = networkUtil.handleConnectException(e.getMessage());
        } else {
          isRepeat = networkUtil.handleConnectException(null);
        }
        if (isRepeat) {
          // The retry gets the already stamped URL, so a second _t is added: "/a?_t=1" becomes
          // "/a?_t=1&_t=2".
          content = this.fetchGet(url);
        }
      }
    } catch (IllegalStateException e) {
      StackTraceLogger.logStackTrace(e, Tag);
    } catch (IOException e) {
      StackTraceLogger.logStackTrace(e, Tag);
      // Strips the stamp so the retry carries one _t; a LaunchForRepeatException thrown here
      // escapes the method, since it is raised inside a catch block.
      String checkUrl = checkRepeat(url, e);
      if (networkUtil.handleConnectException(null)) {
        content = this.fetchGet(checkUrl);
      }
    }
    return content;
  }

  /**
   * http请求post方式
   * 
   * @param url 请求URL
   * @param map 请求参数
   */
  private byte[] fetchPost(String url, Map<String, String> map) {
    // Writes into the caller's map, which must therefore be mutable; a retry reuses it and simply
    // overwrites _t.
    map.put("_t", String.valueOf(System.currentTimeMillis()));
    Log.d(Tag, url);
    Log.d(Tag, "post parameters: "+map.toString());
    try {

      HttpPost httpPost = new HttpPost(url);
      List<NameValuePair> paraList = new ArrayList<NameValuePair>();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        paraList.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
      }
      // Form field order follows the map's iteration order.
      httpPost.setEntity(new UrlEncodedFormEntity(paraList, "UTF-8"));
      HttpResponse response = httpClient.execute(httpPost, app.getCookieHttpContext());
      return statusHandler.handleStatus(response, url, map);

    } catch (MMAndroidException e) {
      e.printStackTrace();
      boolean isRepeat = false;
      if (MMAndroidException.SERVER_FAIL_STATUS_CODE == e.getStatusCode()) {
        if (app.isDebug()) {
          isRepeat = networkUtil.handleConnectException(e.getMessage());
        } else {
          isRepeat = networkUtil.handleConnectException(null);
        }
        if (isRepeat) {
          return this.fetchPost(url, map);
        }
      }
    } catch (IllegalStateException e) {
      StackTraceLogger.logStackTrace(e, Tag);
    } catch (IOException e) {
      StackTraceLogger.logStackTrace(e, Tag);
      // The stamp is in the form body, so checkRepeat only strips a _t that was already in the
      // caller's URL.
      String checkUrl = checkRepeat(url, e);
      if (networkUtil.handleConnectException(null)) {
        return this.fetchPost(checkUrl, map);
      }
    }
    // Reached only for failures that are not retried; a non-200 status returns null from
    // handleStatus above instead.
    return null;
  }

  /**
   * 检查重复
   * 
   * @param url 网址
   * @param e 异常
   */
  private String checkRepeat(String url, IOException e) {

    // "&_t=" is tried first: "/a?x=1&_t=5" gives "/a?x=1" and "/a?_t=5" gives "/a"; a match at
    // index 0 is left in place.
    int byIndex = url.indexOf("&_t=");
    if (byIndex > 0) {
      url = url.substring(0, byIndex);
    } else {
      byIndex = url.indexOf("?_t=");
      if (byIndex > 0) {
        url = url.substring(0, byIndex);
      }
    }
    // LaunchForRepeatException is unchecked, so it propagates to the caller instead of showing the
    // retry prompt.
    if (repeatUrlMap.containsKey(url)) {
      throw new LaunchForRepeatException(url, e);
    }
    return url;
  }

  public StatusHandler getStatusHandler() {
    return this.statusHandler;
  }

  /**
   * Reads the status itself instead of using StatusHandler, so gzip and download handling do not
   * apply. On 200 the entity is returned unconsumed and the caller must read or consume it; any
   * other status consumes it and returns null.
   */
  public HttpEntity fetchEntity(String url, Map<String, String> map) {
    HttpEntity entity = null;
    Log.d(Tag, url);
    HttpGet httpGet = new HttpGet(url);
    try {
      HttpResponse response = httpClient.execute(httpGet, app.getCookieHttpContext());
      int status = response.getStatusLine().getStatusCode();
      if (status != HttpStatus.SC_OK) {
        Log.w("fetchEntity", "Error " + status + " while retrieving Entity from " + url);
        if (response.getEntity() != null) {
          response.getEntity().consumeContent();
        }
      } else {
        entity = response.getEntity();
      }
    } catch (MMAndroidException e) {
      e.printStackTrace();
      if (MMAndroidException.SERVER_FAIL_STATUS_CODE == e.getStatusCode()) {
          boolean isRepeat = false;
         if (app.isDebug()) {
           isRepeat=this.networkUtil.handleConnectException(e.getMessage());
         } else {
           isRepeat=this.networkUtil.handleConnectException(null);
         }
         if (isRepeat) {
           entity = this.fetchEntity(url, map);
         }
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      if (this.networkUtil.handleConnectException(null)) {
        entity = this.fetchEntity(url, map);
      }
    }
    return entity;
  }

  /**
   * 请求XML返回String
   * 
   * @param url 请求URL
   * @param xmlString xml文本
   * @return 返回xml文本
   */
  public String fetchXml(String url, String xmlString) {
    String result = null;
    Log.d(Tag, url);
    try {
      HttpPost httpPost = new HttpPost(url);
      // The XML text is sent as given, encoded as UTF-8, with no _t parameter.
      httpPost.setEntity(new StringEntity(xmlString, "UTF-8"));
      HttpResponse httpResponse = httpClient.execute(httpPost, app.getCookieHttpContext());
      byte[] contentByte = statusHandler.handleStatus(httpResponse, url, null);
      if (null!=contentByte) {
        result= new String(contentByte,"utf-8");
      }
    } catch (MMAndroidException e) {
      e.printStackTrace();
      if (MMAndroidException.SERVER_FAIL_STATUS_CODE == e.getStatusCode()) {
        boolean isRepeat = false;
        if (app.isDebug()) {
          isRepeat=this.networkUtil.handleConnectException(e.getMessage());
        } else {
          isRepeat=this.networkUtil.handleConnectException(null);
        }
        if (isRepeat) {
          result = this.fetchXml(url, xmlString);
        }
      }
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      if (this.networkUtil.handleConnectException(null)) {
        result = this.fetchXml(url, xmlString);
      }
    }
    return result;
  }

  /**
   * Returns the live map, so entries put by callers take effect in checkRepeat.
   */
  public Map<String, Object> getRepeatUrlMap() {
    return repeatUrlMap;
  }
}
