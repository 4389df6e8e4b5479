// Stand-in for Minecraft's AudioStream: method_19720 hands out up to size bytes, none once the stream is read through.
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface class_4234 extends Closeable {
    ByteBuffer method_19720(int size) throws IOException;
}
