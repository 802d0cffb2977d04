/*
 * Lets the user type a PTW and a mission, and reports every change in either field to the hosting
 * activity through OnFragmentInteractionListener. onAttach binds the host as the listener, or
 * fails at once if the host does not implement the interface. onCreateView wires one watcher to
 * each field and sets the Arial font from the assets. onStart empties both fields, so the host
 * receives empty strings whenever the fragment starts again.
 */
package com.calnolix.mylockenforesb.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.R;

/**
 * PTW-plus-mission validation form: it passes the current PTW and mission text to the hosting
 * activity on every edit.
 */
public class ValidationForm2Fragment extends Fragment {
    private EditText ptwET;
    private EditText missionET;

    /**
     * The host activity, set in onAttach and cleared in onDetach; both watchers call it on each
     * edit.
     */
    private OnFragmentInteractionListener mListener;

    public ValidationForm2Fragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_validation_form2, container, false);

        ptwET = view.findViewById(R.id.validation_ptwET);
        missionET = view.findViewById(R.id.validation_missionET);

        ptwET.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                // Sends the whole current text rather than the change, so the host always holds
                // the field's full latest value, for example "PT0" after the third character is
                // typed.
                mListener.onPTWChanged(ptwET.getText().toString());
            }
        });
        missionET.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                mListener.onMissionChanged(missionET.getText().toString());
            }
        });

        // Loaded from the app's assets each time the view is created; both fields share this one
        // Typeface.
        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        ptwET.setTypeface(custom_font);
        missionET.setTypeface(custom_font);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        // onStart runs each time the fragment becomes visible again, for example on return from
        // another activity, so any text entered earlier is discarded.
        super.onStart();
        // Clearing both fields fires the watchers, so the host starts from empty values too.
        ptwET.setText("");
        missionET.setText("");
    }

    public interface OnFragmentInteractionListener {
        void onPTWChanged(String text);
        void onMissionChanged(String text);
    }
}
