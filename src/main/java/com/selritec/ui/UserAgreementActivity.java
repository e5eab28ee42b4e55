package com.selritec.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selritec.R;

public class UserAgreementActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_agreement);
        TextView back = findViewById(R.id.agreement_back);
        // The back view only finishes this screen, returning to whatever opened it.
        back.setOnClickListener(v -> {
            finish();
        });
    }
}
