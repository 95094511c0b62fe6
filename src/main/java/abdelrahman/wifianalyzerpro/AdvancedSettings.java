/*
 * Runs a settings screen whose switches, spinners and number fields read and write static settings
 * fields on MainActivity directly, so changes take effect as soon as a setter runs. Each section
 * is set up by calling its setter with the stored value, and only after that is its listener
 * registered. Later listener calls go through the same setters, and most of those calls happen
 * only when billingHelper.isPro() is true. Users who are not Pro get an overlay that leads to
 * trial, sale or purchase screens, and may be offered a rewarded ad that hides it. A Timer repeats
 * scans every three seconds and rebuilds the network picker on the UI thread until a matching
 * network appears; onResume starts the Timer and onPause stops it.
 */
package abdelrahman.wifianalyzerpro;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.guna.libmultispinner.MultiSelectionSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Inherits scanning from WifiScanActivity, including startScan and the networks list that the
 * channel picker reads.
 */
public class AdvancedSettings extends WifiScanActivity {
    /**
     * Set when onCreate exits early for an app restart; onPause and onResume then skip their work
     * because no views were looked up.
     */
    boolean isRestarting;
    RelativeLayout proOverlay;
    RelativeLayout adContainer;
    RewardedAd rewardedAd;
    TextView optionThreeLabel;
    Switch optionThreeSwitch;
    TextView optionTwoLabel;
    Switch optionTwoSwitch;
    TextView optionOneLabel;
    Switch optionOneSwitch;
    ImageView backButton;
    Switch optionFiveSwitch;
    TextView optionFiveLabel;
    Switch optionFourSwitch;
    TextView optionFourLabel;
    TextView modeLabel;
    Switch modeSwitch;
    Spinner modeSpinner;
    ArrayAdapter modeAdapter;
    String[] modeOptions;
    ImageView modeLock;
    TextView highlightLabel1;
    ImageView highlightIcon1;
    ImageView highlightIcon2;
    TextView highlightLabel2;
    TextView highlightLabel3;
    TextView highlightLabel4;
    TextView channelsLabel;
    ProgressBar scanProgress;
    Switch channelsSwitch;
    MultiSelectionSpinner channelSpinner;
    TextView sampleLabel1;
    TextView sampleLabel2;
    TextView sampleLabel3;
    Switch sampleSwitch;
    ExtendedEditText sampleInput;
    /**
     * True between a touch on sampleInput and the Enter or Back key that ends editing; the key
     * listener acts only while it is set.
     */
    boolean sampleEditing;
    TextView intervalLabel;
    TextView intervalUnitLabel;
    Switch intervalSwitch;
    ExtendedEditText intervalInput;
    boolean intervalEditing;
    /**
     * Display strings for the network picker, rebuilt from scratch on every call to
     * populateChannels.
     */
    List channelItems = new ArrayList<>();
    /**
     * Replaced in onCreate by the parent's list object, so later changes to that list show here
     * but a reassignment of the parent's field does not.
     */
    private ArrayList networks = new ArrayList<>();
    /**
     * Mirrors the channels switch; populateChannels reads it to decide whether the picker may be
     * opened once items arrive.
     */
    boolean channelsEnabled;
    /**
     * True while the refresh timer should be running; onPause and onResume check it to avoid
     * stopping or starting twice.
     */
    boolean refreshing;
    /**
     * Null whenever no refresh is scheduled; stopRefresh nulls it because a cancelled Timer cannot
     * be scheduled again.
     */
    Timer refreshTimer;
    /**
     * Period between refresh runs, in milliseconds, as passed to Timer.schedule.
     */
    final int refreshIntervalMs = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Check if we are exiting prematurely due to app restart.
        if (MainActivity.restartApp(this)) {
            // An Activity must call super.onCreate even when it finishes at once, or the framework
            // throws, so the early exit still makes that call.
            isRestarting = true;
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings);

        // Caps the root view's width on tablets through ViewLayoutUtils before the insets are
        // applied.
        if (ViewLayoutUtils.isTablet(this))
            ViewLayoutUtils.setViewWidth(findViewById(R.id.root_view), 560);

