/*
 * An output stream that discards every byte written to it.
 */
package tools;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream{
  @Override
  public void write(int b) throws IOException {
  }
}
