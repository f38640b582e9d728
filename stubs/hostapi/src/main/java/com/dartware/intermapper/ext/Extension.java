// Stand-in for the host program's plug-in API (not the real host jar): what a host calls on the
// extension it loads.
package com.dartware.intermapper.ext;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;
import javax.swing.JComponent;

public interface Extension {
  JComponent getComponent(Context context);

  void start(InputStream in, OutputStream out, Logger logger);

  void stop();

  boolean isRunning();

  void addExtensionListener(ExtensionListener l);

  void removeExtensionListener(ExtensionListener l);
}
