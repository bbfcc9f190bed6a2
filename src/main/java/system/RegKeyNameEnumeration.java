/*
 * Enumerates the names under a registry root and path, with both enumeration steps done natively;
 * the constructor only records the root and path.
 */
package system;

import java.util.Enumeration;

public class RegKeyNameEnumeration implements Enumeration<String>{
	private int root;
	private String path;

	public RegKeyNameEnumeration(int theRoot, String thePath){
		root= theRoot;
		path= thePath;
	}

	public native boolean hasMoreElements();

	public native String nextElement();

	private int index= -1;
	private int hkey= 0;
	private int maxsize;
	private int count;
}
