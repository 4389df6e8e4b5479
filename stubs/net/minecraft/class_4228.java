// Stand-in for Minecraft's OggAudioStream: it decodes nothing and hands out the file's bytes as they are, so playing a
// file means reading it through.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class class_4228 implements class_4234 {
    private final InputStream stream;

    public class_4228(InputStream stream) throws IOException {
        this.stream = stream;
    }

    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        return ByteBuffer.wrap(stream.readNBytes(size));
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
