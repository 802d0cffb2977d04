/*
 * Collects the second page of the work-start form, a permit-to-work number and a mission text, and
 * passes each field's current text to the host activity on every edit. onAttach requires the host
 * to implement OnFragmentInteractionListener. The watchers set up in onCreateView call that
 * listener until onDetach clears it.
 */
package com.calnolix.mylockenforesb.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.R;

public class InitWorkForm2Fragment extends Fragment {

    private EditText ptwET;
    private EditText missionET;

    private OnFragmentInteractionListener mListener;

    public InitWorkForm2Fragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, unlike the first form page, because nothing here depends on the user.
     */
    public static InitWorkForm2Fragment newInstance() {
        return new InitWorkForm2Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_init_work_form2, container, false);
        // Sets the title on the host activity's toolbar, so that view must exist in the activity
        // layout.
        TextView title = getActivity().findViewById(R.id.toolbar_title);
        title.setText(R.string.init_work_title);
        ptwET = view.findViewById(R.id.work_ptw);
        // Each edit reports the permit text three times: first the text before the change, then
        // twice the text after it.
        ptwET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mListener.onPTWCompleted(ptwET.getText().toString());
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mListener.onPTWCompleted(ptwET.getText().toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
                mListener.onPTWCompleted(ptwET.getText().toString());
            }
        });
        missionET = view.findViewById(R.id.work_mission);
        // The mission text is reported the same way, through onMissionCompleted.
        missionET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mListener.onMissionCompleted(missionET.getText().toString());
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mListener.onMissionCompleted(missionET.getText().toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
                mListener.onMissionCompleted(missionET.getText().toString());
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity to receive the permit and mission text as they change.
     */
    public interface OnFragmentInteractionListener {
        void onPTWCompleted(String ptw);
        void onMissionCompleted(String mission);
    }

}
