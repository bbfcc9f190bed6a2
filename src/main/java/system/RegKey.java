package system;

import java.util.Enumeration;

/**
 * Simple utility class to access Windows' system Registry.
 */
public class RegKey{

	/**
	 * These are the Win32 predefined root key handles, passed unchanged as root to every key and
	 * enumeration made from this one.
	 */
	public static final int HKEY_CLASSES_ROOT= 0x80000000;
	public static final int HKEY_CURRENT_USER= 0x80000001;
	public static final int HKEY_LOCAL_MACHINE= 0x80000002;
	public static final int HKEY_USERS= 0x80000003;
	public static final int HKEY_CURRENT_CONFIG= 0x80000005;
	public static final int HKEY_DYN_DATA= 0x80000006;

	private int root;
	private String path;

	/**
	 * Leaves path null, so names and enumSubKey then pass a null path.
	 */
	protected RegKey(int theRoot){
		root= theRoot;
	}

	/**
	 * root is set first, then createKey stores the path and calls the native createKey, so every
	 * getSubKey also goes through it.
	 */
	protected RegKey(int theRoot, String thePath){
		root= theRoot;
		createKey(thePath);
	}

	/**
	 * deletes the subkey specified by subKeyName.
	 * @param subKeyName
	 */
	public void deleteKey(String subKeyName){
		regDeleteKey(subKeyName);
	}

	private native void regDeleteKey(String subKeyName);

	public void deleteValue(String valueName){
		regDeleteValue(valueName);
	}

	private native void regDeleteValue(String valueName);

	private void createKey(String path){
		this.path= path;
		createKey();
	}

	public native String[] getString();

	public native void setSecurity();

	public native void resetSecurity();

	/**
	 * returns an enum that contains all value names
	 */
	public Enumeration<String> names(){
		return new RegKeyNameEnumeration(root, path);
	}

	/**
	 * @return an enumeration over the subkeys of this key
	 */
	public SubKeyEnumeration enumSubKey(){
		return new SubKeyEnumeration(root, path);
	}

	public RegKey getSubKey(String name){
		// Joins with a backslash, the Registry separator: path "A" and name "B" give "A\B".
		return new RegKey(root, path + "\\" + name);
	}

	private native void createKey();

	/**
	 * retrieves the value field from value name
	 * @param valueName
	 */
	public native Object getValue(String valueName);

	/**
	 * sets value field to specified object value
	 * @param valueName
	 * @param value
	 */
	public native void setValue(String valueName, Object value);
}
