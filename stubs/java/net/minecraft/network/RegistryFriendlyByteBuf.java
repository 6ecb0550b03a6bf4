/* Stand-in for Minecraft's RegistryFriendlyByteBuf: length-prefixed byte arrays written and read in order. */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    public RegistryFriendlyByteBuf() { in = ByteBuffer.allocate(0); }
    public RegistryFriendlyByteBuf(byte[] received) { in = ByteBuffer.wrap(received); }

    public RegistryFriendlyByteBuf writeByteArray(byte[] bytes) {
        // The length is a 4-byte big-endian int here, while Minecraft writes a VarInt.
        out.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
        out.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        int length = in.getInt();
        // Minecraft throws a DecoderException here.
        if (length < 0 || length > maxLength) throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    public byte[] toByteArray() { return out.toByteArray(); }
}
