package com.zenrovo.licence;

/**
 * Stand-in for the licence library's JNI binding. The native library is not shipped, so calling
 * {@link #getMachineCode()} fails and every licence check that needs it refuses.
 */
public class LicenceJNI {

    public native String getMachineCode();
}
