/*
 * Activity with a blank view. On each resume and each new intent, it reads a URL from the intent,
 * opens it through StoreLauncher when it is non-empty, and then finishes.
 */
package com.mirotra.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mirotra.model.util.StoreLauncher;
import com.mirotra.view.main.IntentUrlReader;

public class UrlVisitActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View emptyView = new View(this);
        setContentView(emptyView);
    }

    private void openUrlFromIntent(Intent intent) {
        String url = IntentUrlReader.readUrl(intent);

        if(url != null && url.length() > 0) {
            StoreLauncher launcher = new StoreLauncher();
            launcher.openUrl(this, url);
        }

        // Finishes even when no URL was found, so the blank view does not stay on screen.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openUrlFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openUrlFromIntent(getIntent());
    }
}
