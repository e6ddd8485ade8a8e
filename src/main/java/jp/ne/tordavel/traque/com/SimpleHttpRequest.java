/*
 * Callback pair for a request's failure or its response stream.
 */
package jp.ne.tordavel.traque.com;

import java.io.InputStream;

public class SimpleHttpRequest {
  public interface Listener {
    void onSimpleRequestFail();

    void onSimpleRequestFinish(InputStream is);
  }
}
