/*
 * Keeps a set of downloaded CA application packages in a private data folder in step with a list
 * published by a configured HTTP server. After setContext and init, a start-download broadcast
 * queues a sync on a dedicated background thread and repeats it hourly. Each sync compares the
 * local name-version.apk files with the server list, downloads newer packages and writes two
 * plain-text lists: files to delete and files to install. Those lists are not acted on during the
 * sync. The next init reads them, passes each entry to CasPackage for removal or installation, and
 * removes the list files. The two app vectors are shared fields, touched only from the background
 * thread.
 */
package com.galnovan.DCASManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galnovan.idtv.MWConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * One shared instance is both the receiver for the start broadcast and the owner of the sync
 * thread. setContext must be called before init, since init registers the receiver through the
 * stored context.
 */
public class DCASManager extends BroadcastReceiver {

	private static final String TAG = "DCASManager";

	/**
	 * Host, with ":port" appended when a port is configured, and the path of the server's package
	 * list. Both are filled by dcasServerConfigInit during init and used to build every request
	 * URL.
	 */
	private static String DLMSERVER;
	private static String SYNC_PATH;
	/**
	 * Names of the delete and install list files inside dcasDataPath. They are written by
	 * updateCasApp and read and removed by cleanupOrInstallCasApp.
	 */
	private String DELETE_FILE = "deleteFile";
	private String INSTALL_FILE = "installFile";
	
	/**
	 * 1000*60*60 = 3,600,000 ms, so after the first sync one runs each hour.
	 */
	private final long CASAPP_SYNC_INTERVAL_MILLISECONDS = 1000*60*60;
	
	/**
	 * A single worker thread and its handler. Every sync is posted here, so downloads and the
	 * shared vectors are never used by two syncs at once. Both are created in init, so onReceive
	 * and syncCasAppPeriodically need init to have run first.
	 */
	private HandlerThread dlThread;
	private Handler dlHandler;

