/*
 * Shows a text passed in at creation together with a single yes button; tapping it replaces the
 * activity's work_content container with a LoneWorkerFragment for the same work and user. The
 * transaction goes on the back stack, so going back returns to this screen. While its view is
 * built it also sets the host activity's toolbar title and hides the toolbar's back control.
 */
package com.calnolix.mylockenforesb.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calnolix.mylockenforesb.R;
import com.calnolix.mylockenforesb.objects.User;
import com.calnolix.mylockenforesb.objects.Work;

import java.util.ArrayList;

public class SiFragment extends Fragment implements View.OnClickListener {

    private static final String WORK_PARAM = "WORK_PARAM";
    private static final String USER_PARAM = "USER_PARAM";
    private static final String SI_PARAM = "SI_PARAM";
    private Button yesBttn;
    private ArrayList<Integer> windWorks = new ArrayList<Integer>();
    private User user;
    private String siText;
    private Work work;

    public static SiFragment newInstance(Work work, User user, String siText) {
        SiFragment fragment = new SiFragment();
        Bundle args = new Bundle();
        args.putSerializable(WORK_PARAM, work);
        args.putSerializable(USER_PARAM, user);
        args.putString(SI_PARAM, siText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            work = (Work) getArguments().getSerializable(WORK_PARAM);
            user = (User) getArguments().getSerializable(USER_PARAM);
            siText = getArguments().getString(SI_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_si, container, false);
        // initToolbar looks up views in the activity's layout, not in this fragment's view, and
        // skips any that are missing.
        initToolbar();


        TextView siTextView = view.findViewById(R.id.siText);
        siTextView.setText(siText);

        yesBttn = view.findViewById(R.id.work_button_yes);
        yesBttn.setOnClickListener(this);

        Typeface arial = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/arial.ttf");
        yesBttn.setTypeface(arial);

        return view;
    }

    private void initToolbar() {
        TextView tv = getActivity().findViewById(R.id.toolbar_title);
        if (tv != null) {
            tv.setText(R.string.si_title);
        }
        LinearLayout backLayout = getActivity().findViewById(R.id.toolbar_back_layout);
        if (backLayout != null) {
            backLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        goToNextFragment();
    }

    /**
     * The work and user read in onCreate are passed on unchanged; siText is not forwarded.
     */
    private void goToNextFragment() {

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.work_content, LoneWorkerFragment.newInstance(work, user));
        // With an unnamed back stack entry, popping it brings this fragment back with its text.
        fragmentTransaction.addToBackStack( null );
        fragmentTransaction.commit();
    }
}
