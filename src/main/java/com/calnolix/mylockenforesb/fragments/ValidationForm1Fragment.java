/*
 * Collects one key typed by the user and passes the field's full text to the hosting activity on
 * every edit. The User given to newInstance decides the field: kUserInternal users get free text
 * capped at kMaxCaseNumber characters, and all others get digits capped at kMaxMissionNumber. The
 * host must implement OnFragmentInteractionListener, which onAttach checks, and the field is
 * cleared on every start.
 */
package com.calnolix.mylockenforesb.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.utils.Constants;

public class ValidationForm1Fragment extends Fragment {
    private static final String USER_PARAM = "USER_PARAM";
    /**
     * Read from the arguments in onCreate; onCreateView calls getProfile on it, so the fragment
     * must be built through newInstance.
     */
    private User user;
    private EditText editText;

    /**
     * Set in onAttach and cleared in onDetach, so the text callbacks reach the host only while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;

    public ValidationForm1Fragment() {}

    public static ValidationForm1Fragment newInstance(User u) {
        ValidationForm1Fragment fragment = new ValidationForm1Fragment();
        Bundle args = new Bundle();
        args.putSerializable(USER_PARAM, u);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_validation_form1, container, false);

        editText = view.findViewById(R.id.validation_keyET);

        if(user.getProfile() == Constants.kUserInternal) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setHint(getString(R.string.validation_hint1_3));

            // setFilters replaces every filter on the field with this single length cap.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(Constants.kMaxCaseNumber);
            editText.setFilters(FilterArray);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint(getString(R.string.validation_hint1_1));
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(Constants.kMaxMissionNumber);
            editText.setFilters(FilterArray);
        }

        // All three callbacks send the whole current text, so the listener gets several calls for
        // each edit; the one from beforeTextChanged still carries the text as it was before the
        // change.
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mListener.onEditTextCompleted(editText.getText().toString());
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mListener.onEditTextCompleted(editText.getText().toString());
            }

            public void afterTextChanged(Editable s) {
                mListener.onEditTextCompleted(editText.getText().toString());
            }
        });

        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(),  "fonts/arial.ttf");
        editText.setTypeface(custom_font);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching to a host without the listener fails at once instead of failing later at
            // the first keystroke.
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
        super.onStart();
        // Clearing the text also fires the watcher, so the listener receives "" each time the
        // fragment starts.
        editText.setText("");
    }

    public interface OnFragmentInteractionListener {
        void onEditTextCompleted(String text);
    }
}
