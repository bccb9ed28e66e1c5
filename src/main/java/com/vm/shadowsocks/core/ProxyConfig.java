/*
 * Holds the shadowsocks server parsed from a proxy URL in one shared Instance, which the VPN
 * worker loads and the relay reads. globalMode is read on each new relay connection, so a change
 * affects only connections made after it.
 */
package com.vm.shadowsocks.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shadowsocks server, read from an ss://method:password@host:port URL. With globalMode true
 * every TCP connection goes through it; with it false, straight to its destination.
 */
public class ProxyConfig {
    public static final ProxyConfig Instance = new ProxyConfig();
    /**
     * The method runs to the first colon; the password is greedy, so it may hold colons and @ up
     * to the last @; the host has neither, and the port is digits.
     */
    private static final Pattern SS_URL = Pattern.compile("ss://([^:]+):(.*)@([^@:]+):(\\d+)");

    public boolean globalMode = false;
    String method;
    String password;
    String host;
    int port;

    void loadFromUrl(String url) {
        // String.valueOf turns a null URL into the text null, which fails the match and throws
        // IllegalArgumentException.
        Matcher matcher = SS_URL.matcher(String.valueOf(url));
        if (!matcher.matches())
            throw new IllegalArgumentException("Bad proxy URL: " + url);
        method = matcher.group(1);
        password = matcher.group(2);
        host = matcher.group(3);
        port = Integer.parseInt(matcher.group(4));
    }
}
