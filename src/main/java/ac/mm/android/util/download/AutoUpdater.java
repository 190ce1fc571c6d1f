package ac.mm.android.util.download;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a file from a URL into a storage folder while showing a progress dialog, then opens
 * the downloaded file as an Android package to install it. showDownloadDialog must be called
 * first, because the worker thread and the handler both use the dialog it creates. A worker thread
 * writes the file and stores progress, mSavePath and the outcome in fields. It then posts messages
 * to mHandler, which updates the dialog and, when the download ends, calls installApk. The cancel
 * button only sets cancelUpdate, which the worker thread checks after each chunk.
 */
public class AutoUpdater{
	
	/* 下载中 */
	private static final int DOWNLOAD = 1;
	/* 下载结束 */
	private static final int DOWNLOAD_FINISH = 2;
	/* 下载保存路径 */
	private String mSavePath;
	/* 记录进度条数量 */
	private int progress;
	/* 是否取消更新 */
	private boolean cancelUpdate = false;
	
	private Context mContext;
	private ProgressDialog mDownloadDialog;
	/**
	 * name is the file name used both when saving and when installing; url is the download source.
	 */
	private String name,url;
	
	public AutoUpdater(Context context,String name,String url){
		this.mContext=context;
		this.name=name;
		this.url=url;
	}
	
	public void showDownloadDialog(){

		mDownloadDialog = new ProgressDialog(mContext);
		mDownloadDialog.setTitle("正在下载安装包...");
		// The dialog cannot be dismissed by back or by touching outside it, so the cancel button
		// is the only way for the user to stop the download.
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setCanceledOnTouchOutside(false);
   		mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
   		mDownloadDialog.setIndeterminate(false);
   		mDownloadDialog.setMax(100);
   		mDownloadDialog.setProgress(0);
		mDownloadDialog.setButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		mDownloadDialog.show();

		downloadApk();
	}

	private void downloadApk() {
        new downloadApkThread().start();
	}

    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
            	FileOutputStream fos;
            	// Saves to the files folder on external storage when it is mounted, and otherwise
            	// to the app's private files folder.
            	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    mSavePath = Environment.getExternalStorageDirectory() + "/files";
                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        // mkdir creates only the last folder in the path and relies on the storage
                        // root already existing.
                        file.mkdir();
                    }
                    File apkFile = new File(mSavePath, name);
                    fos= new FileOutputStream(apkFile);
                }else{
                	mSavePath = "data/data/" + mContext.getPackageName()+ "/files";
                	// World-readable mode lets another app, such as the installer, open the file
                	// stored in private storage.
                	fos=mContext.openFileOutput(name, Context.MODE_WORLD_READABLE);

                }//默认下载在手机上，如果有SD卡，则下载到SD卡上
                
                URL url = new URL(AutoUpdater.this.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                int count = 0;
                byte buf[] = new byte[1024];

                do {
                    int numread = is.read(buf);
                    count += numread;
                    // progress is a percentage. For example, with length 2048, a first read of
                    // 1024 bytes gives 50. It is computed before the end-of-stream check below.
                    progress = (int) (((float) count / length) * 100);
                    mHandler.sendEmptyMessage(DOWNLOAD);
                    // A non-positive read means the stream has ended. DOWNLOAD_FINISH is the only
                    // path that leads to installation.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                        break;
                    }
                    fos.write(buf, 0, numread);
                    fos.flush();
                } while (!cancelUpdate);
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after success, cancel or an I/O error alike, so the dialog always closes.
            mDownloadDialog.dismiss();
        }
    };


	private void installApk() {
		// Rebuilds the same path the worker thread wrote to. If the download failed before the
		// file was created, this returns without doing anything.
		File apkfile = new File(mSavePath, name);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Passing this MIME type with ACTION_VIEW hands the file to the system's package
		// installer.
		i.setDataAndType(Uri.fromFile(apkfile),"application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mDownloadDialog.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			default:
				break;
			}
		};
	};
}
