/*
 * Static front for native helpers in the SystemImpl library, which is loaded only when os.name
 * starts with "windows". Most public wrappers repeat that test and return a fallback elsewhere
 * ("", 0, true, "0000"). enableDebug, shutdown, hibernate, getSpecialDir and getVersion call
 * natives with no test. regKey gives callers outside the package a RegKey, whose constructors are
 * protected. isAdmin reads group SIDs through NTSystem rather than native code.
 */
package system;

import com.sun.security.auth.module.NTSystem;

public class Windows{
	/**
	 * Lowercased so the startsWith checks match however the property is capitalized. It is read
	 * once, at class initialization.
	 */
	static String os= System.getProperties().getProperty("os.name").toLowerCase();

	static{
		if(os.startsWith("windows")){
			// System.loadLibrary maps this name to SystemImpl.dll on Windows.
			System.loadLibrary("SystemImpl");
		}
	}

	public static RegKey regKey(int theRoot, String path){
		// The constructor runs the key's native createKey straight away.
		return new RegKey(theRoot, path);
	}

	public static void enableDebug(boolean enable){
		if(enable)
			enableDebug();
		else
			disableDebug();
	}

	private static native void enableDebug();

	private static native void disableDebug();

	/**
	 * 
	 * @param pid
	 *            the pid of the process of the hwnd
	 * @return returns either the hwnd of the window of this process or 0 if none is found
	 */
	public static int getWinHwnd(int pid){
		if(os.startsWith("windows"))
			return getWinHwnd_(pid);
		return 0;
	}

	private static native int getWinHwnd_(int pid);

	public static String getWindowsDir(){
		if(os.startsWith("windows"))
			return getWindowsDirectory();
		return "";
	}

	private native static String getWindowsDirectory();

	public static String getDeskTopDir(){
		if(os.startsWith("windows"))
			return getSpecialDir(16);
		return "";
	}

	public static String getStartMenuProgramDir(){
		if(os.startsWith("windows"))
			return getSpecialDir(2);
		return "";
	}

	/**
	 * @param folderId
	 *            i.e. folderId=16 for desktop
	 */
	public static native String getSpecialDir(int folderId);

	public static void createShortCut(String path,String arguments,String name,String folder,String workDir,String description,String iconLocation){
		if(os.startsWith("windows"))
			createShortCut_(path,arguments,name,folder,workDir,description,iconLocation);
	}
	private static native void createShortCut_(String path,String arguments,String name,String folder,String workDir,String description,String iconLocation);
	
	public static boolean rescanDevice(){
		if(os.startsWith("windows"))
			return reenumerateDevNode();
		// Off Windows nothing is rescanned, yet success is reported.
		return true;
	}

	private static native boolean reenumerateDevNode();

	private static native int getDllVersion();

	public static String getVolID(){
		if(os.startsWith("windows"))
			return getVolID_();
		return "0000";
	}

	private static native String getVolID_();

	private static native void shutdown();

	public static void shutdown(boolean debug){
		if(debug)
			System.out.println("SYSTEM SHUTDOWN...");
		// No OS test here, so without the loaded library this native call throws
		// UnsatisfiedLinkError.
		shutdown();
	}

	// S-1-5-32-544 is the well-known SID of the local Administrators group
	public static boolean isAdmin(){
		// Returns true on the first matching SID and false if none of the groups match.
		String[] groups = new NTSystem().getGroupIDs();
		for (String group : groups)
			if (group.equals("S-1-5-32-544")){
				return true;
			}
		return false;
	}
	private static native void hibernate();

	public static void hibernate(boolean debug){
		if(debug)
			System.out.println("SYSTEM HIBERNATE...");
		hibernate();
	}

	public static String getVersion(){
		// Prefixes the native number, so a DLL version of 12 gives "4.12". It has no OS test and
		// needs the library.
		return "4." + getDllVersion();
	}
}
