package com.ibm.uvm.tools;

/**
 * Stand-in for the VisualAge debugger's DebugSupport: halt() (a breakpoint there) does nothing.
 */
public class DebugSupport {
	public static void halt() {
	}
}
