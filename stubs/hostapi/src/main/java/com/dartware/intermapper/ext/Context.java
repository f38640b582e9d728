// Stand-in for the host program's plug-in API (not the real host jar): the context a host hands
// to an extension, with only the members the plug-in calls.
package com.dartware.intermapper.ext;

import java.net.URI;
import java.util.Iterator;

public interface Context {
  String getAttribute(String key);

  Iterator<?> getAttributeKeys();

  void openURL(URI url) throws Exception;
}
