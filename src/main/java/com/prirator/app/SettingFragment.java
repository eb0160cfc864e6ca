/*
 * Shows the settings screen as six rows, each wrapped in a SettingButtonTool. setDefaultState
 * turns the values stored in MyApplication into three list indexes, and setText draws the rows
 * from those indexes. Each listener moves an index, stores the matching value back through
 * MyApplication and calls setText again, so the indexes are the state shared between the dialogs
 * and the labels. The terms and help rows open another fragment instead of editing a value.
 */
package com.prirator.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prirator.view.SettingButtonTool;

import java.util.Arrays;

public class SettingFragment extends BaseFragment {
    
    /**
     * Paired by position with LANGUAGE_COUNTRY: row i means language LANGUAGE_TO_LOAD[i] with
     * country LANGUAGE_COUNTRY[i], so both arrays keep the same length and order, and the two "zh"
     * rows differ only by country, TW or CN.
     */
    private static final String[] LANGUAGE_TO_LOAD = { "en", "zh", "zh", "ja", "ko", "es", "fr" };
    private static final String[] LANGUAGE_COUNTRY = { "US", "TW", "CN", "", "", "", "" };
    
    /**
     * Labels for FrequencyValues by position: index 0 is high with value 1, index 2 is low with
     * value 5.
     */
    private static final int[] FrequencyStrings = new int[] { R.string.sensitivity_high, R.string.sensitivity_medium, R.string.sensitivity_low };
    private static final Integer[] FrequencyValues = new Integer[] { 1, 3, 5 };
    
    /**
     * Labels for UnitValues by position; the unit dialog lists its rows in this order, so a tapped
     * row number indexes both arrays.
     */
    private static final int[] UnitStrings = new int[] { R.string.unit_setting_signal, R.string.unit_setting_meter, R.string.unit_setting_feet }; 
    private static final String[] UnitValues = new String[] { "signal", "meter", "feet" };
    
    private String TAG = "SettingFragment";
    private View settingView;
    private SettingButtonTool languageButton;
    private SettingButtonTool frequencyButton;
    private SettingButtonTool unitButton;
    private SettingButtonTool emailButton;
    private SettingButtonTool termsButton;
    private SettingButtonTool helpButton;
    
