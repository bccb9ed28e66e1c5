/*
 * Holds this app's package name and excludes that package from a VPN builder. The constructor also
 * publishes the object as Instance, which LocalVpnService creates if the UI has not.
 */
package com.vm.shadowsocks.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;

/**
 * Says which apps' traffic the VPN carries: every app but this one, so that the service's own
 * connections to the shadowsocks server stay outside the VPN.
 */
public class AppProxyManager {
    public static AppProxyManager Instance;
    private final String m_SelfPackage;

    public AppProxyManager(Context context) {
        m_SelfPackage = context.getPackageName();
        Instance = this;
    }

    void applyTo(VpnService.Builder builder) throws PackageManager.NameNotFoundException {
        builder.addDisallowedApplication(m_SelfPackage);
    }
}
