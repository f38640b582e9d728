// Stand-in for the host program's plug-in API (not the real host jar): the flows context, naming
// the exporters, addresses and interface the host's user chose.
package com.dartware.intermapper.ext;

public interface NetFlowContext extends Context {
  String[] getFlowExporters();

  String[] getAddresses();

  String getInterface();

  boolean isAdministrator();

  /** Hands an extension's error message and exception to the host. */
  void throwError(String message, Throwable exception);
}
