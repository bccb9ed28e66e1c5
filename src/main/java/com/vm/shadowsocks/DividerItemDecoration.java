/*
 * Makes recyclerview-v7's list divider available under this package, passing the context and
 * orientation straight to it.
 */
package com.vm.shadowsocks;

import android.content.Context;

/**
 * The line between the server picker's rows, drawn by recyclerview-v7's decoration.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
