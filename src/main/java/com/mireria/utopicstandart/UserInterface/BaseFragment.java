package com.mireria.utopicstandart.UserInterface;

import androidx.fragment.app.Fragment;

/**
 * Base of the settings fragments. Subclasses set isAlive once their views are ready; it turns
 * false when the view is destroyed, which ends the retry loops that check it (UsersFragment).
 */
public class BaseFragment extends Fragment {

    public boolean isAlive;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isAlive = false;
    }

    /**
     * Back inside the fragment. The hosting activities handle Back for their top-level screens
     * themselves (SettingsNavigationActivity for its tabs; SettingsDetailActivity ignores Back), so
     * the default does nothing; fragments with a screen to return to override it.
     */
    public void onBackPressed() {
    }
}
