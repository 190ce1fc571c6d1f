/*
 * Converts an HttpResponse into a byte array according to its status code, consuming the response
 * entity on every path, in finally blocks where reading can throw. For 200 responses a gzip
 * Content-Encoding is checked first and the body decompressed; otherwise a download-type
 * Content-Type sends the stream, file name, md5Coder header and length to writeFilesAndSendMessage
 * together with filePath and returns null; any other 200 body is read whole. filePath is set at
 * construction or through setFilePath and applies to later downloads.
 */
package ac.mm.android.util.remote.http.client;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.exception.MMAndroidException;
import ac.mm.android.util.resource.impl.IOUtils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Status code processing
 * 
 */
public class StatusHandler {

  public ExpandApplication context;
  // 保存地址
  private String filePath;
  private static final int SUCCESS_STATUS_CODE = 200;
  private static final int NOT_MODIFY_STATUS_CODE = 304;
  private static final int FAIL_STATUS_CODE = 500;
  private static final String CONTENT_TYPE = "application/x-download;charset=UTF-8";
  private static final String FILE_NAME = "attachment;filename=";

  private static final String MD5_CODE = "md5Coder";
  private static final String GZIP_ENCODE = "gzip";
  public static final String PERCENTPROGRESS = "percent";

  public StatusHandler(ExpandApplication applicationContext) {
    this(applicationContext, null);
  }

  public StatusHandler(ExpandApplication application, String filePath) {
    context = application;
    this.filePath = filePath;
  }

  /**
   * Only 200 and 500 are read. Any other status consumes the entity and returns null. A 500
   * with a body becomes an MMAndroidException carrying the body decoded as UTF-8. A 500 without a
   * body returns null.
   */
  public byte[] handleStatus(HttpResponse response, String url, Map<String, ?> map) throws IllegalStateException,
      IOException {
    byte[] content = null;
    switch (response.getStatusLine().getStatusCode()) {
      case SUCCESS_STATUS_CODE:
        HttpEntity entity = null;
        // Gzip wins over the download check, so a gzip-encoded download is returned as
        // decompressed bytes and nothing goes to the writer.
        if (isGzip(response)) {
          entity = response.getEntity();
          if (entity != null) {
            try {
              content = IOUtils.toBytes(new GZIPInputStream(getStream(entity)));
            } finally {
              entity.consumeContent();
            }
          }
        } else {
          if (isDownloadType(response)) {
            try {
              entity = response.getEntity();
              if (entity == null) {
                // break leaves the switch after the finally block runs, so the result is null.
                break;
              }
              InputStream instream = getStream(entity);
              // Length, file name and MD5 all come from response headers; the return value stays
              // null for downloads.
              this.writeFilesAndSendMessage(this.context, instream, this.getContentLength(response), filePath,
                  getFileName(response), getMd5Code(response), map);
            } finally {
              if (entity != null) {
                entity.consumeContent();
              }
            }

          } else {
            try {
              entity = response.getEntity();

              if (entity == null) {
                break;
              }
              InputStream instream = getStream(entity);
              content = IOUtils.toBytes(instream);
            } finally {
              if (entity != null) {
                entity.consumeContent();
              }
            }

          }
        }
        break;
      case FAIL_STATUS_CODE:
        // The variable declared in the 200 case is still in scope here but unassigned, so it must
        // be set before use.
        entity = null;
        try {
          entity = response.getEntity();
          if (entity != null) {
            InputStream instream = getStream(entity);
              // The finally block below consumes the entity before the exception propagates.
              throw new MMAndroidException(StatusHandler.FAIL_STATUS_CODE,new String(IOUtils.toBytes(instream),"utf-8"));
          }
        } finally {
          if (entity != null) {
            entity.consumeContent();
          }
        }
        break;
      default:
        if (response.getEntity() != null) {
          response.getEntity().consumeContent();
        }
        break;
    }
    return content;
  }

  private InputStream getStream(HttpEntity entity) throws IllegalStateException, IOException {
    return entity.getContent();
  }

  private void showUserLoginActivity() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
      }
    }.execute();
  }

  private void showUserNoActivationActivity() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
      }
    }.execute();

  }

  private void showUserInsufficientFundsActivity() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
      }
    }.execute();
  }

  // Determine
  // Content-Encoding:gzip

  private boolean isGzip(HttpResponse response) {
    Header[] headers = response.getHeaders("Content-Encoding");
    for (Header header : headers) {
      // Exact, case-sensitive match: "gzip" counts, but "GZIP" or "gzip, deflate" do not.
      if (GZIP_ENCODE.equals(header.getValue())) {
        return true;
      }
    }
    return false;
  }

  // isDownloadType
  private boolean isDownloadType(HttpResponse response) {
    Header[] headers = response.getHeaders("Content-Type");
    for (Header header : headers) {
      // Exact match, so "application/x-download; charset=UTF-8" with a space is not treated as a
      // download.
      if (CONTENT_TYPE.equals(header.getValue())) {
        return true;
      }
    }
    return false;
  }

  private String getFileName(HttpResponse response) {
    String fileName = null;
    // Only the first Content-Disposition header is used, and its first 20 characters are cut
    // without checking them: "attachment;filename=a.zip" gives "a.zip", while a value shorter than
    // 20 characters throws StringIndexOutOfBoundsException.
    Header[] headers = response.getHeaders("Content-Disposition");
    for (Header header : headers) {
      // 获取名称
      fileName =
          header.getValue().substring(FILE_NAME.length(), header.getValue().length());
      break;
    }
    return fileName;
  }

  private String getMd5Code(HttpResponse response) {
    // The first header named md5Coder wins; with none the result is null.
    Header[] headers = response.getHeaders(MD5_CODE);
    String md5Coder = null;
    for (Header header : headers) {
      md5Coder = header.getValue();
      break;
    }
    return md5Coder;
  }

  private long getContentLength(HttpResponse response) {
    Header[] headers = response.getHeaders("Content-Length");
    long contentLength = 0;
    for (Header header : headers) {
      // With no Content-Length header the length is 0; a non-numeric value throws
      // NumberFormatException.
      contentLength = Long.valueOf(header.getValue());
      break;
    }
    return contentLength;
  }

  // Does nothing; downloaded content is not written anywhere.
  private void writeFilesAndSendMessage(Context context, InputStream in, long contentLength,
      String path, String fileName, String md5Code, Map<String, ?> params) {
  }

  public String getFilePath() {
    return filePath;
  }

  /**
   * Changes the destination passed on for download responses handled after this call.
   */
  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
}
