/*
 * Shows one AdView as the whole content and asks it to load an ad with a default request when the
 * activity is created.
 */
package com.vm.shadowsocks.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The ad screen opened from the main screen's toolbar: one banner ad.
 */
public class ADActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdView adView = new AdView(this);
        setContentView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
