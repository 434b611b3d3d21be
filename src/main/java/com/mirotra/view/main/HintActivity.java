package com.mirotra.view.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.notic.R;

/**
 * Shown over the notification-access list: tells the user to switch this app on there. A tap
 * closes it.
 */
public class HintActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView hint = new TextView(this);
        hint.setText(R.string.permission_hint);
        hint.setPadding(48, 48, 48, 48);
        hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(hint);
    }
}
