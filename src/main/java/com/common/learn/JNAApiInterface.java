/*
 * JNA mapping for one native function, taking no arguments and returning nothing.
 */
package com.common.learn;

import com.sun.jna.Library;

public interface JNAApiInterface extends Library {
	
    void crashLibrary();
}
