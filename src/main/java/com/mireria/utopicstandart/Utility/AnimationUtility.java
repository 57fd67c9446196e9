package com.mireria.utopicstandart.Utility;

import android.view.View;

public class AnimationUtility {

    private static AnimationUtility instance;

    public static AnimationUtility getInstance() {
        if (instance == null) instance = new AnimationUtility();
        return instance;
    }

    /**
     * Fades the view from its current alpha to 1 and leaves it there.
     */
    public void appearAnimation(View view) {
        view.animate().alpha(1f).setDuration(500).start();
    }
}
