/*
 * Collects details of the active network connection: its type, the first non-loopback IPv4 address
 * on its interface, that interface's MAC address and the subnet mask of its first IPv4 link
 * address. getNetworkInfo ties these together through ConnectivityManager and
 * java.net.NetworkInterface. It catches failures, so a partly filled NetWorkInfo is still
 * returned.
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
    /* 获取当前激活的网络类型 */
    public static int getActiveNetworkType(Context context) {
        // Returns -1 when there is no active network; otherwise it returns a ConnectivityManager
        // TYPE_ constant such as TYPE_WIFI.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) return -1;
        Log.e("NetworkUtil", "networkInfo.type = " + networkInfo.getType());
        return networkInfo.getType();
    }

    /**
     * 获取当前网络接口的mac地址
     */
    public static String getMacAddress(InetAddress ipAddress) {
        // Each byte is printed as two hex digits, joined by colons and upper-cased. For example,
        // bytes 0x0a and 0xff give "a", padded to "0a", then "ff", and the result is "0A:FF". null
        // is returned when the interface has no hardware address or when any exception is thrown;
        // the exception is printed.
        String strMacAddr = null;
        try {
            NetworkInterface nwi = NetworkInterface.getByInetAddress(ipAddress);
            byte[] mac = nwi.getHardwareAddress();
            if(mac == null) return null;
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    buffer.append(':');
                }
                String str = Integer.toHexString(mac[i] & 0xFF);
                buffer.append(str.length() == 1 ? 0 + str : str);
            }
            strMacAddr = buffer.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMacAddr;
    }

    /**
     * 通过掩码长度获取子网掩码
     */
    public static String prefixToNetmask(int len) {
        // Shifting all ones left by 32 minus len leaves len leading one bits. The bytes are then
        // taken from the lowest up and stored from the end of the array. For len 24 the value is
        // 0xffffff00, which gives 255.255.255.0. Masking each byte with 0xff drops the sign bits
        // that the arithmetic shift copies in.
        int value = 0xffffffff << (32-len);
        int[] netmaskInt = new int[4];
        final int offset = 8;
        final int mask = 0xff;
        for(int i = 0; i<netmaskInt.length; i++) {
            netmaskInt[netmaskInt.length - 1 - i] = (value >> i*offset) & mask;
        }
        String netmask = "";
        netmask += netmaskInt[0];
        for(int i =1; i<netmaskInt.length; i++) {
            netmask += "." + netmaskInt[i];
        }
        return netmask;
    }

    /**
     * 获取子网掩码
     */
    @SuppressLint("MissingPermission")
    public static String getNetmask(ConnectivityManager connectivityManager){
        String netmask = null;
        // Stays null when there is no active network or when the network has no IPv4 link address.
        Network activeNet = connectivityManager.getActiveNetwork();
        if (activeNet != null) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNet);
            List<LinkAddress> links = linkProperties.getLinkAddresses();
            if (!links.isEmpty()) {
                for (LinkAddress address : links) {
                    // The mask is of the first IPv4 address.
                    if (!(address.getAddress() instanceof Inet4Address)) {
                        continue;
                    }
                    netmask = prefixToNetmask(address.getPrefixLength());
                    break;
                }
            }
        }
        return netmask;
    }

    /**
     * 获取ipv4地址
     */
    @SuppressLint("MissingPermission")
    public static InetAddress getLocalIpv4Address(ConnectivityManager connectivityManager) {
        try {
            Enumeration<NetworkInterface> enumerationNi = NetworkInterface.getNetworkInterfaces();
            // Interfaces are matched by display name against the active link's interface name, and
            // the first match decides the result. A null return therefore means either no match or
            // no non-loopback IPv4 address on that interface.
            String activeNetWorkInterfaceName = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).getInterfaceName();
            while (enumerationNi.hasMoreElements()) {
                NetworkInterface networkInterface = enumerationNi.nextElement();
                String interfaceName = networkInterface.getDisplayName();
                if (interfaceName.equals(activeNetWorkInterfaceName)) {
                    Enumeration<InetAddress> enumIpAddr = networkInterface
                            .getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && (inetAddress instanceof Inet4Address)) {
                            return inetAddress;
                        }
                    }
                    return null;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty type used only as the return type of getNetworkInfo.
     */
    public interface NetworkInfoResult {
    }

    /**
     * 获取网络信息
     */
    public static NetworkInfoResult getNetworkInfo(Context context) {
        // When there is no active network the type is -1, which the overload rejects. The result
        // then has all text fields null and type -1.
        int activeNetworkType = getActiveNetworkType(context);
        return getNetworkInfo(context, activeNetworkType);
    }

    /**
     * 获取网络信息
     * @param context 上下文
     * @param activeNetworkType 某一网络类型
     */
    public static NetworkInfoResult getNetworkInfo(Context context, int activeNetworkType) {
        String mask = null;
        String mac = null;
        String gateway = null;
        String ip = null;
        String content = null;
        try {
            // Only mobile, Wi-Fi and Ethernet get a label. Any other type throws here and is
            // caught below, which skips the address lookups, so content, ip, mac and mask stay
            // null.
            switch (activeNetworkType) {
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
                    throw new IllegalArgumentException("不支持获取网络类型为" + activeNetworkType);
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            InetAddress localIpv4Address = getLocalIpv4Address(connectivityManager);
            // ip and mac depend on finding an IPv4 address, while the mask is looked up
            // separately, so the mask can be set even when ip is null.
            if (localIpv4Address != null) {
                ip = localIpv4Address.getHostAddress();
                mac = getMacAddress(localIpv4Address);
            }
            mask = getNetmask(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NetWorkInfo info = new NetWorkInfo();
        info.setContent(content);
        info.setGateway(gateway);
        info.setIp(ip);
        info.setMac(mac);
        info.setMask(mask);
        info.setType(activeNetworkType);
        return info;
    }
}
