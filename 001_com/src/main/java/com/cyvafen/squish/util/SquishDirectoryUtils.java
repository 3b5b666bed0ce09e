package com.cyvafen.squish.util;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.runner.ToolsCapabilities;

import java.io.File;

/**
 * Utility class for handling squish directories
 */
public class SquishDirectoryUtils {

	/** Enum to represent the states squish directories can have */
	public enum SquishDirCheck {
		/** Directory is a squish directory and has the right format */
		OK(null),
		/** Directory not a squish directory */
		NOT_A_SQUISH_DIR(Messages.getString("SquishDirectoryUtils_invalidSquishPackageDirError")),  //$NON-NLS-1$
		/** Directory is a squish directory but has the wrong format */
		INCOMPATIBLE_API(Messages.getString("SquishDirectoryUtils_wrongSquishPackageVersionError")),  //$NON-NLS-1$
		/** Directory is a squish directory that is too old or broken */
		TOO_OLD_OR_BROKEN_SQUISH_PACKAGE(Messages.getString("SquishDirectoryUtils_brokenSquishPackageError")),  //$NON-NLS-1$
		/** No runner in the directory */
		NO_RUNNER_FOUND(Messages.getString("SquishDirectoryUtils_squishPackageNoRunner")),  //$NON-NLS-1$
		;
		
		private String message;
		
		private final String template;
		
		private SquishDirCheck(String msg) {
			this.template = msg;
			setMessage(msg);
		}
		
		public void setMessage(String msg) {
			this.message = msg;
		}

		public String toString() {
			return this.message;
		}
	};
	
	/**
	 * Check if the given path is a squish directory or not
	 * @param path Path to check
	 * @return Returns a {@link SquishDirCheck} status
	 */
	public static SquishDirCheck isSquishDir(String path) {
		
		if(path == null || path.length() <= 0) {
			return SquishDirCheck.NOT_A_SQUISH_DIR;
		}
		
		// A missing runner is reported before the capabilities file is read, even if the directory
		// is not a squish directory at all.
		if (new File(Utils.getSquishBinaryPath(path, "squishrunner")).exists() == false) //$NON-NLS-1$
			return SquishDirCheck.NO_RUNNER_FOUND;

		ToolsCapabilities version = ToolsCapabilities.readToolsCapabilities(path);
		if(version == null) {
			return SquishDirCheck.NOT_A_SQUISH_DIR;
		}
		
		// A tools version of 0 is treated as broken rather than merely incompatible.
		if(version.getToolsVersion() == 0) {
			Logging.log().warning("toolsVersion == 0 -> returning TOO_OLD_OR_BROKEN_SQUISH_PACKAGE"); //$NON-NLS-1$
			return SquishDirCheck.TOO_OLD_OR_BROKEN_SQUISH_PACKAGE;
		}
		if(version.isUsable() == false) {
			SquishDirCheck v = SquishDirCheck.INCOMPATIBLE_API;
			// The enum constant is shared, so this overwrites its message for every later user;
			// the message is always built from the unformatted template.
			v.setMessage(String.format(v.template, version.getToolsVersion()));
			Logging.log().warning("isUsable() == false -> returning INCOMPATIBLE_API"); //$NON-NLS-1$
			return v;
		}
		
		Logging.log().info("'"+path+"': isSquishDir? yes!"); //$NON-NLS-1$ //$NON-NLS-2$
		return SquishDirCheck.OK;
	}
	
}
