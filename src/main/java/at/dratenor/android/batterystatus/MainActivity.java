/*
 * Phone screen entry point; onCreate only inflates activity_main, so the toolbar, text view and
 * chart that tests look up all come from that layout.
 */
package at.dratenor.android.batterystatus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The phone app's start: its layout holds the toolbar and the MainActivityFragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
