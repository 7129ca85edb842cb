/*
 * Reads a reply's first byte as a value from 0 to 255, ignoring type; for example, byte 0x92 gives
 * 146, and an empty reply throws.
 */
package protocol;

/**
 * 应答解析，设备状态为应答首字节的无符号值。
 */
public final class ResponseParser {
    public static int parse(int type, byte[] reply) {
        return reply[0] & 0xFF;
    }
}
