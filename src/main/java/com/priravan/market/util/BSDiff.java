/*
 * Loads a native bspatch library once per process and runs binary patches through it. The
 * singleton's constructor looks for the library under the app's data directory and records whether
 * loading worked. isNativeEnabled reports that flag, and bspatchSafe refuses to run unless it is
 * set, then passes the old, new and patch paths to the native call.
 */
package com.priravan.market.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.priravan.common.util.LogUtils;

import java.io.File;

public class BSDiff {
    private static BSDiff sInstance;
    private boolean mNativeLoaded = false;
    /**
     * Load errors, including an UnsatisfiedLinkError from System.load, are caught here, so
     * construction never throws and only leaves mNativeLoaded false.
     */
    private BSDiff(Context context){
    	try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			File libDir = new File(info.applicationInfo.dataDir, "lib");
			File lib = new File(libDir.getAbsolutePath() + "/libbspatch_az.so");
			if(lib.exists()){
				System.load(lib.getAbsolutePath());
				mNativeLoaded = true;
			} else {
				LogUtils.w(lib + " is not exists!!");
			}
		} catch(Throwable e) {
			mNativeLoaded = false;
			LogUtils.w(e);
		}
    }
    public static BSDiff getInstance(Context c){
    	// Only the first caller's Context is used; contexts passed later are ignored.
    	if(sInstance == null){
    		sInstance = new BSDiff(c);
    	}
    	return sInstance;
    }
    public boolean isNativeEnabled(){
    	LogUtils.d("mNativeLoaded = " + mNativeLoaded);
    	return mNativeLoaded;
    }
    /**
     * Throws when the library was not loaded, and when the native call throws or returns a
     * non-zero status, after logging it.
     */
    public void bspatchSafe(String oldf, String newf, String patchf) throws Throwable {
    	LogUtils.e("mNativeLoaded " + mNativeLoaded);
        if(!mNativeLoaded){
            throw new Exception("Failed to load native bspatch lib!");
        }		
		try {
			LogUtils.markStart("");
			// The native argv order is old file, new file, patch file, and a status of 0 means
			// success.
			int status = bspatch(new String[]{oldf, newf, patchf});
			LogUtils.elapsed("Native Patch Over!");
			if (status != 0) {
				throw new Exception("Native patch failed with status " + status);
			}
		} catch (Throwable e) {
			LogUtils.w(e);
			throw e;
		} 
    }
    public static native int bspatch(String[] argv) throws Throwable;
}
