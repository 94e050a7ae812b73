package com.priratia.vwentrynaviapp.core.jni;

import com.priratia.svwentrynaviapp.mapupload.NdsUpdateManager;

import java.util.List;

/**
 * Static bridge to the native update library. Every Mu_ method except Mu_UpdateStatusCallback is
 * native, so the library must be loaded before the first call, or the JVM throws
 * UnsatisfiedLinkError. No update state is kept on the Java side.
 */
public class NdsIuInterface {
	// source for production region update
    public static final int SOURCE_UNKNOWN                  =0;      // default value to abandon.    
	/**
	 * These are the values for the int source argument, for example in Mu_GetUrUpdateInfoList and
	 * Mu_SyncVersionInRealTime.
	 */
	public static final int SOURCE_OTA                      =1;      // for OTA update    
	public static final int SOURCE_USB                      =2;      // for USB update    
	public static final int SOURCE_PHONE                    =3;      // for phone update
	
	// update step indicates the progress that the update status stopped at last time
	public static final int UPDATE_STEP_NOT_START = 1;    // Default value indicating that the update not start
	/**
	 * The steps rise in stage order: fetch is 2 to 4, validate is 5 to 7 and apply is 8 to 10.
	 * Within each stage the order is in progress, stopped, done. Code that compares steps by size
	 * depends on this ordering, so keep new values in sequence.
	 */
	public static final int UPDATE_STEP_PACKAGE_FETCHING = 2;    // Package fetching is on going.
	public static final int UPDATE_STEP_PACKAGE_FETCH_STOPPED = 3;    // Package fetching stopped unexpectedly.
	public static final int UPDATE_STEP_PACKAGE_READY = 4;    // Ready to validate or apply the package
	public static final int UPDATE_STEP_PACKAGE_VALIDATING = 5;    // Package validating in progress
	public static final int UPDATE_STEP_PACKAGE_VALIDATE_STOPPED = 6;    // Package validation stopped unexpectedly
	public static final int UPDATE_STEP_PACKAGE_VALIDATED = 7;    // Package validated finished.
	public static final int UPDATE_STEP_PACKAGE_APPLYING = 8;    // Package applying is in process
	public static final int UPDATE_STEP_PACKAGE_APPLY_STOPPED = 9;    // Package applying stopped unexpectedly
	public static final int UPDATE_STEP_PACKAGE_APPLIED = 10;    // Package applying finished

