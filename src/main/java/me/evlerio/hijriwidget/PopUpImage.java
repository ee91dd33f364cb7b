package me.evlerio.hijriwidget;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * LatActivity's help: one image showing how to get the coordinates. A tap closes it.
 */
public class PopUpImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_image);
        findViewById(R.id.pop_up_image).setOnClickListener(v -> finish());
    }
}
