/*
 * Checks the Windows and RegKey calls against a directory tree named by SYSTEMIMPL_ROOT, where a
 * key under HKEY_CURRENT_USER is expected as a directory below Registry/80000001. Most checks
 * capture what the calls print through out. One test switches the static Windows.os to "linux" and
 * restores it, so that change stays inside that test.
 */
package system;

import static org.junit.Assert.*;

import com.sun.security.auth.module.UnixSystem;
import java.io.*;
import java.nio.file.*;
import java.util.Collections;
import java.util.stream.LongStream;
import org.junit.Test;

public class SystemTest{
	/**
	 * Must be set, since several tests resolve files and attributes under this directory.
	 */
	static String root= System.getenv("SYSTEMIMPL_ROOT");

	static RegKey key(String path){
		// Keeps every test key below HKEY_CURRENT_USER\Test; for example, key("Tree") opens
		// "Test\Tree".
		return Windows.regKey(RegKey.HKEY_CURRENT_USER, "Test\\" + path);
	}

	/**
	 * Returns everything r printed to System.out, decoded with the platform default charset.
	 */
	static String out(Runnable r){
		PrintStream old= System.out;
		ByteArrayOutputStream b= new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		r.run();
		System.setOut(old);
		return b.toString();
	}

	@Test
	public void writesReadsDeletesAndOpens() throws IOException{
		RegKey k= key("Values").getSubKey("Sub");
		k.setValue("s", "text");
		k.setValue("i", 42);
		k.getSubKey("gone").getSubKey("deep").setValue("v", 1);
		assertEquals(42, k.getValue("i"));
		assertNull(k.getValue("none"));
		assertArrayEquals(new String[]{"text"}, k.getString());
		k.deleteValue("s");
		assertEquals("[i]", Collections.list(k.names()).toString());
		k.deleteKey("gone");
		// After "gone" is deleted, k has no subkeys, so only the leading newline is printed; k's
		// own value i is not listed, as printsKeyTree also shows.
		assertEquals("\n", out(() -> WinSysTest_.printKeyInfo(k, 0)));
		Path d= Path.of(root, "Registry/80000001/Test/Values/Sub");
		k.setSecurity();
		// The mask drops the file-type bits; setSecurity should give the key directory mode 0777
		// and resetSecurity should restore 0755.
		assertEquals(0777, (int)Files.getAttribute(d, "unix:mode") & 0777);
		k.resetSecurity();
		assertEquals(0755, (int)Files.getAttribute(d, "unix:mode") & 0777);
	}

	@Test
	public void printsKeyTree(){
		RegKey sub= key("Tree").getSubKey("sub");
		sub.setValue("a", new byte[]{-1, 2});
		sub.setValue("b", new String[]{"x", "y"});
		sub.setValue("c", "s");
		// The byte -1 prints as unsigned 255, and string-array items each end with "; ".
		assertEquals("\nSubKeyName =sub\n\ta = 255 2 \n\tb = x; y; \n\tc = s\n", out(() -> WinSysTest_.printKeyInfo(key("Tree"), 0)));
	}

	@Test
	public void tryOutCountsPortsAndDeletesAaa(){
		RegKey ports= Windows.regKey(RegKey.HKEY_LOCAL_MACHINE,
				"System\\CurrentControlSet\\Control\\Class\\{4D36E978-E325-11CE-BFC1-08002BE10318}");
		for(String n: new String[]{"0000", "0001", "x"})
			ports.getSubKey(n);
		// main runs against the three prepared subkeys, and the printout afterwards still lists
		// all three in name order.
		WinSysTest_.main(new String[0]);
		assertEquals("\nSubKeyName =0000\nSubKeyName =0001\nSubKeyName =x\n", out(() -> WinSysTest_.printKeyInfo(ports, 0)));
	}

	@Test
	public void givesFoldersShortCutAndVolume() throws IOException{
		for(String d: new String[]{Windows.getWindowsDir(), Windows.getDeskTopDir(), Windows.getStartMenuProgramDir()})
			assertTrue(d, new File(d).isDirectory());
		Windows.createShortCut("C:\\app.exe", "", "app", Windows.getDeskTopDir(), "", "", "");
		assertTrue(Files.readString(Path.of(Windows.getDeskTopDir(), "app.lnk")).contains("=C:\\app.exe\n"));
		// The volume ID should be the root's unix:dev value in uppercase hex.
		assertEquals(Long.toHexString((Long)Files.getAttribute(Path.of(root), "unix:dev")).toUpperCase(), Windows.getVolID());
	}

	@Test
	public void asksHostForPowerAdminAndVersion(){
		assertEquals("SYSTEM SHUTDOWN...\nSYSTEM HIBERNATE...\n", out(() -> {
			Windows.shutdown(true);
			Windows.hibernate(true);
		}));
		UnixSystem u= new UnixSystem();
		assertEquals(u.getGid() == 0 || LongStream.of(u.getGroups()).anyMatch(g -> g == 0), Windows.isAdmin());
		assertTrue(Windows.getVersion().matches("4\\.\\d+"));
	}

	@Test
	public void answersByItselfOffWindows(){
		// The finally block restores "windows" so the shared static value does not leak into other
		// tests.
		Windows.os= "linux";
		try{
			assertEquals(0, Windows.getWinHwnd(1));
			assertEquals("", Windows.getWindowsDir() + Windows.getDeskTopDir() + Windows.getStartMenuProgramDir());
			assertTrue(Windows.rescanDevice());
			// Off Windows these calls return fixed answers, and createShortCut writes no .lnk
			// file.
			assertEquals("0000", Windows.getVolID());
			Windows.createShortCut("C:\\off.exe", "", "off", root, "", "", "");
			assertFalse(new File(root, "off.lnk").exists());
		} finally{
			Windows.os= "windows";
		}
	}
}