        // Content now draws behind the system bars, so the inset listener below must pad it back
        // into the visible area.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply the insets paddings to the view.
            v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, systemBarsInsets.bottom);

            // The insets are returned unconsumed, so child views can still receive them.
            return insets;
        });

        proOverlay = findViewById(R.id.perm_prompt_screen_1);
        PremiumGate.updateGate(this);
        adContainer = findViewById(R.id.ad_container);
        // Hidden by default so that Pro users never see it; the block below shows it again only
        // when isPro() is false.
        proOverlay.setVisibility(View.GONE);
        if (!MainActivity.billingHelper.isPro()) {
            // Show ad prompt overlay
            proOverlay.setVisibility(View.VISIBLE);
            proOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PremiumGate.recordGateClick(AdvancedSettings.this);
                    // Routing order: the free trial screen if one is offered, then the quick buy
                    // dialog, then the sale screen, and Pro as the last choice. Every branch
                    // except the quick buy dialog finishes this screen.
                    if (MainActivity.freeTrialAvailable && !MainActivity.neverShowFreeTrial) {
                        Intent myIntent = new Intent(AdvancedSettings.this, FreeTrialActivity.class);
                        startActivity(myIntent);
                        finish();
                    } else {
                        SmartSale.recordScoreEvent(AdvancedSettings.this, "gate_hit");
                        if (MainActivity.quickBuySheet) {
                            QuickBuyDialog.open(AdvancedSettings.this);
                        } else {
                            //Check if should show bottom sheet whenever user clicks on gated feature
                            if (SmartSale.tryLaunchSaleScreen(AdvancedSettings.this)) {
                                finish();
                            } else {
                                Intent myIntent = new Intent(AdvancedSettings.this, ProActivity.class);
                                // Close activity if user made it to the Pro page.
                                startActivity(myIntent);
                                finish();
                            }
                        }
                    }
                }
            });

            // The rewarded ad is only loaded for users who are not Pro and only when the option is
            // on; nothing is loaded otherwise.
            if (MainActivity.rewardOptionEnabled) {
                RewardedAd.load(this, "ca-app-pub-0000000000000000/0000000000",
                        new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                Log.d("11oct", adError.toString());
                                // Leaving the field null means a tap on the ad container just logs
                                // that no ad is ready.
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                // The click handler on adContainer is attached only after this
                                // successful load, so before that the container has no handler.
                                rewardedAd = ad;
                                Log.d("11oct", "Ad was loaded.");
                                PremiumGate.fadeInView(adContainer);
                                AnalyticsTracker.logEventWithParam(getApplicationContext(), "reward_offered", "tool", "advanced");
                                adContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (rewardedAd != null) {
                                            rewardedAd.show(AdvancedSettings.this, new OnUserEarnedRewardListener() {
                                                @Override
                                                public void onUserEarnedReward(RewardItem rewardItem) {
                                                    // Handle the reward.
                                                    Log.d("11oct", "The user earned the reward.");
                                                    AnalyticsTracker.logEventWithParam(getApplicationContext(), "reward_earned", "tool", "advanced");
                                                    // Only this screen's overlay view is hidden; no Pro
                                                    // state is changed here, so a later onCreate decides
                                                    // from billingHelper.isPro() again.
                                                    proOverlay.setVisibility(View.GONE);
                                                }
                                            });
                                        } else {
                                            Log.d("11oct", "The rewarded ad wasn't ready yet.");
                                        }
                                    }
                                });
                            }
                        });
            }
        }

        // Initialize option three (zoom)
        optionThreeLabel = findViewById(R.id.option_three_label);
        optionThreeSwitch = findViewById(R.id.option_three_switch);
        // The setters run before their listeners are registered, so setChecked here cannot fire a
        // listener; later, a listener passing isChecked back into its setter sets the same state,
        // and CompoundButton fires only on a change.
        setOptionThree(MainActivity.isZoomEnabled);

        // Initialize second option (channel widths)
        optionTwoLabel = findViewById(R.id.option_two_label);
        optionTwoSwitch = findViewById(R.id.option_two_switch);
        setOptionTwo(MainActivity.showChannelWidths);

        // Initialize first option (aliases)
        optionOneLabel = findViewById(R.id.option_one_label);
        optionOneSwitch = findViewById(R.id.option_one_switch);
        setOptionOne(MainActivity.aliasesEnabled);

        // Initialize fifth option (out-of-range networks)
        optionFiveLabel = findViewById(R.id.option_five_label);
        optionFiveSwitch = findViewById(R.id.option_five_switch);
        setOptionFive(MainActivity.showOutOfRangeAps);

        // Initialize fourth option (hidden SSIDs)
        optionFourLabel = findViewById(R.id.option_four_label);
        optionFourSwitch = findViewById(R.id.option_four_switch);
        setOptionFour(MainActivity.hideHiddenSsids);

        // Back button
        backButton = findViewById(R.id.back_btn);


        // Initialize Settings Lock
        modeLock = findViewById(R.id.mode_lock);
        // An empty click listener still makes the lock view clickable, so taps on it are used up
        // there and go no further.
        modeLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });

        // Must run before the refresh timer starts in onResume, because populateChannels iterates
        // this list.
        networks = super.networks;

        // Initialize Sample Size Section
        sampleLabel1 = findViewById(R.id.sample_size_label_1);
        sampleLabel2 = findViewById(R.id.sample_size_label_2);
        sampleLabel3 = findViewById(R.id.sample_size_label_3);
        sampleSwitch = findViewById(R.id.size_switch);
        sampleInput = findViewById(R.id.size_input);
        // Passing the stored flag makes the field start enabled only when a custom minimum
        // strength was saved, with the current value shown as the hint.
        setSampleEnabled(MainActivity.customMinStrength);

        // Initialize Highlight Strongest APs Section
        highlightIcon1 = findViewById(R.id.highlight_icon_1);
        highlightLabel1 = findViewById(R.id.highlight_label_1);
        highlightLabel2 = findViewById(R.id.highlight_label_2);
        // The two highlight pairs show which choice is active by colour alone; there is no switch
        // to keep in sync.
        setHighlightOne(MainActivity.useMetricUnits);
        highlightIcon2 = findViewById(R.id.highlight_icon_2);
        highlightLabel3 = findViewById(R.id.highlight_label_3);
        highlightLabel4 = findViewById(R.id.highlight_label_4);
        setHighlightTwo(MainActivity.showSignalInDbm);

        // Initialize scan interval section
        intervalLabel = findViewById(R.id.scan_interval_label);
        intervalUnitLabel = findViewById(R.id.scan_interval_unit);
        intervalSwitch = findViewById(R.id.interval_switch);
        intervalInput = findViewById(R.id.interval_input);
        // If customScanInterval is false, setIntervalEnabled(false) also resets scanIntervalMs to
        // 3000 and clears the field.
        setIntervalEnabled(MainActivity.customScanInterval);

        // Initialize channel scanner section
        channelsLabel = findViewById(R.id.channels_label);
        scanProgress = findViewById(R.id.scan_progress);
        channelsSwitch = findViewById(R.id.channels_switch);
        channelSpinner = findViewById(R.id.channel_spinner);
        // setChannelsEnabled(false) here clears any saved network selection, so a selection made
        // earlier survives only if selectedNetworksEnabled was true.
        setChannelsEnabled(MainActivity.selectedNetworksEnabled);
        // Overrides the clickable state that setChannelsEnabled just set, so the picker cannot be
        // opened until populateChannels has items while channelsEnabled is true.
        channelSpinner.setClickable(false);
        modeLabel = findViewById(R.id.mode_label);
        modeSwitch = findViewById(R.id.mode_switch);
        modeSpinner = findViewById(R.id.mode_spinner);

        // Add options to spinner adapter
        modeOptions = new String[]{getString(R.string.auto_opt), getString(R.string.graph_opt), getString(R.string.diff_opt)};

        // Apply options to spinner
        modeAdapter = new ArrayAdapter<>(this, R.layout.spinner_dropdown, modeOptions);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter is set before setModeEnabled because setSelection needs items to select.
        modeSpinner.setAdapter(modeAdapter);

        // Apply the saved mode state
        setModeEnabled(MainActivity.isColorManual);

        highlightIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.billingHelper.isPro()) {
                    // The label colour is set from the negated value before the flag is flipped,
                    // so both end up showing the same new state.
                    setHighlightOne(!MainActivity.useMetricUnits);
                    MainActivity.useMetricUnits = !MainActivity.useMetricUnits;
                }
            }
        });

        highlightIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.billingHelper.isPro()) {
                    setHighlightTwo(!MainActivity.showSignalInDbm);
                    MainActivity.showSignalInDbm = !MainActivity.showSignalInDbm;
                }
            }
        });

        // Maps position p to colorMode p + 1, the inverse of setModeEnabled's colorMode - 1. A
        // re-delivered selection of the current position therefore writes back the same values, as
        // when position 2 gives colorMode 3 and isColorManual true.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                switch (position) {
                    case 0:
                        MainActivity.isColorManual = false;
                        MainActivity.colorMode = 1;
                        break;
                    case 1:
                        MainActivity.isColorManual = true;
                        MainActivity.colorMode = 2;
                        break;
                    case 2:
                        MainActivity.isColorManual = true;
                        MainActivity.colorMode = 3;
                        break;
                    // Any position outside 0..2 falls back to the automatic choice, the same as
                    // position 0.
                    default:
                        MainActivity.isColorManual = false;
                        MainActivity.colorMode = 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        channelSpinner.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List selected) {

            }

            @Override
            public void selectedStrings(List selected) {
                // An empty selection is ignored, so the previous list and selectedNetworksEnabled stay as they
                // were. Only setChannelsEnabled(false) clears them.
                if (selected.size() > 0) {
                    MainActivity.selectedNetworksEnabled = true;
                    // The old list object is emptied before the field points at the new one, so
                    // any other holder of the old list sees it empty.
                    MainActivity.selectedNetworks.clear();
                    MainActivity.selectedNetworks = selected;
                    Toast.makeText(getApplicationContext(), selected.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Set up the back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Saves typed values before finishing; onPause then saves again from the same text
                // and gets the same result.
                saveIntervalSettings();
                finish();
            }
        });

        // Respond to detail screen toggle
        optionFourSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without Pro the switch still moves on screen, but the stored setting is not
                // changed.
                if (MainActivity.billingHelper.isPro()) {
                    setOptionFour(isChecked);
                }
            }
        });

        // Respond to channel selection toggle
        channelsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.billingHelper.isPro()) {
                    setChannelsEnabled(isChecked);
                }
            }
        });

        // Respond to option five toggle
        optionFiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.billingHelper.isPro()) {
                    setOptionFive(isChecked);
                }
            }
        });

        // Respond to scan interval toggle
        intervalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On Android P the warning appears once, because the flag is cleared before the
                // dialog is built; the switch change below still goes ahead while the dialog is
                // open.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && MainActivity.showPieScanAlert) {
                    MainActivity.showPieScanAlert = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this, R.style.DarkDialog);
                    builder.setMessage(getString(R.string.app_interval_warn));
                    builder.setPositiveButton(getString(R.string.ok_opt), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing but close the dialog
                        }
                    });
                    builder.show();
                }
                // Above Android P a bold advice message is shown once, built as HTML;
                // setCancelable(false) makes the user press OK to close it.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && MainActivity.showAndroid10ScanAdvice) {
                    MainActivity.showAndroid10ScanAdvice = false;
                    final String message = getString(R.string.android_ten_scan_advice_1) + " " + getString(R.string.android_ten_scan_advice_2) + ".<br><br>" + "<B>" + getString(R.string.android_ten_scan_advice_3) + "</B>";
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedSettings.this, R.style.DarkDialog);
                    builder.setMessage(Html.fromHtml(message));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok_opt), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Do nothing but close the dialog
                        }
                    });
                    builder.show();
                }
                // Unlike the other switches, this one is not gated on isPro(), so any user can
                // turn the custom interval on or off.
                setIntervalEnabled(isChecked);
            }
        });

        // Respond to mode toggle
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.billingHelper.isPro()) {
                    setModeEnabled(isChecked);
                }
            }
        });

        // Respond to sample size toggle
        sampleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.billingHelper.isPro()) {
                    setSampleEnabled(isChecked);
                }
            }
        });

        // Respond to toggle alert feature
        optionOneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.billingHelper.isPro()) {
                    setOptionOne(isChecked);
                }
            }
        });

        // Respond to second option toggle
        optionTwoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.billingHelper.isPro()) {
                    setOptionTwo(isChecked);
                }
            }
        });

        // Respond to option three toggle
        optionThreeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.billingHelper.isPro()) {
                    setOptionThree(isChecked);
                }
            }
        });

        // Respond to change scan interval setting
        intervalInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter or back key ends editing
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) && intervalEditing) {
                    // The flag is cleared first, so of the down and up events for one key press
                    // only the first is handled; the second returns false.
                    intervalEditing = false;
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    intervalInput.setCursorVisible(false);
                    intervalInput.setFocusableInTouchMode(true);
                    // A valid value is left in the field and is stored only later, by
                    // saveIntervalSettings on back or in onPause.
                    String test = intervalInput.getText().toString();

                    // Text that does not parse, including an empty field, stays 0 and so fails the
                    // range check below.
                    int value = 0;
                    try {
                        value = Integer.parseInt(test);
                    } catch (NumberFormatException ex) {
                    }

                    // Accepts 1000 to 30000 milliseconds. For example "500" is cleared with a
                    // toast, "" is cleared silently and "5000" is kept.
                    if (value < 1000 || value > 30000) {
                        intervalInput.setText("");
                        intervalInput.setHint(String.valueOf(MainActivity.scanIntervalMs));
                        if (test.length() > 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.range2), Toast.LENGTH_LONG).show();
                        }
                    }

                    // Returning true consumes the key event that ended editing.
                    return true;
                }
                return false;
            }
        });

        // Respond to change sample size setting
        sampleInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter or back key ends editing
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) && sampleEditing) {
                    // Same flow as the interval field, with a range of 20 to 100 and minStrength
                    // as the restored hint.
                    sampleEditing = false;
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    sampleInput.setCursorVisible(false);
                    sampleInput.setFocusableInTouchMode(true);
                    String test = sampleInput.getText().toString();

                    int value = 0;
                    try {
                        value = Integer.parseInt(test);
                    } catch (NumberFormatException ex) {
                    }

                    // For example "15" is cleared with the range toast, while "60" stays until
                    // saveIntervalSettings stores it.
                    if (value < 20 || value > 100) {
                        sampleInput.setText("");
                        sampleInput.setHint(String.valueOf(MainActivity.minStrength));
                        if (test.length() > 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.range), Toast.LENGTH_LONG).show();
                        }
                    }

                    return true;
                }
                return false;
            }
        });

        intervalInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                intervalInput.setCursorVisible(true);
                intervalInput.setHint("");
                intervalEditing = true;
                // Returning false lets the EditText handle the touch as usual, so focus and cursor
                // placement still happen.
                return false;
            }
        });

        sampleInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sampleInput.setCursorVisible(true);
                sampleInput.setHint("");
                sampleEditing = true;
                return false;
            }
        });
    }

    /**
     * Rebuilds the channel picker from the cached scan. A network is listed only when its band
     * equals MainActivity.bandCode, its channel is non-zero and its SSID differs from
     * hiddenNetworkLabel. Each entry is "ssid\nbssid\n".
     */
    void populateChannels() {
        // Clearing first means networks that have dropped out of the latest scan vanish from the
        // picker.
        channelItems.clear();
        for (int i = 0; i < networks.size(); i++) {
            if (((AccessPoint) networks.get(i)).getBand() == MainActivity.bandCode && ((AccessPoint) networks.get(i)).getChannel() != 0) {
                if (!MainActivity.hiddenNetworkLabel.equals(((AccessPoint) networks.get(i)).getSsid())) {
                    try {
                        // A network whose getters throw StringIndexOutOfBoundsException is left
                        // out and the loop moves on.
                        channelItems.add(((AccessPoint) networks.get(i)).getSsid() + "\n" + ((AccessPoint) networks.get(i)).getBssid() + "\n");
                    } catch (StringIndexOutOfBoundsException ex) {
                        // Do nothing
                    }
                }
            }
        }
        // With no matching network, the progress bar stays up, the picker keeps its previous items
        // and the timer keeps running.
        if (channelItems.size() > 0) {
            if (channelsEnabled) {
                channelSpinner.setClickable(true);
            }
            scanProgress.setVisibility(View.GONE);
            channelSpinner.setVisibility(View.VISIBLE);
            channelSpinner.setItems(channelItems);
            // Re-applies the saved selection so that rebuilt items keep the networks the user
            // already chose.
            channelSpinner.setSelection(MainActivity.selectedNetworks);
            // One successful fill ends periodic refreshing until the next onResume, which restarts
            // the timer because refreshing is now false.
            stopRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Return if this activity is being closed due to app restart.
        if (isRestarting) {
            // During a restart onCreate returned before looking up the views, so
            // saveIntervalSettings would hit null fields.
            return;
        }

        // Pausing counts as leaving the screen, so typed values are stored even without the back
        // button.
        saveIntervalSettings();

        // Stop the refresh timer while paused
        if (refreshing) {
            // Stopping the timer while paused keeps scans and UI posts from running for a screen
            // that is not visible.
            stopRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Return if this activity is being resumed due to app restart.
        if (isRestarting) {
            return;
        }

        // Restart the refresh timer if it is not running
        if (!refreshing) {
            // Every resume scans again at once, because the timer's first run has zero delay.
            startRefresh();
        }
    }

    void saveIntervalSettings() {
        // Saving custom scan interval setting.
        String test = intervalInput.getText().toString();
        // An empty or unparseable field gives 0, which fails the range check, so the stored
        // interval and flag stay as they were.
        int value = 0;
        try {
            value = Integer.parseInt(test);
        } catch (NumberFormatException ex) {
        }
        // For example 3000 is stored with customScanInterval false, 8000 with it true, and 40000
        // changes nothing.
        if (value >= 1000 && value <= 30000) {
            // Save value
            MainActivity.scanIntervalMs = value;

            // Custom interval stays on unless the default is entered.
            if (value == 3000) {
                MainActivity.customScanInterval = false;
            } else {
                MainActivity.customScanInterval = true;
            }
        }

        // Saving custom sample size setting.
        test = sampleInput.getText().toString();
        // The sample field uses the same rules with 20..100; 100 turns customMinStrength off and
        // 50 turns it on.
        value = 0;
        try {
            value = Integer.parseInt(test);
        } catch (NumberFormatException ex) {
        }
        if (value >= 20 && value <= 100) {
            // Save value
            MainActivity.minStrength = value;

            // Custom sample size stays on unless the default is entered.
            if (value == 100) {
                MainActivity.customMinStrength = false;
            } else {
                MainActivity.customMinStrength = true;
            }
        }
    }

    /**
     * Turning this on only unlocks the picker. selectedNetworksEnabled becomes true only once the user selects
     * at least one network.
     */
    void setChannelsEnabled(boolean action) {
        // Stored before the views are updated, because populateChannels later reads it to decide
        // whether to unlock the picker.
        channelsEnabled = action;
        channelsSwitch.setChecked(action);
        // The clickable state set here can still be overridden in onCreate, and reapplied by
        // populateChannels once items exist.
        channelSpinner.setClickable(action);
        if (action) {
            channelsLabel.setTextColor(Color.parseColor("#eeeeee"));
            channelSpinner.getBackground().setColorFilter(null);
        } else {
            MainActivity.selectedNetworksEnabled = action;
            // Turning off discards the selection, so turning on again needs a fresh pick before
            // selectedNetworksEnabled becomes true.
            MainActivity.selectedNetworks.clear();
            channelsLabel.setTextColor(Color.GRAY);
            channelSpinner.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * When turned off, the mode resets to colorMode 1 and spinner position 0, the automatic choice.
     */
    void setModeEnabled(boolean action) {
        modeSwitch.setChecked(action);
        modeSpinner.setClickable(action);
        if (action) {
            // isColorManual is not set here; it follows the spinner listener. With colorMode 1 the
            // spinner lands on position 0 and keeps isColorManual false, so the switch opens
            // unchecked next time unless a manual entry is picked.
            modeLock.setVisibility(View.GONE);
            // colorMode runs 1..3 and spinner positions 0..2, hence the minus one.
            modeSpinner.setSelection(MainActivity.colorMode - 1);
            modeLabel.setTextColor(Color.parseColor("#eeeeee"));
            modeSpinner.getBackground().setColorFilter(null);
        } else {
            modeLock.setVisibility(View.VISIBLE);
            MainActivity.colorMode = 1;
            // Moving the spinner to position 0 makes its listener write the same automatic values
            // that are set directly here.
            modeSpinner.setSelection(0);
            MainActivity.isColorManual = action;
            modeLabel.setTextColor(Color.GRAY);
            modeSpinner.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Switching on does not set customMinStrength; only a saved value other than 100 does. Switching
     * off restores the default of 100 at once.
     */
    void setSampleEnabled(boolean action) {
        sampleSwitch.setChecked(action);
        // A disabled field cannot be edited, so only text typed while the switch is on reaches
        // saveIntervalSettings.
        sampleInput.setEnabled(action);
        sampleInput.setCursorVisible(false);
        sampleInput.setHint(String.valueOf(MainActivity.minStrength));
        if (action) {
            sampleLabel1.setTextColor(Color.parseColor("#eeeeee"));
            sampleLabel3.setTextColor(Color.parseColor("#eeeeee"));
            sampleLabel2.setTextColor(Color.parseColor("#eeeeee"));
            sampleInput.setHintTextColor(Color.parseColor("#cccccc"));
        } else {
            // The default is applied at once rather than at save time, so a field cleared here has
            // nothing left to save.
            MainActivity.customMinStrength = action;
            sampleInput.setText("");
            MainActivity.minStrength = 100;
            sampleInput.setHint(String.valueOf(100));
            sampleLabel1.setTextColor(Color.GRAY);
            sampleLabel3.setTextColor(Color.GRAY);
            sampleLabel2.setTextColor(Color.GRAY);
            sampleInput.setHintTextColor(Color.GRAY);
        }
    }

    /**
     * Switching on does not set customScanInterval; only a saved value other than 3000 does.
     * Switching on and leaving with an empty field keeps the previous flag.
     */
    void setIntervalEnabled(boolean action) {
        intervalSwitch.setChecked(action);
        // The hint shows the stored interval, so an empty field still shows the value that is in
        // effect.
        intervalInput.setEnabled(action);
        intervalInput.setCursorVisible(false);
        intervalInput.setHint(String.valueOf(MainActivity.scanIntervalMs));
        if (action) {
            intervalLabel.setTextColor(Color.parseColor("#eeeeee"));
            intervalUnitLabel.setTextColor(Color.parseColor("#eeeeee"));
            intervalInput.setHintTextColor(Color.parseColor("#cccccc"));
        } else {
            // Resets to the 3000 millisecond default straight away, the same value that
            // saveIntervalSettings treats as no custom interval.
            MainActivity.customScanInterval = action;
            intervalInput.setText("");
            MainActivity.scanIntervalMs = 3000;
            intervalInput.setHint(String.valueOf(3000));
            intervalLabel.setTextColor(Color.GRAY);
            intervalUnitLabel.setTextColor(Color.GRAY);
            intervalInput.setHintTextColor(Color.GRAY);
        }
    }

    /**
     * Marks the active choice of useMetricUnits in the highlight colour and dims the other; true
     * lights label one.
     */
    void setHighlightOne(boolean action) {
        if (action) {
            highlightLabel1.setTextColor(Color.parseColor("#ffc81b"));
            highlightLabel2.setTextColor(Color.parseColor("#cccccc"));
        } else {
            highlightLabel1.setTextColor(Color.parseColor("#cccccc"));
            highlightLabel2.setTextColor(Color.parseColor("#ffc81b"));
        }
    }

    /**
     * Same colouring for showSignalInDbm; true lights label three and dims label four.
     */
    void setHighlightTwo(boolean action) {
        if (action) {
            highlightLabel3.setTextColor(Color.parseColor("#ffc81b"));
            highlightLabel4.setTextColor(Color.parseColor("#cccccc"));
        } else {
            highlightLabel3.setTextColor(Color.parseColor("#cccccc"));
            highlightLabel4.setTextColor(Color.parseColor("#ffc81b"));
        }
    }

    /**
     * Rebuilds the label from string resources each time, then stores the flag without changing
     * the label colour.
     */
    void setOptionFour(boolean action) {
        optionFourSwitch.setChecked(action);
        // The bold part drops the first and last characters of detailed_tab, so that string must
        // be at least two characters long or substring throws.
        optionFourLabel.setText(Html.fromHtml(getString(R.string.detail_toggle) + "<B>" + getString(R.string.detailed_tab).substring(1, getString(R.string.detailed_tab).length() - 1) + "</B> "));
        MainActivity.hideHiddenSsids = action;
    }

    /**
     * Turning on only sets the flag; turning off may also offer to delete the stored aliases.
     */
    void setOptionOne(boolean action) {
        optionOneSwitch.setChecked(action);
        optionOneLabel.setText(Html.fromHtml(getString(R.string.alerts_toggle, "<b>" + getString(R.string.aliases_tab) + "</b>", "<b>" + getString(R.string.notification) + "</b>")));
        if (action) {
            MainActivity.aliasesEnabled = action;
            optionOneLabel.setTextColor(Color.parseColor("#eeeeee"));
        } else {
            // Ask whether to delete the stored aliases
            if (MainActivity.aliasList.size() > 0 && MainActivity.aliasesEnabled) {
                // The dialog does not block. aliasesEnabled is set to false below whatever the user
                // picks, and the aliases are deleted only if OK is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialog);
                builder.setMessage(getString(R.string.delete_aliases_warn));
                builder.setPositiveButton(getString(R.string.ok_opt), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete all aliases and save the empty list
                        MainActivity.aliasList.clear();
                        MainActivity.saveAliases(AdvancedSettings.this);
                    }
                });
                builder.show();
            }

            // The check above runs before this flag is cleared, so calling the setter again with
            // false while the flag is already off never shows the dialog twice.
            MainActivity.aliasesEnabled = action;
            optionOneLabel.setTextColor(Color.GRAY);
        }
    }

    /**
     * Writes showChannelWidths and dims the label when the option is off.
     */
    void setOptionTwo(boolean action) {
        optionTwoSwitch.setChecked(action);
        optionTwoLabel.setText(Html.fromHtml(getString(R.string.auto_refresh) + " <B>" + getString(R.string.channel_tab) + "</B>."));
        if (action) {
            MainActivity.showChannelWidths = action;
            optionTwoLabel.setTextColor(Color.parseColor("#eeeeee"));
        } else {
            MainActivity.showChannelWidths = action;
            optionTwoLabel.setTextColor(Color.GRAY);
        }
    }

    /**
     * Writes isZoomEnabled and dims the label when the option is off.
     */
    void setOptionThree(boolean action) {
        optionThreeSwitch.setChecked(action);
        optionThreeLabel.setText(Html.fromHtml(getString(R.string.zoom_description) + " <B>" + getString(R.string.channel_tab) + "</B>."));
        if (action) {
            MainActivity.isZoomEnabled = action;
            optionThreeLabel.setTextColor(Color.parseColor("#eeeeee"));
        } else {
            MainActivity.isZoomEnabled = action;
            optionThreeLabel.setTextColor(Color.GRAY);
        }
    }

    /**
     * Writes showOutOfRangeAps in both branches; only the label colour depends on the value.
     */
    void setOptionFive(boolean action) {
        optionFiveSwitch.setChecked(action);
        optionFiveLabel.setText(Html.fromHtml(getString(R.string.analytics_toggle) + " <B>" + getString(R.string.aliases_tab) + "</B>"));
        MainActivity.showOutOfRangeAps = action;
        if (action) {
            optionFiveLabel.setTextColor(Color.parseColor("#eeeeee"));
        } else {
            optionFiveLabel.setTextColor(Color.GRAY);
        }
    }

    /**
     * Runs on the UI thread, because it touches views. It starts a scan, rebuilds the picker from
     * the current networks list and redraws the spinner.
     */
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Refresh scan results and the channel list
            startScan();
            // populateChannels may call stopRefresh from inside this run, which cancels later runs
            // of the timer that posted it.
            populateChannels();
            channelSpinner.invalidate();
            channelSpinner.refreshDrawableState();
        }
    };

    /**
     * Sets refreshing even when a timer already exists, so two calls in a row still leave a single
     * timer.
     */
    public void startRefresh() {
        refreshing = true;
        // Schedule a repeating refresh of the channel list.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // Zero delay and a 3000 millisecond period: the first run happens at once and later
            // runs follow every three seconds until cancelled.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the work is passed to the UI
                    // thread before any views are touched.
                    runOnUiThread(refreshTask);
                }
            }, 0, refreshIntervalMs);
        }
    }

    /**
     * Safe to call when no timer exists: refreshing is cleared and nothing else changes.
     */
    void stopRefresh() {
        refreshing = false;
        try {
            if (refreshTimer != null) {
                // cancel stops future runs and purge removes cancelled tasks from the timer's
                // queue.
                refreshTimer.cancel();
                refreshTimer.purge();
                // Nulling the field lets startRefresh build a new Timer, because a cancelled Timer
                // rejects new tasks.
                refreshTimer = null;
            }
        } catch (NullPointerException ex) {
            // Keep the flag set so the timer is stopped again later
            refreshing = true;
        }
    }
}
