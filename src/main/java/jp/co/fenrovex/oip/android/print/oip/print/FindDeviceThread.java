/*
 * Finds devices through the native mprint library, which is loaded when the class is initialized.
 * It can search by directed broadcast, by limited broadcast with a null address, or by a single IP
 * address, each through PrintExecute.nativeGetFindDeviceList. An empty or null result is returned
 * as null. The static searches lock on the class and the address search locks on the instance, so
 * they are serialized separately.
 */
package jp.co.fenrovex.oip.android.print.oip.print;

import jp.co.fenrovex.oip.android.opal.printer.OpalDevice;

public class FindDeviceThread {
    static {
        System.loadLibrary("mprint");
    }

    //search directed broadcast
    public synchronized static OpalDevice[] OIPNewFindDevice_directed() {

        OpalDevice[] ret = null;
        String broadcastAddress = nativeGetDirectedBroadcastAddress();

        // Seven characters is the length of the shortest dotted address, 0.0.0.0. That address
        // becomes null, so the search then runs like the limited one.
        if (( broadcastAddress != null ) && (broadcastAddress.length() >= 7)) {
            if ("0.0.0.0".equals(broadcastAddress)) {
                broadcastAddress = null;
            }

            OpalDevice[] list = PrintExecute.nativeGetFindDeviceList(broadcastAddress);
            if (list != null && list.length != 0) {
                ret = list;
            }
        }

        return ret;
    }
    //search limited broadcast
    public synchronized static OpalDevice[] OIPNewFindDevice_limited() {
        String broadcastAddress = null;

        OpalDevice[] ret = PrintExecute.nativeGetFindDeviceList(broadcastAddress);
        if (ret != null && ret.length != 0) {
            return ret;
        }

        return null;
    }

    //search ip address
    public synchronized OpalDevice OIPNewFindDevice(String ipAddress) {
        // Addresses that are null or shorter than seven characters return null without searching.
        if (( ipAddress == null) || (ipAddress.length() < 7)) {
            return null;
        }

        OpalDevice ret = null;
        OpalDevice[] list = PrintExecute.nativeGetFindDeviceList(ipAddress);
        // Only the first device found for the address is returned.
        if (list != null && list.length != 0 && list[0] != null) {
            ret = list[0];
        }

        return ret;
    }

    public native void nativeFindDeviceCancel();

    public static native String nativeGetDirectedBroadcastAddress();
}
