/*
 * Uninstalls and installs APK files on disk, reading the package name from each archive.
 * removePackage asks the package manager to uninstall that package, keeping its data, and then
 * deletes the file. installPackage streams the file into a PackageInstaller session and reports
 * the outcome through InstallObserver once the system broadcasts the session result. Nothing is
 * reported when the archive cannot be read or the session fails before commit.
 */
package com.galnovan.DCASManager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

public class CasPackage {
	private static final String TAG = "CasPackage";

	/** Receives the result of installPackage, PackageManager.INSTALL_SUCCEEDED on success. */
	public interface InstallObserver {
		void packageInstalled(String packageName, int returnCode);
	}

	public static void removePackage(Context context, String packageLocation, IPackageDeleteObserver deleteObserver)
	{
		try {
			PackageManager packageManager = context.getPackageManager();
			// Null when the file is not a readable APK; then no uninstall is requested, but the
			// file is still deleted below.
			PackageInfo pi = packageManager.getPackageArchiveInfo(packageLocation, 0);
			if( pi != null )
			{
		    	// uninstall package first
		    	Log.i( TAG, "uninstall package: "+pi.packageName );
		    	packageManager.deletePackage(pi.packageName, deleteObserver, PackageManager.DELETE_KEEP_DATA);
			}
		}
		catch (Exception e) {
			Log.i( TAG, "uninstall package: "+packageLocation + " failed");
			e.printStackTrace();
		}
		
		// then delete the file
		File file = null;
		try {
			Log.i( TAG, "delete file: "+packageLocation );
			file = new File(packageLocation);
			file.delete();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Installs the APK through a PackageInstaller session, which replaces an installed package of
	 * the same name. The session's result broadcast is handed to installObserver.
	 */
	public static void installPackage(Context context, String packageLocation, InstallObserver installObserver)
	{
		Log.i( TAG, "install package from: file://"+packageLocation );

		File dwlFile = new File(packageLocation);
		
		PackageInfo pkg = context.getPackageManager().getPackageArchiveInfo(packageLocation, 0);
		if ( pkg != null ) {
			PackageManager packageManager = context.getPackageManager();
			try {
				PackageInstaller installer = packageManager.getPackageInstaller();
				int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
				PackageInstaller.Session session = installer.openSession(sessionId);
				OutputStream out = session.openWrite(pkg.packageName, 0, dwlFile.length());
				Files.copy(dwlFile.toPath(), out);
				session.fsync(out);
				out.close();
				// The session id makes the action unique, so concurrent installs each reach their
				// own receiver.
				String action = "com.galnovan.dcas.action.INSTALL_RESULT." + sessionId;
				// Registered before commit so the result broadcast is not missed. The receiver
				// unregisters itself on its first broadcast. Any status other than STATUS_SUCCESS,
				// including a missing extra, is reported as INSTALL_FAILED_INTERNAL_ERROR.
				context.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context ctx, Intent intent) {
						context.unregisterReceiver(this);
						int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
						installObserver.packageInstalled(pkg.packageName, status == PackageInstaller.STATUS_SUCCESS ? PackageManager.INSTALL_SUCCEEDED
								: PackageManager.INSTALL_FAILED_INTERNAL_ERROR);
					}
				}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
				// FLAG_MUTABLE lets the installer add the status extras, and setPackage limits
				// delivery to this app.
				session.commit(PendingIntent.getBroadcast(context, sessionId, new Intent(action).setPackage(context.getPackageName()),
						PendingIntent.FLAG_MUTABLE).getIntentSender());
				session.close();
			}
			catch (Exception e) {
				Log.i( TAG, "install package: "+packageLocation + " failed");
				e.printStackTrace();
			}
		}
		else {
			Log.i(TAG, "cannot get package info for: "+packageLocation);
		}
	}
}
