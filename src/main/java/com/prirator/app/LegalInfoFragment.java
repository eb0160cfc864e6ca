/*
 * Reads the raw legal HTML into the terms layout's text view, then sets up the shared action bar
 * with a title, a back button and a hidden right button.
 */
package com.prirator.app;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirator.tools.Constant;

/**
 * The map's legal notices, shown from raw HTML like TermsFragment.
 */
public class LegalInfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout attributes on the XML root are dropped.
        View view = inflater.inflate(R.layout.fragment_terms, null);

        // readRawTextFile returns an empty string when the resource cannot be read, which leaves
        // the text blank.
        String html = Constant.readRawTextFile(getActivity(), R.raw.legal);
        ((TextView) view.findViewById(R.id.text_1)).setText(Html.fromHtml(html));

        initActionBar();
        return view;
    }

    private void initActionBar() {
        ((TextView) getActivity().findViewById(R.id.text_title)).setText(R.string.legal_info);

        getActivity().findViewById(R.id.button_left).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.button_left).setBackgroundResource(R.drawable.selector_back);
        // The activity's manager is kept, because the history screen shown after the pop leaves
        // this listener on the shared button.
        final FragmentManager fm = getFragmentManager();
        getActivity().findViewById(R.id.button_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty back stack a press does nothing.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
            }
        });

        // This screen has no right-hand action.
        getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);
    }
}
