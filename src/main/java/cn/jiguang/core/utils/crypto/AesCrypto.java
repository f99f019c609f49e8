/*
 * Symmetric encryption helpers built on javax.crypto Cipher, with algorithm, transformation and
 * charset names read from a table filled at class load. encrypt and decrypt take a 16-character
 * key, turn it into key bytes that also serve as the IV, and pass ciphertext as Base64 without
 * line wraps. decryptBytes works on raw bytes without an IV. encryptWithHeader derives its key
 * through generateKey, from the device id or from the seed stored by setKeySeed, so setKeySeed
 * must run before a type 0 call; generateKey leaves its result in the static key that getKey
 * returns.
 */
package cn.jiguang.core.utils.crypto;

import android.util.Base64;

import cn.jiguang.base.info.DeviceInfo;
import cn.jiguang.reflect.ReflectUtils;
import cn.jiguang.util.HashUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {
    private static String key;
    private static int keySeed;
    private static final String[] stringTable;

    public AesCrypto() {
    }

    /**
     * A null key throws NullPointerException at the length check, while a wrong length returns
     * null; plainText is encoded with the platform default charset.
     */
    public static String encrypt(String plainText, String key) {
        if(key.length() != 16) {
            return null;
        } else {
            try {
                byte[] keyBytes = buildKeyBytes(key, stringTable[5]);
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, stringTable[2]);
                IvParameterSpec iv = createIv(keyBytes);
                Cipher cipher = Cipher.getInstance(stringTable[4]);
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
                byte[] encrypted = cipher.doFinal(plainText.getBytes());
                return Base64.encodeToString(encrypted, Base64.NO_WRAP);
            } catch (Throwable t) {
                // sneakyThrow rethrows the original exception unwrapped, checked ones included;
                // the throw keyword here only satisfies the compiler.
                throw sneakyThrow(t);
            }
        }
    }

    /**
     * Builds IvParameterSpec(byte[]) reflectively from the key bytes themselves. Any reflective
     * failure prints a stack trace and returns null, and that null is then passed to cipher.init.
     */
    private static IvParameterSpec createIv(byte[] keyBytes) {
        try {
            Class[] parameterTypes = {byte[].class};
            Object[] initargs = {keyBytes};

            return ReflectUtils.newInstance(IvParameterSpec.class, initargs, parameterTypes);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Encodes the two halves of key separately and joins them into an array sized by the character
     * count. The result matches the whole key only when each character encodes to one byte; longer
     * encodings make arraycopy throw IndexOutOfBoundsException. For example, "abcdefghijklmnop"
     * splits at 8 into "abcdefgh" and "ijklmnop", giving 16 bytes.
     */
    private static byte[] buildKeyBytes(String key, String charsetName) throws UnsupportedEncodingException {
        byte[] hashArrayByte = new byte[key.length()];
        int mid = key.length() / 2;
        String key1 = key.substring(0, mid);
        String key2 = key.substring(mid);
        byte[] keyArrayByte = key1.getBytes(charsetName);
        byte[] hashSeedArrayByte = key2.getBytes(charsetName);
        System.arraycopy(keyArrayByte, 0, hashArrayByte, 0, keyArrayByte.length);
        System.arraycopy(hashSeedArrayByte, 0, hashArrayByte, keyArrayByte.length, hashSeedArrayByte.length);
        return hashArrayByte;
    }

    /**
     * Every failure returns null: a null or wrong-length key, bad Base64, or a failed doFinal such
     * as a padding error from a wrong key.
     */
    public static String decrypt(String cipherText, String key) {
        if(key == null) {
            return null;
        } else if(key.length() != 16) {
            return null;
        } else {
            try {
                byte[] keyBytes = buildKeyBytes(key, stringTable[5]);
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, stringTable[2]);
                IvParameterSpec iv = createIv(keyBytes);
                Cipher cipher = Cipher.getInstance(stringTable[4]);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
                byte[] original = Base64.decode(cipherText, Base64.NO_WRAP);

                try {
                    byte[] decrypted = cipher.doFinal(original);
                    return new String(decrypted);
                } catch (Exception e) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Uses different charset and transformation entries than encrypt and decrypt, and initialises
     * the cipher with no IV. Any error, including a null key, yields null.
     */
    public static byte[] decryptBytes(String key, byte[] encryptedBytes) {
        try {
            byte[] keyBytes = buildKeyBytes(key, stringTable[1]);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, stringTable[2]);
            Cipher cipher = Cipher.getInstance(stringTable[6]);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the last key built by generateKey, or the value set at class load if none has been
     * built yet.
     */
    public static String getKey() {
        return key;
    }

    /**
     * Only the last two decimal digits of deviceId are parsed, so the switch picks a case by the
     * last digit. Example: 1234 gives "34", and 34 % 10 = 4, so mixed = 1234 * 13 + 1234 % 96 =
     * 16042 + 82 = 16124. A negative single-digit id such as -5 keeps "-5", and its remainder of
     * -5 falls to the default case.
     */
    private static String generateKey(long deviceId) {
        String deviceIdStr = String.valueOf(deviceId);
        int idSufIndex = deviceIdStr.length();
        if(deviceIdStr.length() >= 2) {
            deviceIdStr = deviceIdStr.substring(idSufIndex - 2, idSufIndex);
        }

        int suffix = Integer.parseInt(deviceIdStr);
        long mixed;
        switch(suffix % 10) {
            case 1:
                mixed = deviceId * 5L + deviceId % 88L;
                break;
            case 2:
                mixed = deviceId * 23L + deviceId % 15L;
                break;
            case 3:
                mixed = deviceId * 3L + deviceId % 73L;
                break;
            case 4:
                mixed = deviceId * 13L + deviceId % 96L;
                break;
            case 5:
                mixed = deviceId * 17L + deviceId % 49L;
                break;
            case 6:
                mixed = deviceId * 7L + deviceId % 68L;
                break;
            case 7:
                mixed = deviceId * 31L + deviceId % 39L;
                break;
            case 8:
                mixed = deviceId * 29L + deviceId % 41L;
                break;
            case 9:
                mixed = deviceId * 37L + deviceId % 91L;
                break;
            default:
                mixed = deviceId * 8L + deviceId % 74L;
        }

        // The hash input is a table prefix followed by the decimal mixed value.
        key = HashUtils.hash(stringTable[0] + String.valueOf(mixed));
        return key;
    }

    public static void setKeySeed(int seed) {
        keySeed = seed;
    }

    /**
     * data must hold at least the 24-byte header; shorter input makes contentLen negative and
     * throws before the try. A key is derived only for encryptType 1, from the device id, and for
     * encryptType 0, from keySeed widened to long. Errors inside the try print a stack trace and
     * return null.
     */
    public static byte[] encryptWithHeader(byte[] data, int encryptType) {
        int HEADER_LEN = 24;
        int contentLen = data.length - HEADER_LEN;
        byte[] header = new byte[HEADER_LEN];
        byte[] content = new byte[contentLen];
        System.arraycopy(data, 0, header, 0, HEADER_LEN);
        System.arraycopy(data, HEADER_LEN, content, 0, contentLen);
        byte[] raw = null;
        String key = "";
        if(encryptType == 1) {
            key = generateKey(DeviceInfo.getDeviceId());
        } else if(encryptType == 0) {
            key = generateKey(keySeed);
        }

        try {
            byte[] keyBytes = buildKeyBytes(key, stringTable[1]);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, stringTable[2]);
            Cipher cipher = Cipher.getInstance(stringTable[3]);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] cipherText = cipher.doFinal(content);
            raw = new byte[HEADER_LEN + cipherText.length];
            System.arraycopy(header, 0, raw, 0, HEADER_LEN);
            System.arraycopy(cipherText, 0, raw, HEADER_LEN, cipherText.length);
            // The first two bytes carry the total length, with the high bit flagging encryption.
            raw[0] = (byte) (raw.length >>> 8 & 255);
            raw[1] = (byte) (raw.length & 255);
            // Example: a 300-byte result is 0x012C, so byte 1 holds 0x2C and byte 0 becomes 0x01 |
            // 0x80 = 0x81.
            raw[0] |= 128;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return raw;
    }

    /**
     * The unchecked cast lets any Throwable leave a method that declares no checked exceptions,
     * because T is inferred as an unchecked type at the call site.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        String[] table = new String[7];
        String[] encoded = {"", "", "", "", "", "", ""};

        // Each entry is decoded in place with a repeating five-value XOR mask.
        for(int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;

            while(position < chars.length) {
                int mask;
                switch(position % 5) {
                    case 0:
                        mask = 10;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    default:
                        mask = 102;
                }

                chars[position] = (char)(chars[position] ^ mask);
                ++position;
            }

            table[index] = (new String(chars)).intern();
        }

        stringTable = table;
        key = "";
        // keySeed stays 0 until setKeySeed is called, so a type 0 encryptWithHeader before that
        // derives its key from seed 0.
        keySeed = 0;
    }
}
