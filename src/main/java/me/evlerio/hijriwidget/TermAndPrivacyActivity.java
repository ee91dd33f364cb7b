package me.evlerio.hijriwidget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's terms of use and privacy text.
 */
public class TermAndPrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.terms_title);
        setContentView(R.layout.activity_term_and_privacy);
    }
}
