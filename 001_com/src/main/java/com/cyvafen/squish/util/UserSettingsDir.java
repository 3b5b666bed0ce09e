package com.cyvafen.squish.util;

import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;

public class UserSettingsDir {
	/**
	 * Computed once at class load; later changes to the environment variable are not seen.
	 */
	private static final File dotsquish = new File(getUserSettingsDir());
	
	/**
	 * Calculates the user settings dir
	 * @return the path to the user settings dir
	 */
	public static String getUserSettingsDir() {
		String usersettingsdir = System.getenv("SQUISH_USER_SETTINGS_DIR"); //$NON-NLS-1$
		if (usersettingsdir == null) {
			switch (Utils.getOS()) {
			case Windows:
				// If APPDATA is unset, the path is resolved against the current directory instead.
				usersettingsdir = new File(new File(System.getenv("APPDATA"), "cyvafen"), "Squish").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			default: // Handles Mac and Linux
				usersettingsdir = new File(System.getProperty("user.home"), ".squish").getAbsolutePath(); //$NON-NLS-1$//$NON-NLS-2$
			}
		}
		return usersettingsdir;
	}
	
	/**
	 * Returns the user settings directory.
	 * @return the user settings dir
	 */
	public static File getDotSquishDir() { 
		return dotsquish; 
	}
	
	
	
	/**
	 * Initialize dotsquish directory
	 */
	static {
		// create dir if not present
		try {
			// mkdirs failure is not checked, so the directory may still be missing after this.
			if (dotsquish.exists() == false)
				dotsquish.mkdirs();
		} catch (SecurityException ignore) {
		}
	}
	
	/**
	 * Return the "My Documents" directory.
	 * <p>This method is implemented <b>only</b> for MS Windows.</p>
	 *
	 * @return The "My Documents" directory.  If operation is not supported or
	 *         fails, null will be returned.  
	 */
	public static String getMyDocumentsDir() {
		if (Utils.getOS() == Utils.OS.Windows) {
			final int CSIDL_PERSONAL = 5;
			char buf[] = new char[4096];
			
			WinNT.HRESULT res = Shell32.INSTANCE.SHGetFolderPath(null, CSIDL_PERSONAL,
					null, new WinDef.DWORD(0), buf);
			// Only the low byte of the HRESULT is tested.
			if (res.byteValue() == 0) {
				// The API returned S_OK, the buffer holds the
				// null-terminated folder path
				StringBuffer sb = new StringBuffer();
				// If no terminator is found within the buffer, the loop ends and null is returned.
				for (char c : buf) {
					if (c == '\0')
						return sb.toString();
					sb.append(c);
				}
			}
		} 
		return null;
	}
	
}
