package com.selritec.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selritec.R;

/**
 * Only inflates the page-setting layout; it wires no views or listeners.
 */
public class PageSettingActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_setting);
    }
}
