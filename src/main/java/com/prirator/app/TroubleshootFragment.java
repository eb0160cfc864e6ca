/*
 * Shows the help page, read as HTML from a raw resource, in a WebView. It extends the platform
 * Fragment directly rather than BaseFragment, so its back button pops the fragment manager's back
 * stack itself.
 */
package com.prirator.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.prirator.tools.Constant;

public class TroubleshootFragment extends Fragment implements View.OnClickListener {

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_troubleshoot, null);
        String html = Constant.readRawTextFile(getActivity(), R.raw.help);
        
        WebView wv = (WebView) view.findViewById(R.id.webView);
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        
        
        initActionBar();
        return view;
    }
    
    private void initActionBar() {
        ((TextView) getActivity().findViewById(R.id.text_title)).setText(R.string.troubleshoot);
        
        getActivity().findViewById(R.id.button_left).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.button_left).setBackgroundResource(R.drawable.selector_back);
        // Replaces whatever listener another screen put on the shared back button.
        getActivity().findViewById(R.id.button_left).setOnClickListener(this);
        
        getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_left:
                FragmentManager fm = getFragmentManager();
                // With an empty back stack the tap does nothing and this screen stays; otherwise
                // the last transaction is reversed.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                }
                break;
        }
    }

}
