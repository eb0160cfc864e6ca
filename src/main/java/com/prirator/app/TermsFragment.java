/*
 * Shows the terms text: a raw HTML resource is read, turned into styled text with Html.fromHtml
 * and set on a TextView. It also takes over the activity's title bar and shows a back button that
 * calls onBackPress from BaseFragment.
 */
package com.prirator.app;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirator.tools.Constant;

public class TermsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms, null);
        
        String html = Constant.readRawTextFile(getActivity(), R.raw.terms);
        TextView text1 = (TextView) view.findViewById(R.id.text_1);
        text1.setText( Html.fromHtml(html) );
        
        initActionBar();
        return view;
    }
    
    private void initActionBar() {
        ((TextView) getActivity().findViewById(R.id.text_title)).setText(R.string.terms_of_user);
        
        getActivity().findViewById(R.id.button_left).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.button_left).setBackgroundResource(R.drawable.selector_back);
        // The back button belongs to the activity, so this fragment sets itself as its listener
        // each time the view is made, replacing the one set before.
        getActivity().findViewById(R.id.button_left).setOnClickListener(this);
        
        getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; any other id is ignored.
        switch (v.getId()) {
            case R.id.button_left:
                this.onBackPress();
                break;
        }
    }

}
