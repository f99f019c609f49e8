/*
 * Checks how AesCrypto picks its key. With type 0, encryptWithHeader mixes the static key seed;
 * with type 1 it mixes the device id. getKey() is then compared to the MD5 hex of that mixed
 * number, computed here. Because the device id is static, it is cleared after each test. Another
 * test checks that encrypt and decrypt return null for keys that are not sixteen characters long.
 */
package cn.jiguang.core.utils.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.jiguang.base.info.DeviceInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {

    /**
     * Forty zero bytes: only the chosen key is checked, so the payload does not matter.
     */
    private static final byte[] DATA = new byte[40];

    /** MD5 hex of the hidden prefix (empty) and the mixed id. */
    private static String expectedKey(long mixed) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(String.valueOf(mixed).getBytes(StandardCharsets.UTF_8));
        // %032x pads the positive digest value to 32 hex digits, so leading zeros are kept.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @After
    public void clearDeviceId() {
        DeviceInfo.setDeviceId(0L);
    }

    @Test
    public void encryptWithHeaderDerivesTheKeyFromSeedOrDeviceId() throws Exception {
        AesCrypto.setKeySeed(7);
        AesCrypto.encryptWithHeader(DATA, 0);
        // Seed 7 gives 7 * 31 + 7 % 39 = 217 + 7 = 224.
        assertEquals(expectedKey(7L * 31 + 7 % 39), AesCrypto.getKey());

        DeviceInfo.setDeviceId(123456785L);
        AesCrypto.encryptWithHeader(DATA, 1);
        assertEquals(expectedKey(123456785L * 17 + 123456785L % 49), AesCrypto.getKey());
    }

    @Test
    public void keyMixingFollowsTheLastTwoDigitsOfTheId() throws Exception {
        long[][] idAndFactorAndModulus = {{1000, 8, 74}, {41, 5, 88}, {52, 23, 15}, {63, 3, 73}, {74, 13, 96},
                {96, 7, 68}, {37, 31, 39}, {48, 29, 41}, {9, 37, 91}, {3000000000L, 8, 74}};
        for (long[] row : idAndFactorAndModulus) {
            DeviceInfo.setDeviceId(row[0]);
            AesCrypto.encryptWithHeader(DATA, 1);
            // The ten ids end in each digit 0 to 9 once. 3000000000 is past the int range and is
            // expected to use the same factor and modulus as 1000.
            assertEquals("id " + row[0], expectedKey(row[0] * row[1] + row[0] % row[2]), AesCrypto.getKey());
        }
    }

    @Test
    public void otherEncryptTypesKeepTheLastKey() throws Exception {
        AesCrypto.setKeySeed(12);
        AesCrypto.encryptWithHeader(DATA, 0);
        AesCrypto.setKeySeed(13);
        AesCrypto.encryptWithHeader(DATA, 2);
        // Seed 12 gives 12 * 23 + 12 % 15 = 276 + 12 = 288, and the type 2 call with seed 13
        // leaves it in place.
        assertEquals(expectedKey(12L * 23 + 12 % 15), AesCrypto.getKey());
    }

    @Test
    public void encryptAndDecryptRefuseAKeyThatIsNotSixteenCharacters() {
        assertNull(AesCrypto.encrypt("text", "short"));
        // Five and seventeen characters fall on either side of the required sixteen.
        assertNull(AesCrypto.encrypt("text", "seventeen chars!!"));
        assertNull(AesCrypto.decrypt("dGV4dA==", "short"));
        assertNull(AesCrypto.decrypt("dGV4dA==", null));
    }
}
