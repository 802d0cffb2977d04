/*
 * Collects the first page of the work-start form, a mission or internal description and a
 * location, and passes both to the host activity as they are typed. The host must implement
 * OnFragmentInteractionListener, which onAttach checks. onCreateView then attaches a TextWatcher
 * to each field that sends the field's full current text on every edit callback. Which mission
 * callback fires depends on whether the user's profile is kUserContractor.
 */
package com.calnolix.mylockenforesb.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.utils.Constants;

public class InitWorkForm1Fragment extends Fragment {

    // ARGS PARAM
    private static final String USER_PARAM = "USER_PARAM";

    // OBJECTS
    private User user;
    private EditText missionET;
    private EditText locationET;

    private OnFragmentInteractionListener mListener;

    public InitWorkForm1Fragment() {
        // Required empty public constructor
    }

    /**
     * The user is passed as a serialized argument; onCreateView reads its profile, so the fragment
     * needs to be built through this method.
     */
    public static InitWorkForm1Fragment newInstance(User user) {
        InitWorkForm1Fragment fragment = new InitWorkForm1Fragment();
        Bundle args = new Bundle();
        args.putSerializable(USER_PARAM, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = (User) getArguments().getSerializable(USER_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_init_work_form1, container, false);
        // Sets the title on the host activity's toolbar, so that view must exist in the activity
        // layout.
        TextView title = getActivity().findViewById(R.id.toolbar_title);
        title.setText(R.string.init_work_title);
        missionET = view.findViewById(R.id.work_mission);
        // Contractors get one italic hint and report through onMissionCompleted; every other
        // profile gets another hint and reports through onInternalCompleted.
        if (user.getProfile() == Constants.kUserContractor) {
            missionET.setHint(Html.fromHtml("<i>" + getString(R.string.work_init_hint1) + "</i>"));
        } else {
            missionET.setHint(Html.fromHtml("<i>" + getString(R.string.work_init_hint5) + "</i>"));
        }
        // All three watcher callbacks send the whole field text, so one keystroke reaches the
        // listener three times. beforeTextChanged sends the text from before the edit and the
        // other two send the text after it. For example, typing 'b' after 'a' sends 'a', then
        // 'ab', then 'ab'.
        missionET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               if (user.getProfile() == Constants.kUserContractor) {
                   mListener.onMissionCompleted(missionET.getText().toString());
               } else {
                   mListener.onInternalCompleted(missionET.getText().toString());
               }
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (user.getProfile() == Constants.kUserContractor) {
                    mListener.onMissionCompleted(missionET.getText().toString());
                } else {
                    mListener.onInternalCompleted(missionET.getText().toString());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (user.getProfile() == Constants.kUserContractor) {
                    mListener.onMissionCompleted(missionET.getText().toString());
                } else {
                    mListener.onInternalCompleted(missionET.getText().toString());
                }
            }
        });
        locationET = view.findViewById(R.id.work_location);
        // The location is reported three times per edit in the same way, always through
        // onLocationCompleted whatever the profile.
        locationET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mListener.onLocationCompleted(locationET.getText().toString());
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mListener.onLocationCompleted(locationET.getText().toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
                mListener.onLocationCompleted(locationET.getText().toString());
            }
        });
        // Both fields use the Arial font bundled in the app's assets folder.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/arial.ttf");
        missionET.setTypeface(font);
        locationET.setTypeface(font);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive the form values, rather than on the
        // first edit.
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
        // The watchers dereference mListener, so it is only valid between onAttach and this point.
        mListener = null;
    }



    /**
     * Implemented by the host activity to receive each field's current text while the user types.
     */
    public interface OnFragmentInteractionListener {
        void onMissionCompleted(String mission);
        void onLocationCompleted(String location);
        void onInternalCompleted(String internal);
    }
}
