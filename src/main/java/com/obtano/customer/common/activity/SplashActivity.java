/*
 * Drives the launch screen: it shows the installed version name, waits one second, checks for a
 * SIM card, then asks the server through an EndpointClient task whether an update exists. The
 * result map decides the path. On success a pending crash report is sent in the background, and
 * the user either moves straight on or gets an update dialog whose buttons may force the update.
 * On failure a retry dialog loops back into the version check. Moving on restores a saved
 * remember-me cookie into the application cookie store when auto-login is on, then opens
 * DistributorActivity and finishes this screen.
 */
package com.obtano.customer.common.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.communication.PhoneUtil;
import ac.mm.android.util.download.AutoUpdater;
import ac.mm.android.util.graphics.ViewUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.util.AutoLoginUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;

public class SplashActivity extends MBaseActivity {
    /**
     * Created in onCreate before the delayed SIM check is posted, so checkSim can always use it.
     */
    private PhoneUtil phoneUtil;
    /**
     * Holds the loading dialog of the latest version check; each checkAppVersion call replaces it,
     * and the task callback dismisses whichever one was last shown.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ExpandApplication application = (ExpandApplication) getApplication();
        application.setExitedApp(false);
        application.setDebug(false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        phoneUtil = new PhoneUtil(this);

        // If the package lookup fails, the version label keeps its layout text and the launch flow
        // still continues.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView versionView = (TextView) findViewById(R.id.version);
            versionView.setText("版本:   " + pi.versionName + " ");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The one-second delay keeps the splash visible before the SIM check; the Handler is
        // created on the main thread in onCreate, so checkSim and its dialogs run on the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                checkSim();
            }
        }, 1000);
    }

    private void checkSim() {
        // A missing SIM does not stop the flow: confirming goes on to the version check whether or
        // not a card was inserted, and the dialog cannot be cancelled by back or outside touch.
        if (phoneUtil.isAbsentSim()) {
            new AlertDialog.Builder(this).setIcon(R.drawable.alert)
                    .setTitle("没有找到sim卡").setMessage("请插入sim卡后点击确定")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            checkAppVersion();
                        }
                    }).setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            getApp().exitApp();
                        }
                    }).setCancelable(false).show();

        } else {
            checkAppVersion();
        }
    }


    /**
     * Left empty so the back key cannot leave the splash screen while checks or dialogs are
     * pending.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The confirmation has only a confirm button and is not cancelable, so once shown its single
     * action is exiting the application.
     */
    @Override
    protected void exitApp() {
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_more).setTitle(R.string.exit_app).setMessage(R.string.confirm_exit)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((ExpandApplication) getApplication()).exitApp();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Can run many times, since the SIM dialog, the retry dialog and cancelling the update dialog
     * all call back into it. The last argument to ProgressDialog.show makes the spinner
     * cancelable, and cancelling it leads to the exit confirmation rather than to the next screen.
     */
    private void checkAppVersion() {

        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                exitApp();
            }
        });

        new EndpointClient(this) {

            // Runs on the worker thread; the returned map is read below by the keys success,
            // isUpdate, versionInfo, name, appUrl and forceUpdateOriginal.
            protected Map<String, Object> doInBackground(Void... arg0) {
                return updateApp();
            }

            protected void onEndpointClientPostExecute(final Map<String, Object> map) {
                progressDialog.dismiss();
                // A null map or success false both lead to the retry dialog; when success is true
                // the map must also hold isUpdate, and for updates forceUpdateOriginal, as
                // Booleans, because they are unboxed directly.
                if (map != null && (Boolean) map.get("success")) {

                    // The crash report is sent only after the server answered successfully, and
                    // before any navigation or update dialog.
                    sendCrashReport();

                    if (!(Boolean) map.get("isUpdate")) {
                        forward2Switch();
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext()).setIcon(R.drawable.ic_menu_more)
                                .setTitle("发现新版本").setMessage((String) map.get("versionInfo"))
                                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ViewUtil.setupDialogNotDismiss(dialog);
                                                // When installs from unknown sources are off (the
                                                // setting reads 0, which is also the default if it
                                                // is missing), no download starts; the user is sent
                                                // to settings and must tap the update button again
                                                // afterwards.
                                                if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0) {
                                                    // Below API 14 the user is pointed to application
                                                    // settings, from 14 on to security settings, so the
                                                    // target screen is chosen by SDK level.
                                                    if (Build.VERSION.SDK_INT <14) {
                                                        new AlertDialog.Builder(getContext()).setIcon(R.drawable.alert)
                                                                .setTitle("更新提示")
                                                                .setMessage("请先在应用程序设置中勾选“未知来源”选项")
                                                                .setPositiveButton("应用程序设置", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        Intent intent = new Intent();
                                                                        intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                                                                        startActivity(intent);
                                                                    }
                                                                })
                                                                .setNegativeButton(R.string.cancel, null)
                                                                .setCancelable(false)
                                                                .show();
                                                        }else {
                                                            new AlertDialog.Builder(getContext()).setIcon(R.drawable.alert)
                                                                    .setTitle("更新提示")
                                                                    .setMessage("请先在安全设置中勾选“未知来源”选项")
                                                                    .setPositiveButton("安全设置", new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                                            Intent intent = new Intent();
                                                                            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                                                                            startActivity(intent);
                                                                        }
                                                                    })
                                                                    .setNegativeButton(R.string.cancel, null)
                                                                    .setCancelable(false)
                                                                    .show();
                                                        }

                                                } else {
                                                    // The download file name is the server's name value
                                                    // plus ".apk", e.g. a name of "customer" gives
                                                    // "customer.apk".
                                                    new AutoUpdater(getContext(), map.get("name") + ".apk", (String) map.get("appUrl")).showDownloadDialog();
                                                }
                                            }
                                        }
                                ).setCancelable(true);
                        // When forceUpdateOriginal is true the later-update choice is replaced
                        // with exit, so the user cannot skip the update and continue to the next
                        // screen.
                        if (!(Boolean)map.get("forceUpdateOriginal")) {
                            alertDialogBuilder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ViewUtil.setupDialogCanDismiss(dialog);
                                    forward2Switch();
                                }
                            });
                        } else {
                            alertDialogBuilder.setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    exitApp();
                                }
                            });
                        }
                        // Cancelling the update dialog by back or outside touch reruns the whole
                        // version check with a new loading dialog instead of continuing.
                        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                checkAppVersion();
                            }
                        });
                        alertDialogBuilder.show();
                    }
                } else {
                    // Shown both when the request failed and when the server replied without
                    // success.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext()).setIcon(R.drawable.alert)
                            .setTitle(R.string.server_busy).setMessage(R.string.confirm_retry)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    checkAppVersion();
                                }
                            }).setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    exitApp();
                                }
                            }).setCancelable(true);
                    alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            checkAppVersion();
                        }
                    });
                    alertDialogBuilder.show();
                }
            }

        }.execute();
    }

    private void forward2Switch() {
        // The empty default stands for no stored cookie; in that case nothing is restored even if
        // auto-login is enabled.
        String cookie = getSharedPreferences().getString(PassengerTcpService.SPRING_SECURITY_REMEMBER_ME_COOKIE, "");
        if (AutoLoginUtil.isAutoLogin(SplashActivity.this) && !TextUtils.isEmpty(cookie)){
            BasicClientCookie basicClientCookie = new BasicClientCookie(PassengerTcpService.SPRING_SECURITY_REMEMBER_ME_COOKIE,
                    cookie);
            try {
                // The cookie domain is the host of the configured domain URL; if that string is
                // malformed the cookie is still added, without a domain.
                basicClientCookie.setDomain(new URL(getString(R.string.domain)).getHost());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            getApp().getCookieStore().addCookie(basicClientCookie);
        }
        // finish removes the splash from the back stack, so back from the next screen does not
        // return here.
        startActivity(new Intent(SplashActivity.this, DistributorActivity.class).putExtra("showImage", true));
        finish();
    }

    private void sendCrashReport(){
        // A report is sent only when it has non-whitespace content.
        final String crashReport = ((ExpandApplication)getApplication()).getCrashReport();
        if (crashReport != null && !"".equals(crashReport.trim())){
            // Runs on a plain thread because the HTTP call blocks; the report is cleared only
            // after the server confirms success, so a failed send keeps it for the next launch.
            Thread sendCrashThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("errorInfo", crashReport);
                    Map<String, Object> result = ((ExpandApplication)getApplicationContext()).getDefaultSimpleHttpClient()
                            .fetchJsonObject(getString(R.string.domain) + getString(R.string.send_crash_report_url), map);
                    if (result != null && (Boolean)result.get("success")){
                        ((ExpandApplication)getApplication()).clearCrashReport();
                    }
                }
            });
            sendCrashThread.start();
        }
    }

}
