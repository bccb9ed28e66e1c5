/*
 * Displays the server row layout on its own, binding no data and doing nothing beyond onCreate.
 */
package com.vm.shadowsocks.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.vm.shadowsocks.R;

public class Server_ItemActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server__item);
    }
}
