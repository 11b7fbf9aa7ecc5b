/*
 * FragmentActivity base that adds only a shared return-button handler, which finishes the
 * activity.
 */
package com.renrevex.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class BaseFragmentActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void OnClickReturn(View v) {
        finish();
    }
}
