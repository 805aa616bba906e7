/*
 * Shows the activity_test layout on top of BaseActivity and does nothing else.
 */
package com.quanora.faststras.Activity;

import android.os.Bundle;

import com.quanora.faststras.R;

import base.BaseActivity;

public class TestActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
