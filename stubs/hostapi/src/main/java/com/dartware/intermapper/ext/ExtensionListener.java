// Stand-in for the host program's plug-in API (not the real host jar): told when an extension
// starts and stops.
package com.dartware.intermapper.ext;

import java.util.EventListener;

public interface ExtensionListener extends EventListener {
  void extensionStarted(Extension e);

  void extensionStopped(Extension e);
}
