/*
 * Holds process-wide connection settings as static fields and builds a shadowsocks URL from them.
 * Callers run load_ip first, which resolves the domain at index choose into ssip, and then
 * getSSProfile, which joins method, password, ssip and a random port into ssConfig. isVpnUsed
 * checks the device's network interfaces for an active tunnel and does not depend on the other
 * fields.
 */
package com.vm.shadowsocks;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;

public class MySSProfile {
    /**
     * Index shared by Domain_list and the adapter's arrays, with a range of 0 to 5.
     */
    public static int choose=0;
    public static String ssip=null;
    public static String[] Domain_list={"us.vpn-node.example","uk.vpn-node.example","ger.vpn-node.example",
            "nl.vpn-node.example","fr.vpn-node.example","jp.vpn-node.example",};
    public static String method="aes-128-cfb";
    public static String sspassword="YOUR_SS_PASSWORD";
    public static String ssConfig="D";

    /**
     * Does a DNS lookup, so callers run it off the main thread. On UnknownHostException ssip is
     * null.
     */
    public static void load_ip() {
        try {
            ssip = InetAddress.getByName(Domain_list[choose]).getHostAddress();
            System.out.println("123123123");
        }catch (UnknownHostException e){
            System.out.println("eeeeeeee");
            ssip=null;
        }
    }
    public static int getport(){
        Random r=new Random();
        // nextInt(100) yields 0 to 99, so the port falls between 50000 and 50099 and is picked
        // anew on each call.
        int port=50000+r.nextInt(100);
        return port;
    }
    public static void getSSProfile(){
        int port=getport();
        // If load_ip failed, ssip is null and concatenation writes "null" as the host, so callers
        // check ssip before they use ssConfig.
        ssConfig="ss://"+method+":"+sspassword+"@"+ssip+":"+port;
    }
    public static boolean isVpnUsed() {
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            if(niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    // Interfaces that are down or have no addresses are skipped, so a tun0 left
                    // without an address does not count.
                    if(!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())){
                        return true;
                    }
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return false;
    }
}
