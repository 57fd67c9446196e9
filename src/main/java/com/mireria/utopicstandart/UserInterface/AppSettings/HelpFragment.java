/*
 * Help screen whose rows open a video link in whatever app handles it, or start
 * IntroSliderActivity. Views and click handlers are wired in onViewCreated from the fragment's own
 * view, before onActivityCreated sets the inherited isAlive flag.
 */
package com.mireria.utopicstandart.UserInterface.AppSettings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;

public class HelpFragment extends BaseFragment {

    LinearLayout lytIntro, lytYouTube, lytQuickIntro;
    /**
     * Opened with ACTION_VIEW, so Android picks the app that shows it.
     */
    String youtubeVideoURL = "https://www.youtube.com/watch?v=0YGxPSq-_L8";

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HelpFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are found on the inflated view passed in, not through the activity as the other
        // settings screens do, so they are available as soon as that view exists.
        lytIntro = view.findViewById(R.id.lytIntro);
        lytYouTube = view.findViewById(R.id.lytYouTube);
        lytQuickIntro = view.findViewById(R.id.lytQuickIntro);
        lytIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        lytYouTube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL string is parsed on each tap and handed to the system as a view request.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeVideoURL)));
            }
        });

        lytQuickIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An explicit intent naming the activity class, started from the host activity's
                // context.
                startActivity(new Intent(getActivity(), IntroSliderActivity.class));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;
    }
}
