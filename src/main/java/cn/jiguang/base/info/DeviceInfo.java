package cn.jiguang.base.info;

/**
 * The device id that registration with the server gives; the library's caller hands it in.
 */
public final class DeviceInfo {

    private static volatile long deviceId = 0L;

    public static void setDeviceId(long id) {
        deviceId = id;
    }

    public static long getDeviceId() {
        return deviceId;
    }

    /**
     * Both the starting 0 and any negative id count as not available.
     */
    public static boolean isAvailable() {
        return deviceId > 0L;
    }
}
