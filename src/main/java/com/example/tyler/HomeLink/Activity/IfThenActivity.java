/*
 * Displays the activity_if_then layout when created; it sets up no listeners, state or data beyond
 * that.
 */
package com.example.tyler.HomeLink.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import hk.com.hundredpercent.HomeLink.R;

public class IfThenActivity extends AppCompatActivity {
public IfThenActivity(){}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_then);
    }
}
