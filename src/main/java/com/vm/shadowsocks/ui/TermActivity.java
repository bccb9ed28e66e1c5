/*
 * Reuses PrivacyActivity, setting its inherited title and text fields to the term strings.
 */
package com.vm.shadowsocks.ui;

import com.vm.shadowsocks.R;

public class TermActivity extends PrivacyActivity {
    {
        // The instance initializer runs after PrivacyActivity's constructor returns.
        title = R.string.term;
        text = R.string.term_text;
    }
}
