/*
 * Shows the activity_more layout and wires its rate button to AppRater.rate, which opens this
 * app's store page.
 */
package com.peldetro.magnifierpro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The More screen: the app's name and a button that opens its store page.
 */
public class MoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        findViewById(R.id.rateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MoreActivity.this is passed, not the listener, because rate needs a Context to
                // start the store activity.
                AppRater.rate(MoreActivity.this);
            }
        });
    }
}