	private static final String BCT_CA_START = "com.galnovan.dcas.action.START_DOWN";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		//收到开始下载广播后检查更新, 并定时同步
		if (BCT_CA_START.equals(action)) {

			Log.i(TAG, "receive ACTION_BOOT_COMPLETED");
			// a repeated broadcast restarts the sync chain rather than starting another one
			dlHandler.removeCallbacksAndMessages(null);
			dlHandler.post(new Runnable() {
				@Override
				public void run() {
					updateCasApp();
				}
			});
			// The first repeat comes an hour after the immediate run, and each run then
			// reschedules itself through doSyncCasAppPeriodically.
			syncCasAppPeriodically(CASAPP_SYNC_INTERVAL_MILLISECONDS);
		}

	}

	private static DCASManager instance = new DCASManager();

	private DCASManager() { }

	public static DCASManager getInstance() { return instance; }

	public void destroy() {
		ctx.unregisterReceiver(this);
	}

	public void init() {
		dcasManagerInit();
	}

	private Context ctx = null;

	/**
	 * Only the first context is kept and later calls are ignored, so registration and
	 * unregistration use the same context.
	 */
	public void setContext(Context ctx) {
		if (this.ctx != null)
			return;
		this.ctx = ctx;
	}

	/**
	 * Each call starts its own self-renewing chain. Calling it twice yields two interleaved hourly
	 * syncs until the handler queue is cleared, as onReceive does.
	 */
	public void syncCasAppPeriodically(long milliSeconds) {
		dlHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doSyncCasAppPeriodically();
			}
		}, milliSeconds);
	}
	
	/**
	 * The next run is posted after the sync finishes, so the hour is counted from the end of each
	 * sync.
	 */
	private void doSyncCasAppPeriodically() {
		updateCasApp();
		syncCasAppPeriodically(CASAPP_SYNC_INTERVAL_MILLISECONDS);
	}

	
	private void dcasManagerInit() {
		Log.i(TAG, "dcasManagerInit......");

				
		dcasServerConfigInit();
		
		// mkdir creates only the last folder, so MWConfig.MW_DATA_DIR must already exist. Mode
		// 0755 is set only when the folder is newly made.
		dcasDataPath = MWConfig.MW_DATA_DIR + "/dcasmanager/";
		File path = new File(dcasDataPath);
		if (!path.exists()) {
			path.mkdir();
			FileUtils.setPermissions(dcasDataPath, 0755, -1, -1);
		}


		// The handler exists before the receiver is registered, because onReceive posts to it as
		// soon as a broadcast arrives.
		dlThread = new HandlerThread("CASDownload");
		dlThread.start();
		dlHandler = new Handler(dlThread.getLooper());

		IntentFilter filter = new IntentFilter(BCT_CA_START);
		ctx.registerReceiver(this, filter);
		
		//检查是否已有下载过的新版本应用
		cleanupOrInstallCasApp();

		
	}
	
	
	private void dcasServerConfigInit() {
		DCASConfig dcasConfig = DCASConfig.getInstance();
		String serverAddr = dcasConfig.getServerAddr();
		String serverPort = dcasConfig.getServerPort();
		String casInfoPath = dcasConfig.getCasInfoPath();

		// For example, address "host" and port "8080" give "host:8080", while an empty port leaves
		// just "host".
		if ("".equals(serverPort))
			DLMSERVER = serverAddr;
		else
			DLMSERVER = serverAddr + ":" + serverPort;
		SYNC_PATH = casInfoPath;
	}


	/**
	 * Saves one package from dlPath as dcasDataPath+saveName. It returns true only if the transfer
	 * finished and the saved file parses as a package. On any failure the partial file is removed,
	 * so the caller's next attempt starts from nothing.
	 */
	private boolean downloadPackage(final String dlPath, String saveName) {

		Log.i(TAG, "downloadPackage " + dlPath);

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		int length;
		boolean retValue = false;

		File dlFile = null;
		// the name comes from the server's list: the file must stay in the data folder
		if (saveName.indexOf(File.separatorChar) >= 0) {
			Log.i(TAG, "download " + dlPath + " refused, bad name: " + saveName);
			return false;
		}
		try {
			URL url = new URL(dlPath);
			connection = (HttpURLConnection) url.openConnection();
			dlFile = new File(dcasDataPath + saveName);
			dlFile.createNewFile();
			output = new FileOutputStream(dlFile);

			// HttpURLConnection throws here for HTTP error statuses, which lands in the catch and
			// leaves retValue false.
			input = connection.getInputStream();
			// download the file
			byte[] b = new byte[4096];
			while ((length = input.read(b)) != -1) {
				output.write(b, 0, length);
			}
			retValue = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failure while flushing or closing the output also counts as a failed download,
			// even after the whole body was read.
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {
				retValue = false;
				e.printStackTrace();
			}
		}

		if (retValue) {
			Log.i(TAG, "downlaod " + dlPath + " success.");
			FileUtils.setPermissions(dcasDataPath + saveName, 0644, -1, -1);
		} else {
			try {
				if (dlFile != null)
					dlFile.delete();
			} catch (Exception e) { }
			Log.i(TAG, "download " + dlPath + " failed.");
		}
		
		// checkApk can still turn a completed download into false, deleting the file.
		if (retValue)
			return checkApk(dcasDataPath + saveName);
		else
			return retValue;
	}

	/**
	 * Parses the archive with PackageManager.getPackageArchiveInfo. An unreadable file is deleted
	 * and false returned, so only parseable packages stay in the folder and get listed for
	 * installation.
	 */
	private boolean checkApk(String apkName) {

		PackageManager pm = ctx.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(apkName, 0);
		if (info == null) {
			Log.i(TAG, "cannot parse package: " + apkName + ", delete it");
			try {
				File file = new File(apkName);
				file.delete();
			} catch (Exception e) {
				Log.i(TAG, "delete: " + apkName + ", failed for " + e);
			}
			return false;
		}
		Log.i(TAG, "Package '" + apkName + "', name=" + info.packageName + ", version=" + info.versionName);

		return true;
	}

	
	private String dcasDataPath;

	/**
	 * Both vectors are cleared at the start and end of each updateCasApp, so they hold data only
	 * while a sync runs.
	 */
	private Vector<CasAppInfo> lastAppInfo = new Vector<CasAppInfo>();//从服务器同步得到的最新apk.
	private Vector<CasAppInfo> curAppInfo = new Vector<CasAppInfo>(); //当前安装的apk.


	/**
	 * Runs one sync pass on the worker thread: it reads local files, fetches the server list,
	 * downloads what is missing, then writes the delete and install lists. If the folder is
	 * missing or the server cannot be read, it returns before writing either list, so lists from
	 * an earlier pass stay for the next init.
	 */
	private void updateCasApp() {

		Vector<CasAppInfo> deletAppInfo = new Vector<CasAppInfo>(); //保存需要删除的apk
		Vector<CasAppInfo> installAppInfo = new Vector<CasAppInfo>(); //保存需要安装的apk
		curAppInfo.clear();
		lastAppInfo.clear();

		File[] curApks = null;

		File path = new File(dcasDataPath);
		if (!path.exists()) 
			return;

		// 找出当前已经安装的apk, 并解析出apk文件名的各个部分
		try {
			curApks = path.listFiles(new FileFilter() {
				@Override
				public boolean accept(File f) {
					if (f.isFile() && f.getName().endsWith(".apk"))
						return true;
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Names are split on '-': "abc_ca-2.1.apk" gives name "abc_ca" and version "2.1", and any
		// parts after the second are dropped. A name without '-' throws on fi[1] and is only
		// logged, so that file is ignored in this pass.
		for (int i=0; i < curApks.length; i++) {

			String[] fi = null;
			try {
				String tmp = curApks[i].getName();
				int idx = tmp.lastIndexOf(".apk");
				// A bare ".apk" gives idx 0 and is skipped.
				if (idx < 1)
					continue;
				tmp = tmp.substring(0, idx);
				fi = tmp.split("-");

				curAppInfo.add(new CasAppInfo(fi[0], fi[1], ""));			
				Log.i(TAG, "current apk: name=" + fi[0] + ", version=" + fi[1]);
			} catch (Exception e) {
				Log.i(TAG, "apk file name: " + curApks[i].getName() + " seem's not saved by dlmanager");
			}
		}

		String syncUrl = "http://" + DLMSERVER + SYNC_PATH;
		StringBuffer sb=null;
		HttpURLConnection connection = null;
		try {
			//从服务器读取最新apk信息.
			InputStream input = null;

			URL url = new URL(syncUrl);
			connection = (HttpURLConnection)url.openConnection();

			input = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line = null;
			sb = new StringBuffer();
			// readLine drops line breaks, so the parser receives the whole list as one unbroken
			// string.
			while ((line=reader.readLine()) != null) {
				sb.append(line);
			}
			connection.disconnect();

		} catch (Exception e) {
			Log.i(TAG, "syncUrl: " + syncUrl);
			e.printStackTrace();
			if (connection != null)
				connection.disconnect();
			return;
		}

		if (sb != null) {
			//解析最新apk信息
			CasAppInfoParser parser = new CasAppInfoParser(sb);
			parser.parse(lastAppInfo);
			parser = null;
			int size = lastAppInfo.size();
			for (int i = 0; i < size; i++) {
				CasAppInfo ai = lastAppInfo.elementAt(i);
				//用'_'替换'-', 'HUST-CA'与apk在手机上安装后的名称保持一致.
				ai.appName = ai.appName.replace('-', '_');

				// Because stored names carry no '-', the first '-' in the saved "name-version.apk"
				// marks where the version starts when the next pass splits it.
				int jsize = curAppInfo.size();
				for (int j = 0; j < jsize; j++) {
					CasAppInfo aj = curAppInfo.elementAt(j);
					if (aj.appName.equals(ai.appName)) {
						// 如果当前安装的软件apk版本对应于服务器的最新版本，则不需要重复下载.
						if (aj.version.equals(ai.version)) {
							// Only entries whose status is still NOT_START_DL are downloaded
							// below, so a matching local name and version skips the download.
							ai.status = CasAppInfo.NOT_NEEDED_DL;
							break;
						}
					}
				}
				Log.i(TAG, "last apk: name=" + ai.appName + ", version=" + ai.version + ", status=" + ai.status);
			}
		}


		// 根据lastAppInfo中的版本信息, 下载apk.
		int size = lastAppInfo.size();
		for (int i = 0; i < size; i++) {

			CasAppInfo ai = lastAppInfo.elementAt(i);
			if (ai.status == CasAppInfo.NOT_START_DL) {
				Log.i(TAG, "downloading " + ai.dlPath);
				// Up to three attempts are made. After each failure the status is FAILED_DL, and
				// the first success sets SUCCESS_DL and stops. A package that fails all three
				// stays FAILED_DL and is neither installed nor allowed to replace the local copy.
				for (int tryCnt = 0; tryCnt < 3; tryCnt++) {
					boolean success = downloadPackage("http://" + DLMSERVER + ai.dlPath, ai.appName + "-" + ai.version + ".apk");
					if (success) {
						ai.status = CasAppInfo.SUCCESS_DL;
						break;
					}
					ai.status = CasAppInfo.FAILED_DL;
				}
			}
		}

		
		// 找出需要删除的apk和需要安装的apk, 处理应该放到下次开机重启阶段进行.
		size = curAppInfo.size();
		// A local file is listed for deletion when the server no longer names the app (the inner
		// loop ends with j == jsize), or when a different version was just downloaded. If that
		// download failed, the old file is kept.
		for (int i = 0; i < size; i++) {
			CasAppInfo ci = curAppInfo.elementAt(i);
			
			int jsize = lastAppInfo.size();
			int j = 0;
			for (j = 0; j < jsize; j++) {	//先检查本地的apk是否已经过期
				CasAppInfo li = lastAppInfo.elementAt(j);
				if (ci.appName.equals(li.appName)) {
					if (li.status == CasAppInfo.SUCCESS_DL) {
						/*delete expired or dirty apk if have new version*/
						if (!ci.version.equals(li.version)) 
							deletAppInfo.add(ci);
					}
					break;
				}
			}

			if (j == jsize)  //当前安装的apk已经过期
				deletAppInfo.add(ci);
		}
		
		// Only packages downloaded in this pass are listed for installation; ones already present
		// with the server's version are not reinstalled.
		size = lastAppInfo.size();
		for (int i = 0; i < size; i++) {
			CasAppInfo li = lastAppInfo.elementAt(i);
			if (li.status == CasAppInfo.SUCCESS_DL) {
				installAppInfo.add(li);
			}
		}

		//将待删除的apk和待安装的apk信息保存在deleFile和installFile中, 并在下次重启时检查. 
		try {
			Vector<CasAppInfo> appInfo[] = new Vector[2];
			appInfo[0] = deletAppInfo;
			appInfo[1] = installAppInfo;
			String name[] = new String[2];
			name[0] = DELETE_FILE;
			name[1] = INSTALL_FILE;
			// Each non-empty list replaces its file, one "name-version.apk" per line. An empty
			// list leaves any earlier file untouched.
			for (int j = 0; j < 2; j++) {
				size = appInfo[j].size();
				if (size > 0) {
					File file = new File(dcasDataPath+name[j]);
					file.createNewFile();
					OutputStream output = null;
					output = new FileOutputStream(file);
					try {
						for (int i = 0; i < size; i++) {
							CasAppInfo di = appInfo[j].elementAt(i);
							String fname = di.appName + "-" + di.version + ".apk";
							output.write(fname.getBytes(), 0, fname.length());
							fname = "\n";
							output.write(fname.getBytes(), 0, fname.length());
						}
						output.flush();
					} finally {
						output.close();
					}

					FileUtils.setPermissions(dcasDataPath+name[j], 0644, -1, -1);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "saving the delete and install lists failed: " + e);
		}
		
		curAppInfo.clear();
		lastAppInfo.clear();
		deletAppInfo.clear();
		installAppInfo.clear();
	}


	/**
	 * Runs during init on the caller's thread. It reads deleteFile and hands each ".apk" line, as
	 * a full path, to CasPackage.removePackage. It then does the same for installFile with
	 * CasPackage.installPackage, deleting each list file after it is read. Only the first read of
	 * up to 2048 bytes is used, and lines not ending in ".apk" are skipped.
	 */
	private void cleanupOrInstallCasApp() {

		FileInputStream input = null;
		String fnames = null;

		File file = new File(dcasDataPath + DELETE_FILE);
		if (file.exists()) {
			try {
				input = new FileInputStream(dcasDataPath + DELETE_FILE);
				byte[] buf = new byte[2048];
				int len = 0;
				len = input.read(buf);
				if (len > 0)
					fnames = new String(buf, 0, len);
				Log.i(TAG, "(del)fnames=" + fnames);
				if (fnames != null) {
					String[] names = fnames.split("\n");
					for (int i = 0; i < names.length; i++) {
						Log.i(TAG, "(del)names[" + i + "]=" + names[i]);
						if (names[i].endsWith(".apk")) {
							Log.i(TAG, "for outdate, delete " + names[i]);
							CasPackage.removePackage(ctx, dcasDataPath + names[i], new PackageDeleteObserver());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (input != null)
						input.close();
				} catch (Exception e) { }
				input = null;
				fnames = null;
			}

			// The list file is removed even when reading it failed, so the same list is not
			// processed on the next start.
			file.delete();
		}

		file = new File(dcasDataPath + INSTALL_FILE);
		if (file.exists()) {

			try {
				input = new FileInputStream(dcasDataPath + INSTALL_FILE);
				byte[] buf = new byte[2048];
				int len = 0;
				len = input.read(buf);
				if (len > 0)
					fnames = new String(buf, 0, len);
				Log.i(TAG, "(inst) fnames=" + fnames);
				if (fnames != null) {
					String[] names = fnames.split("\n");
					for (int i = 0; i < names.length; i++) {
						Log.i(TAG, "(inst) names[" + i + "]=" + names[i]);
						if (names[i].endsWith(".apk")) {
							Log.i(TAG, "for update, install " + names[i]);
							CasPackage.installPackage(ctx, dcasDataPath + names[i], new PackageInstallObserver());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (input != null)
						input.close();
				} catch (Exception e) { }
				input = null;
				fnames = null;
			}

			file.delete();
		}

	}

	class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
		public void packageDeleted(String packageName, int returnCode) {
		}
	}

	/**
	 * On success it broadcasts com.galnovan.dcas.action.EXEC with FLAG_INCLUDE_STOPPED_PACKAGES,
	 * so receivers in apps that were never started still get it, and the install list is deleted
	 * here as well. Other return codes are only logged.
	 */
	class PackageInstallObserver implements CasPackage.InstallObserver {
		public void packageInstalled(String packageName, int returnCode) {
			if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
				Intent intent = new Intent("com.galnovan.dcas.action.EXEC");
				intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				ctx.sendBroadcast(intent);
				Log.i(TAG, "sendBroadcast: com.galnovan.dcas.action.EXEC");
				try {
					File file = new File(dcasDataPath + INSTALL_FILE);
					file.delete();
				} catch (Exception e) {
					Log.i(TAG, "delete installFile failed: " + e);
				}
			} else if (returnCode == PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE){
				Log.i(TAG, "CaApp \"" + packageName + "\" install failed, insufficient storage");
			} else {
				Log.i(TAG, "CaApp \"" + packageName + "\" install failed, error code:" + returnCode);
			}
		}
	}
}
