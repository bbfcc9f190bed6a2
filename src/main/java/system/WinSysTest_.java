/*
 * Drives the registry wrapper by hand against one HKEY_LOCAL_MACHINE class key. It scans subkeys,
 * finds the last one in an unbroken run of numeric names starting at zero, then builds and deletes
 * subkey "aaa" between setSecurity and resetSecurity. printKeyInfo dumps a key tree recursively.
 */
package system;

import java.util.Enumeration;

class WinSysTest_{
	public static void main(String[] args){
		// Windows must be initialized before any RegKey native runs, since only its static block
		// loads the library.
		Windows w= new Windows();

		RegKey key= Windows.regKey(RegKey.HKEY_LOCAL_MACHINE,
				"System\\CurrentControlSet\\Control\\Class\\{4D36E978-E325-11CE-BFC1-08002BE10318}");
		SubKeyEnumeration e= key.enumSubKey();
		key.setSecurity();
		RegKey subKey= null;
		String num= "-1";
		int count= 0;
		while(e.hasMoreElements()){
			try{
				subKey= e.nextElement();

				// Names such as "0000" parse to 0. A non-numeric name throws, the empty catch
				// swallows it and scanning goes on. With 0000, 0001, 0003 the loop breaks at 3 and
				// num becomes "1".
				if(count == new Integer(e.getName()).intValue()){
					num= e.getName();
					count++;
				} else{
					num= count - 1 + "";
					break;
				}
			} catch(Exception ex){
			}
		}
		int i= new Integer(num).intValue();
		key.setSecurity();
		// Building the RegKey runs its native createKey, and the next line deletes that subkey.
		subKey= key.getSubKey("aaa");
		key.deleteKey("aaa");
		key.resetSecurity();
		w.getWindowsDir();
	}

	public static void printKeyInfo(RegKey key, int level){
		System.out.println();
		SubKeyEnumeration e= key.enumSubKey();
		String tab= "";
		for(int i= 0; i < level; i++)
			tab+= "\t";
		while(e.hasMoreElements()){
			RegKey subKey= e.nextElement();
			System.out.print(tab + "SubKeyName =" + e.getName());
			// Recursion prints a subkey's children, one tab deeper, before its own values.
			printKeyInfo(subKey, level + 1);

			Enumeration<String> el= subKey.names();
			while(el.hasMoreElements()){
				String name= el.nextElement();
				Object value= subKey.getValue(name);
				System.out.print(tab + '\t' + name + " = ");
				if(value instanceof byte[]){
					// Masking prints bytes unsigned, so -1 shows as 255.
					for(byte b: (byte[])value)
						System.out.print((b & 0x00FF) + " ");
				} else if(value instanceof String[]){
					for(int i= 0; i < ((String[])value).length; i++)
						System.out.print(((String[])value)[i] + "; ");
				} else
					System.out.print(value);
				System.out.println();
			}
		}
	}
}
