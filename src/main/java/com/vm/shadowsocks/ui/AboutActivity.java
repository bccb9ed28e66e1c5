/*
 * Reuses PrivacyActivity's screen, putting the about title and text into its fields.
 */
package com.vm.shadowsocks.ui;

import com.vm.shadowsocks.R;

public class AboutActivity extends PrivacyActivity {
    {
        title = R.string.about;
        text = R.string.about_text;
    }
}
