/*
 * Brings the app up to a requested version code. A start command gives a download URL and the
 * newest version. A saved package that passes validation is installed at once; otherwise it is
 * downloaded first. Download progress goes to an optional listener set through UpdateBinder.
 * onFinish checks the file again, reports the result and messages resultHandler, which shows a
 * toast and opens the installer on success. A package is valid only if its package name and full
 * signature set match the installed app and its version code is at least the requested one. The
 * service stops itself after launching the installer or when the download ends.
 */
package com.zalratec.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.zalratec.control.DownloadManager;
import com.utils.log.Log.Logger;
import com.utils.io.StoragePaths;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateService extends Service {
    private String downloadUrl = null;
    /**
     * Every start command rewrites these fields. The download callbacks read them later, so a
     * second start during a download changes what the first download is checked against.
     */
    private int newestVersion = 0;
    private int currentVersion = 0;
    //the file receive the apk.
    private File apkFile = null;
    private UpdateListener callback = null;

    @Override
    public IBinder onBind(Intent intent) {
        return new UpdateBinder();
    }

    public class UpdateBinder extends Binder {
        public void setListener(UpdateListener c) {
            callback = c;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(getApplicationContext(), R.string.download_success, Toast.LENGTH_LONG).show();
                    //安装
                    installApk(apkFile);
                    break;
                case -1:
                    Toast.makeText(getApplicationContext(), R.string.download_fail_apk_file, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    //下载管理监听器
    private DownloadManager.DownloadCallback downloadListener = new DownloadManager.DownloadCallback() {
        @Override
        public void onProgress(int progress) {
            if (callback != null) {
                callback.onProgress(progress);
            }
        }

        @Override
        public void onSuccess(int task, String data) {
        }

        @Override
        public void onFail(int id, int error) {
        }

        @Override
        public void onFinish(boolean success) {
            Message msg = resultHandler.obtainMessage();
            // The file is validated again because a successful download alone does not show that
            // the saved file is the same package, with the same signatures and a recent enough
            // version.
            if (success && apkFile.exists() && apkFile.isFile() && isApkValid(apkFile.getPath(), newestVersion)) {
                msg.what = 0;

                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                msg.what = -1;

                if (callback != null) {
                    callback.onFailure();
                }
            }
            resultHandler.sendMessage(msg);
            //下载完成,停止服务.
            UpdateService.this.stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no URL or version to act on, so this start is dropped and not
        // sticky.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        currentVersion = ReaderApplication.getPackageInfo().versionCode;

        this.downloadUrl = intent.getStringExtra("downloadUrl");
        // Without this extra, the required version defaults to the installed version code, so a
        // valid package of the same version or newer is accepted.
        this.newestVersion = intent.getIntExtra("newestVersion", currentVersion);
        this.apkFile = new File(StoragePaths.getInstance().getDownloadDir(), "new.apk");

        int result = 0;

        //如果sdcard没挂载或者没安装包，则进入下载流程
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || !apkFile.exists() || !apkFile.isFile() || !isApkValid(apkFile.getPath(), newestVersion)) {
            //new download...
            DownloadManager.DownloadTask req = new DownloadManager.DownloadTask(downloadUrl, apkFile.getAbsolutePath());

            DownloadManager.getInstance().download("package update", req, downloadListener);

            result = super.onStartCommand(intent, flags, startId);
        } else {
            installApk(this.apkFile);
            this.stopSelf();

            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    /**
     * 判断已保存的安装文件是否有效正确.
     *
     * @param currentVersion 需要的最低版本号
     * @return boolean 是否有效
     */
    public boolean isApkValid(final String apkPath, int currentVersion) {
        boolean result = true;
        // Any exception in this block makes the result false, including NameNotFoundException from
        // matchesInstalledPackage.
        try {
            PackageManager pm = this.getPackageManager();
            // GET_SIGNATURES fills info.signatures, which matchesInstalledPackage needs.
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
            Logger.debug("update service", "exist" + info.versionName + ":" + info.versionCode + "vs" + currentVersion);
            if (info == null ||
                    info.versionCode < currentVersion ||
                    !matchesInstalledPackage(pm, info)) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();

            result = false;
        }
        return result;
    }

    private boolean matchesInstalledPackage(PackageManager pm, PackageInfo archive) throws PackageManager.NameNotFoundException {
        if (!getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        // Signatures are compared as sets, so order and repeats are ignored: installed {A, B}
        // matches archive {B, A} but not archive {A}.
        return installed.signatures != null
                && new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
    }

    /**
     * 安装下载好的apk
     */
    public void installApk(File apk) {
        Uri packageURI = Uri.fromFile(apk);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A service is not an activity context, so it needs FLAG_ACTIVITY_NEW_TASK to start an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(packageURI, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    //更新service的监听器
    public static interface UpdateListener {
        public void onProgress(int percent);

        public void onSuccess();

        public void onFailure();
    }
}
