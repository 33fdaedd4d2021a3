package com.galnovan.DCASManager;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

public class CasPackage {
	private static final String TAG = "CasPackage";

	public static void removePackage(Context context, String packageLocation, IPackageDeleteObserver deleteObserver)
	{
		try {
			PackageManager packageManager = context.getPackageManager();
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
	
	public static void installPackage(Context context, String packageLocation, IPackageInstallObserver installObserver)
	{
		Log.i( TAG, "install package from: file://"+packageLocation );

		int installFlags = 0;
		File dwlFile = new File(packageLocation);
		Uri packageURI = Uri.fromFile(dwlFile);
		
		PackageParser packageParser = new PackageParser(packageLocation);
		DisplayMetrics metrics = new DisplayMetrics();
		metrics.setToDefaults();
		PackageParser.Package pkg = packageParser.parsePackage(dwlFile, packageLocation, metrics, 0);
		if ( pkg != null ) {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo pkgInfo = null;
			try {
				pkgInfo = packageManager.getPackageInfo(pkg.applicationInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			}
			catch (PackageManager.NameNotFoundException e) { }

			if ( pkgInfo != null ) {
				installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
			}
			
			packageManager.installPackage(packageURI, installObserver, installFlags, null);
		}
		else {
			Log.i(TAG, "cannot get package info for: "+packageLocation);
		}
	}
}
