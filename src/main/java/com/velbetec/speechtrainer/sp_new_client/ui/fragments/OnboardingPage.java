package com.velbetec.speechtrainer.sp_new_client.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velbetec.speechtrainer.R;

/**
 * A page of the onboarding pager (SpMainUiActivity): a picture, a title and a text, the string
 * resources given in its arguments.
 */
public class OnboardingPage extends Fragment {

    static <T extends OnboardingPage> T withTexts(T page, int titleId, int textId) {
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("text", textId);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.onboarding_page, container, false);
        ((TextView) page.findViewById(R.id.page_title)).setText(getArguments().getInt("title"));
        ((TextView) page.findViewById(R.id.page_text)).setText(getArguments().getInt("text"));
        return page;
    }
}
