/*
 * Holds the custom C2D_MESSAGE permission name as a constant that code can reference.
 */
package com.brivovan.pushforandroid;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.brivovan.pushforandroid.permission.C2D_MESSAGE";
	}
}
