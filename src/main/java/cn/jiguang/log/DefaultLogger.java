/*
 * Provides the common tag through getCommonTag. The tag is computed once when the class loads, and
 * every call then returns that same interned string.
 */
package cn.jiguang.log;

import cn.jiguang.api.BaseLogger;

public final class DefaultLogger extends BaseLogger {

    private static final String commonTag;

    // the tag is stored XOR-encoded
    static {
        // Each character is XORed with a key chosen by its index modulo 5; for example, index 7
        // uses the case-2 key. The result is interned and never reassigned.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        commonTag = new String(chars).intern();
    }

    @Override
    public final String getCommonTag() {
        return commonTag;
    }

}
