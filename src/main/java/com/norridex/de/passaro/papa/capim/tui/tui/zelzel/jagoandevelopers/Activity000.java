package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The launcher: opens each playlist screen, through the interstitial helper, and the store link.
 */
public class Activity000 extends AppCompatActivity
{
    static final Class<?>[] SCREENS = {Audio163584.class, Audio163724.class, Audio163725.class, Audio163582.class, Audio163583.class, Audio163585.class};
    static final int[] TITLES = {R.string.Audio163584_activity_title, R.string.Audio163724_activity_title, R.string.Audio163725_activity_title, R.string.Audio163582_activity_title, R.string.Audio163583_activity_title, R.string.Audio163585_activity_title};

    final InterstitialHelperBase interstitial = new InterstitialHelper();

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_000);
        LinearLayout screens = (LinearLayout)findViewById(R.id.screens);
        for (int i = 0; i < SCREENS.length; i++)
        {
            final Class<?> screen = SCREENS[i];
            Button button = new Button(this);
            button.setText(TITLES[i]);
            button.setOnClickListener(v -> interstitial.show(this, () -> startActivity(new Intent(this, screen))));
            screens.addView(button);
        }
        findViewById(R.id.market).setOnClickListener(v -> new Market115921().runIntent(this));
    }
}
