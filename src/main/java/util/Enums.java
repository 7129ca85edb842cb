/*
 * Maps a 1-based command type to a 0-based ordinal by subtracting one, so type 1 gives 0.
 */
package util;

/**
 * 枚举工具，命令类型从 1 开始，序号从 0 开始。
 */
public final class Enums {
    public static int ordinal(int type) {
        return type - 1;
    }
}
