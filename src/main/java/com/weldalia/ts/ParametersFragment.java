/*
 * Fragment that only inflates the fragment_parameters layout and adds no behavior of its own.
 */
package com.weldalia.ts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ParametersFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( final LayoutInflater inflater,
                   final ViewGroup container,
                   final Bundle savedInstanceState )
    {
        // false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_parameters, container, false);
    }
}
