// Stand-in for the Unity engine's player activity, which is not to be had here: a plain activity
// that shows one solid-coloured view where the Unity player's view would be.
package com.quavotor.re0;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(Color.DKGRAY);
        setContentView(view);
    }
}
