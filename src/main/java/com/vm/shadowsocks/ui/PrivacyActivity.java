/*
 * Inflates a shared text layout and fills its toolbar title and body from two string resource ids
 * held in protected fields. Subclasses set those fields in an instance initializer, which runs at
 * construction, before onCreate reads them.
 */
package com.vm.shadowsocks.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.vm.shadowsocks.R;

/**
 * A drawer screen: its title in the toolbar and its text from strings.xml. TermActivity and
 * AboutActivity show theirs the same way.
 */
public class PrivacyActivity extends AppCompatActivity {
    /**
     * String resource ids, not text; defaults give the privacy screen.
     */
    protected int title = R.string.privacy;
    protected int text = R.string.privacy_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        Toolbar toolbar = (Toolbar) findViewById(R.id.text_toolbar);
        // The title is set before setSupportActionBar, so the action bar starts with it.
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.text_body)).setText(text);
    }
}
