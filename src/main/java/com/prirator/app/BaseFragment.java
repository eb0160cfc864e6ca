package com.prirator.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class BaseFragment extends Fragment {
    public static final String EXTRAS_ADDRESS = "EXTRAS_ADDRESS";

    public static void ChangeFragment(Activity parent, Fragment target,
                               boolean bAddToBackstack, String address) {
        FragmentManager fragmentManager = parent.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // With a null address, the target gets no arguments. DelaySettingFragment reads its
        // arguments in onCreate, so it needs a non-null address.
        if(address != null) {
            Bundle bundle = new Bundle();
            bundle.putString(EXTRAS_ADDRESS, address);
            target.setArguments(bundle);
        }

        // Replaces whatever fragment currently fills R.id.realtabcontent.
        fragmentTransaction.replace(R.id.realtabcontent, target);

        // true lets the back stack pop this fragment
        if (bAddToBackstack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    void changeFragment(Fragment fragment, boolean bAddToBackstack, String address) {
        ChangeFragment(getActivity(), fragment, bAddToBackstack, address);

        //if bAddToBackstack is true, you can use onBackPress(); to pop it.
    }

    // call it to pop stack
    void onBackPress() {
        // outside fragment can call this onBackPress!
        FragmentManager fm = getFragmentManager();
        // Pops only when an entry exists. An empty stack leaves the current fragment in place.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }
}
