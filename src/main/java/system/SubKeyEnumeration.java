/*
 * Walks the subkeys of one registry key through native calls, handing each out as a RegKey whose
 * path is the parent path, a backslash and the subkey name.
 */
package system;

public class SubKeyEnumeration{
	private String name;
	private int root;
	private String path;

	public SubKeyEnumeration(int theRoot, String thePath){
		root= theRoot;
		path= thePath;
	}

	public RegKey nextElement(){
		name= nextKeyName();
		return new RegKey(root, path + "\\" + name);
	}

	/**
	 * Holds the name fetched by the latest nextElement, so it is null before the first call.
	 */
	public String getName(){
		return name;
	}

	public native String nextKeyName();

	public native boolean hasMoreElements();

	private int index= -1;
	private int hkey= 0;
	private int maxsize;
	private int count;
}
