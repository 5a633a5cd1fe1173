/*
 * Reads the device's active network connection and packs its type label, IPv4 address, MAC and
 * subnet mask into a NetWorkInfo. getCurrentNetWorkInfo takes the type from getNetWorkType and
 * passes it to getNetWorkInfo. That method finds the active interface's IPv4 address with
 * getLocalIpAddress, formats that interface's hardware address with getMacAddress, and derives the
 * mask from the active link's prefix length through getMask and calcMaskByPrefixLength.
 * getNetWorkInfo catches and prints failures, leaving those fields null, and still returns an
 * object whose getters fall back to placeholders.
 */
package com.welrarex.middleware.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtil {

    /**
     * Throwing here means the private constructor fails even when reached by reflection, so the
     * class is used only through its static methods.
     */
    private NetworkUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static int getNetWorkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // With no active network the result is -1; otherwise it is a ConnectivityManager TYPE_*
        // constant that getNetWorkInfo maps to a label.
        if (networkInfo == null) {
            return -1;
        }

        Log.e("NetworkUtil", "networkInfo.type = " + networkInfo.getType());
        return networkInfo.getType();
    }

    public static NetWorkInfo getCurrentNetWorkInfo(Context context) {
        // With no active network the type is -1, which reaches getNetWorkInfo's default branch, so
        // the result has only the type set and its getters return placeholders such as "无网络".
        return getNetWorkInfo(context, getNetWorkType(context));
    }

    public static NetWorkInfo getNetWorkInfo(Context context, int type) {
        String ip = null, mac = null, mask = null, content = null, gw = null;
        try {
            // Only mobile, Wi-Fi and Ethernet are accepted; any other type throws here, and the
            // catch below skips every address lookup.
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    content = "MOBILE";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    content = "WIFI";
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    content = "ETH";
                    break;
                default:
                    throw new IllegalArgumentException("不支持获取网络类型为" + type);
            }
            // The lookups below read the currently active network, not one chosen by type, so the
            // label and addresses describe the same link only when type came from getNetWorkType.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            InetAddress inetAddress = getLocalIpAddress(connectivityManager);
            if (inetAddress != null) {
                ip = inetAddress.getHostAddress();
                mac = getMacAddress(inetAddress);
            }
            mask = getMask(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        NetWorkInfoImp netWorkInfo = new NetWorkInfoImp();
        netWorkInfo.setContent(content);
        netWorkInfo.setGateway(gw);
        netWorkInfo.setIp(ip);
        netWorkInfo.setMac(mac);
        netWorkInfo.setMask(mask);
        netWorkInfo.setNetworkType(type);
        return netWorkInfo;
    }

    public static String getMacAddress(InetAddress inetAddress) {
        String strMacAddr = null;
        try {
            // A null hardware address returns null at once; any exception, including one from a
            // null interface, is printed and also leaves the result null.
            byte[] hardwareAddress = NetworkInterface.getByInetAddress(inetAddress).getHardwareAddress();
            if (hardwareAddress == null) return strMacAddr;
            StringBuilder buffer = new StringBuilder();
            String hex;
            for (int i = 0; i < hardwareAddress.length; i++) {
                if (i != 0) {
                    buffer.append(':');
                }
                hex = Integer.toHexString(hardwareAddress[i] & 0xFF);
                // Here 0 + hex is string concatenation, padding a single digit to two, e.g. "a"
                // becomes "0a".
                buffer.append(hex.length() == 1 ? 0 + hex : hex);
            }
            // Example: bytes {0x0A, 0x1B, 0xFF} give "0A:1B:FF".
            strMacAddr = buffer.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMacAddr;
    }

    /**
     * 获取子网掩码
     */
    @SuppressLint("MissingPermission")
    public static String getMask(ConnectivityManager connectivityManager) {
        // Returns null when there is no active network or when the link has no IPv4 address.
        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
            // Only the first IPv4 link address is used.
            for (LinkAddress linkAddress : linkAddresses) {
                if (!(linkAddress.getAddress() instanceof Inet4Address)) {
                    continue;
                }
                return calcMaskByPrefixLength(linkAddress.getPrefixLength());
            }
        }
        return null;
    }

    /**
     * 获取当前ip地址
     *
     * @return 本地ip地址
     */
    @SuppressLint("MissingPermission")
    public static InetAddress getLocalIpAddress(ConnectivityManager connectivityManager) {
        try {
            Enumeration<NetworkInterface> enumerationNi = NetworkInterface.getNetworkInterfaces();
            // The active link's interface name is read once, and each system interface is compared
            // against it by display name.
            String activeNetWorkInterfaceName = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).getInterfaceName();
            while (enumerationNi.hasMoreElements()) {
                NetworkInterface networkInterface = enumerationNi.nextElement();
                String interfaceName = networkInterface.getDisplayName();
                if (!interfaceName.equals(activeNetWorkInterfaceName)) continue;

                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback and non-IPv4 addresses are skipped; the first remaining IPv4
                    // address on the interface is returned.
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress;
                        }
                    }
                }
                // only the active interface is searched
                return null;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据CIDR前缀长度计算掩码
     */
    public static String calcMaskByPrefixLength(int length) {
        int mask = 0xffffffff << (32 - length);
        int partsNum = 4;
        int bitsOfPart = 8;
        int[] maskParts = new int[partsNum];
        int selector = 0x000000ff;
        for (int i = 0; i < maskParts.length; i++) {
            int pos = maskParts.length - 1 - i;
            maskParts[pos] = (mask >> (i * bitsOfPart)) & selector;
        }
        String result = "";
        result = result + maskParts[0];
        for (int i = 1; i < maskParts.length; i++) {
            result = result + "." + maskParts[i];
        }
        return result;
    }

    /**
     * Read-only view of one network snapshot; NetWorkInfoImp is the implementation built by this
     * class.
     */
    public interface NetWorkInfo {
        String getIP();

        String getNetMask();

        String getGateWay();

        String getMAC();

        String getContent();

        int getNetWorkType();
    }
}
