/*
 * Loads the native wintun library once the interface initializes, which calling the empty load()
 * forces.
 */
package com.brivebex.vpn.client.speedup;

import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;

public interface WintunLibrary extends Library {

    String JNA_LIBRARY_NAME = "wintun";

    NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(JNA_LIBRARY_NAME);

    static void load() {}

}
