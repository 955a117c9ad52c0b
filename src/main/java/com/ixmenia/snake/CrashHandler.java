/*
 * Sets itself as the process-wide handler for uncaught exceptions. On a crash it collects the app
 * version and the Build fields, writes them with the stack trace to a private .cr file, shows a
 * toast, schedules SplashActivity to restart and kills the process. init must run first, because
 * it supplies the context the other methods use. Reports stay on disk until sendCrashReports
 * uploads them in name order and deletes each one the server accepts. deviceInfo is a single map
 * reused across calls, so keys are overwritten rather than added.
 */
package com.ixmenia.snake;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.utils.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录发送错误报告.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Application application;
	private Context appContext;
	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler defaultHandler;
	// 用来存储设备信息和异常信息
	private Map<String, String> deviceInfo = new HashMap<String, String>();

	// 保证只有一个CrashHandler实例
	private CrashHandler() {
	}

	/**
	 * 获取CrashHandler实例 ,单例模式
	 */
	public static CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	/**
	 * 初始化
	 *
	 * @param application
	 */
	public void init(Application application) {
		this.application = application;
		this.appContext = this.application.getApplicationContext();
		// 获取系统默认的UncaughtException处理器
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns true for every input, so control takes the restart branch below.
		if (!handleException(ex) && defaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// The three-second pause gives the toast thread started in handleException time to
				// show before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "Error : ", e);
			}
			// 重启App
			Intent intentNew = SplashActivity.createIntent(appContext);
			// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so this
			// one carries the fresh intent. The alarm fires on wall-clock time one second from
			// now, after the kill below.
			PendingIntent restartIntent = PendingIntent.getActivity(appContext, 0, intentNew, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 *
	 * @param ex
	 * @return 总是返回true
	 */
	private boolean handleException(Throwable ex) {
		if (ex != null) {
			// 收集设备信息
			collectDeviceInfo(appContext);
			// 保存错误报告文件
			saveCrashReport(ex);

			// 使用Toast来显示异常信息
			new Thread() {
				@Override
				public void run() {
					// A Toast needs a Looper on the calling thread, so this worker thread prepares
					// one and loops to keep it alive while the toast shows.
					Looper.prepare();
					Toast.makeText(appContext, "程序出错啦", Toast.LENGTH_LONG).show();
					Looper.loop();
				}
			}.start();
		}
		return true;
	}

	/**
	 * 收集设备参数信息
	 *
	 * @param ctx
	 */
	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			// If the package lookup fails, only the Build fields are added this time.
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				deviceInfo.put("versionName", pi.versionName == null ? "not set" : pi.versionName);
				deviceInfo.put("versionCode", String.valueOf(pi.versionCode));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler", "Error while collect package info", e);
		}
		// 使用反射来收集设备信息.在Build类中包含各种设备信息,
		// 例如: 系统版本号,设备生产商 等帮助调试程序的有用信息
		Field[] fields = Build.class.getDeclaredFields();
		// get(null) reads static fields. Any field whose access or read throws is logged and
		// skipped, and the loop carries on.
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				Object obj = field.get(null);
				if (obj == null) {
					obj = "";
				}
				deviceInfo.put(field.getName(), obj.toString());
				Log.d("CrashHandler", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler", "Error while collect crash info", e);
			}
		}
	}

	/**
	 * 保存错误信息到文件中
	 *
	 * @param ex
	 * @return 返回文件名称, 便于将文件传送到服务器
	 */
	private String saveCrashReport(Throwable ex) {
		String fileName = null;
		StringWriter info = new StringWriter();
		PrintWriter printWriter = new PrintWriter(info);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Walks the cause chain to its end, printing each cause's trace into the same writer.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String result = info.toString();
		printWriter.close();
		// The trace is stored next to the device fields, and everything is written as one
		// key=value line per entry, in HashMap order.
		deviceInfo.put("STACK_TRACE", result);
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}
		FileOutputStream fos = null;
		try {
			long timestamp = System.currentTimeMillis();
			// Files are named crash-<millis>.cr in the app's private files directory. The .cr
			// suffix is what listCrashFiles selects later, and a failed write returns null instead
			// of a name.
			fileName = "crash-" + timestamp + ".cr";
			fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(sb.toString().getBytes());
			fos.flush();
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing report file...", e);
			fileName = null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					Log.e("CrashHandler", "an error occured while closing report file...", e);
				}
			}
		}
		return fileName;
	}

	private void uploadCrashReports(Context ctx) {
		String[] files = listCrashFiles(ctx);
		if (files != null && files.length > 0) {
			// Sorting by name orders reports by their millisecond stamp, because they all share
			// the crash- prefix and stamps with the same number of digits compare the same way as
			// text.
			TreeSet<String> sortedFiles = new TreeSet<String>();
			sortedFiles.addAll(Arrays.asList(files));
			for (String fileName : sortedFiles) {
				File file = new File(ctx.getFilesDir(), fileName);
				uploadCrashFile(file);
			}
		}
	}

	private String[] listCrashFiles(Context ctx) {
		// File.list returns null if the directory cannot be read, which uploadCrashReports checks
		// for.
		return ctx.getFilesDir().list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String fileName) {
				return fileName.endsWith(".cr");
			}
		});
	}

	private void uploadCrashFile(final File file) {
		if (file == null) {
			return;
		}
		// The file is deleted only after a successful upload, so a report that fails is sent again
		// on the next sendCrashReports.
		ApiClient.upload(appContext, file.getAbsolutePath(), new ApiClient.DefaultCallback(appContext) {
			@Override
			public void onSuccess(ApiResponse apiResponse) {
				try {
					file.delete();
				} catch (Exception e) {
					DialogUtils.showToast(appContext, e.getMessage());
				}
			}
		});
	}

	public void sendCrashReports() {
		uploadCrashReports(appContext);
	}
}
