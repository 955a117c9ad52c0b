/*
 * Runs the in-app update flow. checkUpdate asks the server for the latest version and reports it
 * through UpdateCallback, and showUpdateInfoDlg shows its details. update then takes one of three
 * paths: it opens the download link in a viewer when no external storage is mounted, installs an
 * APK already on disk, or queues a DownloadManager download. CompleteReceiver handles the finished
 * download by looking up the file's local URI and passing it to setup, which starts the package
 * installer through getFilePathUri.
 */
package com.ixmenia.utils;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;

import java.io.File;
import java.util.Date;

public class UpdateManager {
	private DownloadManager downloadManager;
	private Context ctx;
	/**
	 * Holds the id of the last download queued by update. It is static, so it outlives the manager
	 * instance.
	 */
	public static long downloadId = 0L;//全局的

	/**
	 * Gson fills this from the check response. hasUpdate 1 means a newer version exists, and
	 * forceUpdate 0 means the user may postpone it.
	 */
	public class VersionInfo {
		public String versionName;
		public int version;
		public String url;
		public String releaseNote;
		public int forceUpdate;
		public int hasUpdate;
		public Date releaseTime;
	}

	public interface UpdateCallback {
		public void checkUpdateCompleted(Boolean hasUpdate, VersionInfo version);
		public void onDownloadStart();
	}

	private static void loge(String msg)
	{
		Logger.error("update", msg);
	}
	private static void logd(String msg)
	{
		Logger.debug("update", msg);
	}

	private UpdateCallback callback;

	public UpdateManager(Context context, UpdateCallback callback) {
		ctx = context;
		this.callback = callback;
	}

	public void checkUpdate() 
	{
		String url = "/package/checkUpdate?platform=1&version=19";
		ApiClient.get(ctx, url, null,
				new ApiClient.DefaultCallback(ctx) {

					@Override
					public void onSuccess(ApiResponse response) {
						VersionInfo version = GsonFactory
								.createGson().fromJson(response.data, VersionInfo.class);
						if( version.hasUpdate == 1) {
							callback.checkUpdateCompleted(true, version);
						} else {
							callback.checkUpdateCompleted(false, null);
						}
					}

					@Override
					public void onFailed(ApiResponse r) {

					}
				}
				);
	}

	public void showUpdateInfoDlg(final VersionInfo updateInfo) {
		String verText = "新版本号：" + updateInfo.versionName;
		// formatDate gives an empty string when releaseTime is null, so the line then shows no
		// date.
		verText += "\n发布日期：" + StringUtils.formatDate("yyyy年MM月dd日",updateInfo.releaseTime);
		verText += "\n更新说明：\n" + updateInfo.releaseNote;

		if( updateInfo.forceUpdate == 0) {
			DialogUtils.showTwoButtonDialog(ctx, "发现新版本", verText, "马上升级", "下次再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					update(updateInfo);
				}
			});
		} else { //强制更新，不能取消对话框
			// In the forced case both buttons start the update, and the dialog cannot be cancelled
			// by the back key or an outside touch.
			Dialog dlg = DialogUtils.showCustomDialog(ctx, "发现新版本", verText, "马上升级", "立即升级",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							update(updateInfo);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							update(updateInfo);
						}
					}
			);
			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
		}
	}

	public void update(VersionInfo updateInfo) 
	{
		downloadManager = (DownloadManager) ctx
			    .getSystemService(Context.DOWNLOAD_SERVICE);

		String url = updateInfo.url;
		Uri resource = Uri.parse(url);


		//外部存储不可用时用浏览器打开；否则安装包已存在则直接安装，不存在则开始下载
		File externalDir = null;
		// The public Downloads directory is used only when external storage is mounted; otherwise
		// externalDir stays null and the link opens in a viewer activity.
		boolean ext = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if( ext )
		{
			externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}

		if( externalDir == null )
		{
			Intent intent = new Intent(Intent.ACTION_VIEW,resource);
			ctx.startActivity(intent);
		}
		else {
			DownloadManager.Request request = new DownloadManager.Request(
					resource);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(MimeTypeMap
					.getFileExtensionFromUrl(url));
			// The MIME type comes from the URL's extension, such as .apk; it may be null for an
			// unknown extension.
			request.setMimeType(type);

			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setVisibleInDownloadsUi(true);
			String root = externalDir.getAbsolutePath();
			// The name carries both version code and version name, so version 20 with versionName
			// 2.1 ends in _20_2.1.apk. Each release therefore maps to its own file, and a repeat
			// update finds and reuses it.
			String filename = "yibuapp_"+updateInfo.version+"_"+updateInfo.versionName+".apk";

			File dest = new File(root+"/"+filename);
			if( dest.exists() )
			{
				// An APK for this release already in Downloads is installed at once, with no new
				// download.
				UpdateManager.setup(ctx, dest.getAbsolutePath());
			}
			else {
				request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, filename);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
				request.setTitle("壹步");
				downloadId = downloadManager.enqueue(request);
				callback.onDownloadStart();
			}
		}

	}


	public static class CompleteReceiver extends BroadcastReceiver {
		private DownloadManager downloadManager;

		@Override
		public void onReceive(Context context, Intent intent) {
			//判断是否下载完成的广播
		 	String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				//获取下载的id
				long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				//自动安装apk
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadApkId);
				downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
				Cursor cursor = downloadManager.query(query);
				// An empty cursor means no install is started.
				if(cursor.moveToFirst()){
					UpdateManager.setup(context, cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
				}
				cursor.close();
			} else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
			}
		}
	}

	public static void setup(Context context,String localPath) {
		if (localPath != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK is needed because the context may belong to a receiver or the
			// application rather than an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(getFilePathUri(context, localPath),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	public static Uri getFilePathUri(Context context, String path)
	{
		if(path.startsWith("content:"))
		{
			logd("path start with content: " + path);
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor actualimagecursor = context.getContentResolver().query(Uri.parse(path), proj,null,null,null);
			try {
				actualimagecursor.moveToFirst();
				path = actualimagecursor.getString(actualimagecursor.getColumnIndex(proj[0]));
			} finally {
				actualimagecursor.close();
			}
		}

		if(!path.startsWith("file://"))
		{
			path = "file://" + path;
		}
		logd("local path = " + path);
		return Uri.parse(path);
	}

}
