/*
 * Holds one custom permission name as a string constant for code.
 */
package com.dalvedex;

// GOOGLE CLOUD MESSAGING
public final class Manifest {
    public static final class permission {
	  public static final String C2D_MESSAGE = "com.dalvedex.permission.C2D_MESSAGE";
	}
}