	// error code
	public static final int MU_INTERNAL_ERROR                       = -1;   //Internal error
	/**
	 * Errors are negative and banded by hundreds: -1xx general, -2xx update status, -3xx network,
	 * -4xx fetching, -6xx apply and -7xx source, with -1 as the plain internal error. Add new
	 * codes inside their band.
	 */
	public static final int MU_ERROR_INVALID_PARAMETER              = -101; // invalid input parameter
	public static final int MU_ERROR_SDK_NOT_INITIALIZED            = -102; // SDK is not initialized.     
	public static final int MU_ERROR_INVALID_LOCAL_DATABASE         = -103;  //invalid local database.    
	public static final int MU_ERROR_CONFIGURATION_UNSUPPORTED      = -104;   //  configuration parameters not available
	public static final int MU_ERROR_INSUFFICIENT_BUFFER            = -105; //Invalid buffer size
	public static final int MU_ERROR_VERSION_UNSYNCED               = -106;     // The version in local database is out of sync.
	public static final int MU_ERROR_UPDATE_CANCEL                  = -107;	// The update is cancelled.
	public static final int MU_ERROR_ALREADY_WORKING                = -108; // The update is already working.
	public static final int MU_ERROR_CANCEL_FAILED                  = -109;	// Failed to cancel current updation.
	public static final int MU_ERROR_READY_FOR_SWITCH               = -110; // Can't stop, because it is ready for switch.
	public static final int MU_ERROR_PATH_NOT_WRITABLE              = -111; // Can't store data, because path is not writable
	//Network
	public static final int MU_ERROR_NETWORK_UNAVAILABLE            = -301; // Network is unavailable.
	public static final int MU_ERROR_VERSION_SERVICE_UNREACHABLE    = -303; // Version service is unreachable.
	public static final int MU_ERROR_AUTHENTICATION_FAILED          = -304; // user can't be authenticated
	public static final int MU_ERROR_CERT_INVALID                   = -305; // certificate is invalid
	//Update Status related
	public static final int MU_ERROR_PRODUCT_UPDATE_INPROGRESS      = -201;    //Update on the same Product ID is ongoing.
	public static final int MU_ERROR_SHARE_UPDATE_REGION_NEEDED     = -202;     //The region for SHARE_ is needed
	//Package fetching related
	public static final int MU_ERROR_PACKAGE_INTEGRITY_CHECK_FAIL   = -401;     // package integrity check fail
	public static final int MU_ERROR_PACKAGE_INVALID_TYPE           = -402;     // Invalid type of the package
	public static final int MU_ERROR_PACKAGE_FETCH_FAILED           = -403;    //Fetching package failed
	public static final int MU_ERROR_PACKAGE_SOURCE_UNAVAILABLE     = -404;  // source of the package is not available
	public static final int MU_ERROR_PACKAGE_VERSION_MISSMATCH      = -405;   // package version missmatches region version
	public static final int MU_ERROR_PACKAGE_MISSING_REGION         = -406;  // package missing updating regions
	public static final int MU_ERROR_PACKAGE_VALIDATION_FAILED      = -407;  // Validating of the fetched package failed
	//Package operation related errors.
	public static final int MU_ERROR_APPLY_VALIDATION_FAILED        = -601;    // Package is not validated when trying to apply it.
	public static final int MU_ERROR_GROUPED_REGION_REQUIRED        = -602;    // Bound regions must be applied together.
	public static final int MU_ERROR_PRODUCT_FILE_UNACCESSIBLE      = -603;   // Product files can't be accessed
	public static final int MU_ERROR_APPLY_NOT_NEEDED               = -604;   // No need to apply since region already been replaced.
	public static final int MU_ERROR_APPLY_STOPPED                  = -605;   // Apply stopped
	//Invalid message source
	public static final int MU_ERROR_INVALID_SOURCE                 = -701;    // Wrong message source
	
	/**
	 * Must succeed before the other calls; MU_ERROR_SDK_NOT_INITIALIZED is the code listed for
	 * calls made out of that order.
	 */
	public static native int Mu_Initialize(String resPath, String tmpPath);
	//Setup configuration
	public static native int Mu_SetConfiguration (String smbFilePath);
	public static native int Mu_SetConfiguration_language(int language);
	
	public static native int Mu_Release();
	public static native int Mu_GetUrCount(int positioin);
	public static native Mu_UrUpdateInfo Mu_GetUrUpdateInfo(int arg0, int url, int number);
	public static native int Mu_SetAuthInfo(Mu_AuthInfo smbFilePath);
	
		public static native List<Mu_UrUpdateInfo> Mu_GetUrUpdateInfoList (int urIdLen, int source,int toVersion);
		public static native int[] Mu_SyncVersionInRealTime (int version, int source,int toVers);

	public static native int Mu_SetNetSettingInfo (Mu_NetSettingInfo smbFilePath1);
	public static native int Mu_SetCAInfo (Mu_CAInfo smbFilePath1);
	
	public static native String Mu_GetFetchPackgeFile(int url, int type);
	public static native int Mu_CleanUpdateRegion(int url, int buffer, int size);
	public static native int Mu_SyncVersionWithCloud(int realtimeVersion);
	public static native int[] Mu_GetBindingUrIds(int url, int size, int realtimeVersion, int type);
	public static native int Mu_CleanFetchPackage(int realtimeVersion, int realtimerour, int url, int size, int buffer);
	public static native int Mu_FetchUpdateRegion(int size, int size1);
	public static native int Mu_StopUpdateRegion (int size, int size1);
	
	/**
	 * Mu_UpdateStatusCallback below is the static Java method called from native code. JNI finds
	 * it by class, name and signature, so renaming it, moving it or changing its five int
	 * parameters breaks status delivery. It runs on whatever thread the native code calls from, so
	 * NdsUpdateManager.onUpdateStatus must not assume the main thread.
	 */
	public native static int Mu_SetUpdateStatusCallback();
	// JNI回调
	public static void Mu_UpdateStatusCallback(int infoType,int percent,int speed,int current,int errorCode){
   		// 反馈升级状态给上层
   		NdsUpdateManager.getInstance().onUpdateStatus(infoType,percent,speed,current,errorCode);
   	}

}
