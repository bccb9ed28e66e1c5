/*
 * Acts as a splash screen: it fades in a text view and, after about four seconds, opens
 * MyMainActivity and closes itself. It judges whether the user is in an unsupported region from
 * two signals, the SIM country code and the device language. When either matches, it shows a
 * dialog whose only button closes the activity. In that case the repeating timer keeps
 * rescheduling instead of moving on.
 */
package com.vm.shadowsocks.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import com.vm.shadowsocks.R;

import java.util.Locale;

public class FirstActivity extends AppCompatActivity {
    private FadeInTextView text_first;
    /**
     * Count of timer ticks so far, changed only by the runnable on the main thread.
     */
    int count=0;
    /**
     * Set once in onCreate from the SIM country, before the first tick runs.
     */
    private boolean isSimZh=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        findView();
        int color= Color.parseColor("#FFFFFF");
        text_first.setFadeInMaskColor(color);
        text_first.setFadeInDuration(2000);
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs once immediately and then every second. When count reaches 4, about four
                // seconds in, it moves on. If a region matches, it reschedules until the activity
                // finishes and never calls gotomain.
                if (count < 4 ||isZh() || isSimZh) {
                    count++;
                    if (!isFinishing())
                        handler.postDelayed(this, 1000);
                } else
                    gotomain();
            }
        };

        TelephonyManager tm= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Compared case-sensitively against lowercase codes, so only an exact cn, hk or tw sets
        // the flag.
        String c=tm.getSimCountryIso();
        if(c.equals("cn")||c.equals("hk")||c.equals("tw"))
            isSimZh=true;

        if(isZh()||isSimZh)
            show_dialog();
        // post rather than a direct call, so the first tick runs after onCreate returns.
        handler.post(runnable);
    }
    private void gotomain(){
        Intent intent=new Intent(FirstActivity.this,MyMainActivity.class);
        startActivity(intent);
        finish();
    }

    private void findView(){
        text_first=(FadeInTextView)findViewById(R.id.text_first);
    }
    private void show_dialog(){
        AlertDialog.Builder ad=new AlertDialog.Builder(this);
        ad.setTitle("Sorry!!");
        ad.setIcon(R.drawable.first);
        ad.setMessage("Not support your region");

        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        ad.show();

    }
    private boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // endsWith rather than equals, so the code zh matches, and so does any longer code that
        // ends in zh.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }
}
