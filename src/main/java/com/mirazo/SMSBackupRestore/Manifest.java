/*
 * Exposes one permission name string as a constant in a nested class.
 */
package com.mirazo.SMSBackupRestore;

public final class Manifest {
	public static final class permission {
		/**
		 * for C2DM
		 */
		public static final String C2D_MESSAGE = "com.example.SMSBackupRestorePro.permission.C2D_MESSAGE";
	}
}