    /**
     * Positions into the paired arrays above; setDefaultState fills them, the listeners move them,
     * and setText reads them to pick labels.
     */
    private int languageIndex;
    private int frequencyIndex;
    private int unitIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only on the first call; later calls reuse the view but still rebind the rows,
        // read the stored values again and redraw the text.
        if (settingView == null) {
            settingView = inflater.inflate(R.layout.fragment_setting, container, false);
        }
        initActionBar();
        setupViewComponent(settingView);
        // Must run before setText, which indexes the label arrays with the indexes computed here.
        setDefaultState();
        setText();
        return settingView;
    }
    
    private void initActionBar() {
        ((TextView) getActivity().findViewById(R.id.text_title)).setText(R.string.info);
        getActivity().findViewById(R.id.button_left).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.button_right).setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the row wrappers over the views in v and gives each its icon and listener; setText
     * writes into these wrappers, so this runs first.
     */
    private void setupViewComponent(View v) {
        languageButton = new SettingButtonTool(v, R.id.languageButton);
        frequencyButton = new SettingButtonTool(v, R.id.frequencyButton);
        unitButton = new SettingButtonTool(v, R.id.unitButton);
        emailButton = new SettingButtonTool(v, R.id.emailButton);
        termsButton = new SettingButtonTool(v, R.id.termsButton);
        helpButton = new SettingButtonTool(v, R.id.helpButton);
        
        languageButton.setImage(R.drawable.selector_info_language);
        frequencyButton.setImage(R.drawable.selector_info_frequency);
        unitButton.setImage(R.drawable.selector_info_unit);
        emailButton.setImage(R.drawable.selector_info_email);
        termsButton.setImage(R.drawable.selector_info_terms);
        helpButton.setImage(R.drawable.selector_info_help);
        
        languageButton.setOnClickListener(languageLis);
        frequencyButton.setOnClickListener(frequencyLis);
        unitButton.setOnClickListener(unitLis);
        emailButton.setOnClickListener(emailLis);
        termsButton.setOnClickListener(termsLis);
        helpButton.setOnClickListener(helpLis);
    }
    
    private void setDefaultState() {
    	String currLang = MyApplication.getLanguage();
    	String currCountry = MyApplication.getCountry();
    	// Looks for the row whose language and country both equal the stored ones; all pairs
    	// differ, so at most one row matches, and if none does, languageIndex keeps its earlier
    	// value, 0 on a new fragment.
    	for (int i=0; i<LANGUAGE_TO_LOAD.length; i++) {
    		if (currCountry.equals(LANGUAGE_COUNTRY[i]) && currLang.equals(LANGUAGE_TO_LOAD[i])) {
    			languageIndex = i;
    		}
    	}
    	if (languageIndex < 0) {
			languageIndex = 0;
		}
    	
    	
        // indexOf compares boxed values with equals, so a stored frequency of 3 gives index 1; any
        // value other than 1, 3 or 5 gives -1, which is reset to 0.
        frequencyIndex = Arrays.asList(FrequencyValues).indexOf( MyApplication.getFrequency() );
        if (frequencyIndex < 0) {
        	frequencyIndex = 0;
        }
        
        // A stored "feet" gives 2; an unknown string falls back to 0, "signal".
        unitIndex = Arrays.asList(UnitValues).indexOf( MyApplication.getUnit() );
        if (unitIndex < 0) {
        	unitIndex = 0;
        }
    }
    
    /**
     * Called again after each change, so the labels follow the new value and, after a language
     * change, are read again from the updated resources.
     */
    private void setText() {
        languageButton.setText(R.id.title, getString(R.string.language));
        languageButton.setText(R.id.content, getString(R.string.language_setting));
    
        frequencyButton.setText(R.id.title, getString(R.string.sensitivity));
        frequencyButton.setText(R.id.content, getString(FrequencyStrings[frequencyIndex]));
        
        unitButton.setText(R.id.title, getString(R.string.unit));
        unitButton.setText(R.id.content, getString(UnitStrings[unitIndex]));
        
        emailButton.setText(R.id.title, getString(R.string.email));
        emailButton.setText(R.id.content, MyApplication.getEmail());

        termsButton.setText(R.id.title, getString(R.string.terms_of_user));
        termsButton.setText(R.id.content, "");
        
        helpButton.setText(R.id.title, getString(R.string.help));
        helpButton.setText(R.id.content, "");
    }
    
    
    private View.OnClickListener languageLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Language")
                   .setSingleChoiceItems(
                           R.array.ChooseLanguage
                           , languageIndex
                           , new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   // which is the tapped row number and indexes LANGUAGE_TO_LOAD
                                   // and LANGUAGE_COUNTRY directly, so the rows of
                                   // R.array.ChooseLanguage must follow their order; nothing is
                                   // stored until OK.
                                   languageIndex = which;
                               }
                           }
                   )
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   // Language and country are stored before updateResources, and setText
                    	   // and initActionBar run after it, so the labels and title are read
                    	   // again once resources change; the activity then refreshes its tab text
                    	   // and sends its registration id.
                    	   MyApplication.setLanguage(LANGUAGE_TO_LOAD[languageIndex]);
                    	   MyApplication.setCountry(LANGUAGE_COUNTRY[languageIndex]);
                    	   MyApplication.updateResources();
                           setText();
                           initActionBar();
                           ((MainActivity)getActivity()).updateTabText();
                           ((MainActivity)getActivity()).sendRegistrationIdToBackend();
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // The tapped row is dropped: the indexes follow the stored values again.
                           setDefaultState();
                       }
                   });
            
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };
    
    private View.OnClickListener frequencyLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps to the next sensitivity and wraps around, with no dialog: from index 2 (value
            // 5), (2 + 1) % 3 = 0 gives value 1, which is stored at once.
            frequencyIndex = (frequencyIndex + 1) % FrequencyValues.length;
            MyApplication.setFrequency(FrequencyValues[frequencyIndex]);
            setText();
            
        }
    };
    
    private View.OnClickListener unitLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Titles are read from string resources each time the dialog opens, so they follow the
            // current language.
            CharSequence[] titles = new CharSequence[UnitStrings.length];
            for (int i=0; i<UnitStrings.length; i++) {
            	titles[i] = getString(UnitStrings[i]);
            }
            builder.setTitle(R.string.unit)
                   .setSingleChoiceItems(
                           titles
                           , unitIndex
                           , new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) {
                                   // Only moves unitIndex; OK stores UnitValues at that index.
                                   unitIndex = which;
                               }
                           }
                   )
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           MyApplication.setUnit(UnitValues[unitIndex]);
                           setText();
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // The tapped row is dropped: the indexes follow the stored values again.
                           setDefaultState();
                       }
                   });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };
    
    private View.OnClickListener emailLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is filled with the stored email; delete only closes it, while done stores
            // the text as typed, redraws the rows and closes.
            final Dialog emailDialog = new Dialog(getActivity(), R.style.CustomDialog);
            emailDialog.setContentView(R.layout.dialog_enter_email);
            
            final EditText editText = (EditText) emailDialog.findViewById(R.id.edit_1);
            editText.setText(MyApplication.getEmail());
            emailDialog.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailDialog.dismiss();
                }
            });
            emailDialog.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = editText.getText().toString();
                    MyApplication.setEmail(email);
                    setText();
                    emailDialog.dismiss();
                }
            });
            emailDialog.show();
        }
    };
    
    private View.OnClickListener termsLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeFragment(new TermsFragment(), true, null);
        }
    };
    
    private View.OnClickListener helpLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeFragment(new HelpFragment(), true, null);
        }
    };
}
