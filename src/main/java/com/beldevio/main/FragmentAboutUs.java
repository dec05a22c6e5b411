/*
 * Inflates the static About Us layout and sets the host activity's title; there is no other state
 * or logic.
 */
package com.beldevio.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A plain page whose text comes from string resources.
 */
public class FragmentAboutUs extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("About Us");
        return inflater.inflate(R.layout.frag_about_us, null);
    }
}
