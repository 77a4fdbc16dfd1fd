/*
 * Inflates the activity_welcome layout and does nothing else: it keeps no state and reads nothing
 * from the Intent that starts it.
 */
package com.cyralio.ewms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The welcome screen that MainActivity's welcome button opens.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }
}
