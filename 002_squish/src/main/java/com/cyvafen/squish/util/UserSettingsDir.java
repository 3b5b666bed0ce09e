/*
 * Resolves per-user locations: the settings directory, chosen from an environment variable or a
 * platform default, and the desktop and documents folders, which on Windows come from Shell32
 * SHGetFolderPath via JNA. The settings directory is computed once at class load and created if
 * missing. getDotSquishDir returns that cached File, while getUserSettingsDir recomputes the path
 * on each call.
 */
package com.cyvafen.squish.util;

import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;

/**
 * Provides the user settings directory for squish. The dir is
 * specified by the SQUISH_USER_SETTINGS_DIR environment variable. If
 * the variable is not specified the location will be %APPDATA%\froglogic\Squish
 * on Windows and ~/.squish elsewhere.
 */
public class UserSettingsDir
{
    private static final File dotsquish = new File(getUserSettingsDir()); 
    static {
        // Failures go unreported: a false result from mkdirs is ignored and SecurityException is
        // swallowed, so the directory may not exist.
        try {
            if (!dotsquish.exists())
                dotsquish.mkdirs();
        } catch (SecurityException e) {}
    }

    /**
     * Gives user settings directory for squish depending on specific oses
     */
    public static String getUserSettingsDir()
    {
        String usersettingsdir = System.getenv("SQUISH_USER_SETTINGS_DIR");
        if (usersettingsdir == null) {
            switch (OSInfo.getOS()) {
            case Windows:
                // If APPDATA is unset, the File constructor ignores the null parent, so the path
                // is resolved against the working directory.
                usersettingsdir = new File(new File(System.getenv("APPDATA"), "cyvafen"), "Squish").getAbsolutePath();
                break;
            default:
                usersettingsdir = new File(System.getProperty("user.home"), ".squish").getAbsolutePath();
                break;
            }
        }
        return usersettingsdir;
    }


    public static File getDotSquishDir() {
        return dotsquish;
    }

    /**
     * @return The desktop dir. Null on error
     */
    public static String getDesktopDir() {
        if (OSInfo.getOS() == OSInfo.OS.Windows) {
            final int CSIDL_DESKTOPDIRECTORY = 0x0010;
            final char buf[] = new char[65535];
            WinNT.HRESULT res = Shell32.INSTANCE.SHGetFolderPath(
                null,
                CSIDL_DESKTOPDIRECTORY,
                null,
                new WinDef.DWORD(0),
                buf);
            // A zero result is taken as success; the buffer then holds a NUL-terminated path,
            // copied up to the terminator, and null is returned if none is found.
            if (res.byteValue() == 0) {
                final StringBuffer sb = new StringBuffer();
                for (char c : buf) {
                    if (c == '\0')
                        return sb.toString();
                    sb.append(c);
                }
            }
                return null;
        } else {
            return System.getProperty("user.home") + "/Desktop";
        }
    }

    public static String getMyDocumentsDir() {
        if (OSInfo.getOS() == OSInfo.OS.Windows) {
            final int CSIDL_PERSONAL = 0x0005;
            final char buf[] = new char[65535];
            WinNT.HRESULT res = Shell32.INSTANCE.SHGetFolderPath(
                null,
                CSIDL_PERSONAL,
                null,
                new WinDef.DWORD(0),
                buf);
            if (res.byteValue() == 0) {
                final StringBuffer sb = new StringBuffer();
                for (char c : buf) {
                    if (c == '\0')
                        return sb.toString();
                    sb.append(c);
                }
            }
        }
        // Null on error and on any platform other than Windows.
        return null;
    }
}
