/*
 * Builds and drives a debug settings screen whose widgets read and write engine, audio, tracing
 * and test-service state. onCreateView inflates the layout and runs one setup method per section;
 * each setup finds its widgets, shows the current value and only then attaches listeners, so
 * showing a value does not write it back. The server override fields and the enforced codec are
 * not saved on each change: onResume copies them in through loadSettings, and onPause writes them
 * back through saveSettings, which pushes connection settings only when a value differs. Engine
 * and preference calls are mostly bracketed by CLock myLock and myUnlock, usually with the unlock
 * in a finally block. The host context must implement the detail-fragment listener, which the
 * overview and event list buttons use to open further fragments.
 */
package app.debugsettings;

import JavaVoipCommonCodebaseItf.CJavaVoipCommonCodebaseItf;
import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Connections.Connections;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import audio.AudioManagerHelper;

import service.ServiceTestConfig;

import solredor.FreeCall.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import tracing.DebugTrace;
import tracing.TraceManager;

import java.util.ArrayList;

public class DebugSettingsFragment extends SettingsBaseFragment {
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Fixes the tab and body fragment types and the title; onResume later puts mTitle into the
     * action bar.
     */
    public DebugSettingsFragment() {
        this.m_eTabFragmentType = TabFragmentType.Settings;
        this.m_eBodyFragmentType = BodyFragmentType.DebugSettings;
        this.mTitle = "Debug Settings";
    }

    /**
     * Radio buttons for the audio path; setupAudioMethod checks one of them from
     * AudioManagerHelper before their listeners exist.
     */
    private RadioButton unknownAudioRadio;
    private RadioButton slesAudioRadio;
    private RadioButton javaAudioRadio;
    private RadioGroup audioMethodGroup;

    /**
     * Echo canceller radio buttons, set up in the same order as the audio path: group checked
     * first, listeners attached after.
     */
    private RadioButton echoOffRadio;
    private RadioButton echoVccbRadio;
    private RadioButton echoNativeRadio;
    private RadioGroup echoCancellerGroup;

    /**
     * Codec override: the check box decides whether saveSettings enforces the spinner's codec.
     * codecs is filled once by setupCodecSelector and indexed by both the adapter and
     * loadSettings.
     */
    private CheckBox codecCheckBox;
    private Spinner codecSpinner;
    private ArrayList codecs;
    /**
     * Read-only display lines, each filled once from the display metrics and skipped if absent
     * from the layout.
     */
    private TextView resolutionText;
    private TextView scaleFactorText;
    private TextView pixelsPerInchText;

    private Button startTimerButton;

    private Button testAudioButton;

    private Button javaCrashButton;

    /**
     * Server override inputs; each one has a matching per-field check box below that enables it.
     */
    private EditText addressInput;
    private EditText portInput;
    private EditText addressSpInput;
    private EditText gatewayInput;
    private EditText vtpProxyInput;

    private EditText setTimeInput;

    private CheckBox sslCheckBox;
    private CheckBox vtpCheckBox;

    /**
     * Per-field override check boxes. Each enables its own input, and sslVtpCheckBox enables the
     * SSL and VTP boxes. All of them are disabled while useCustomSettingsCheckBox is off.
     */
    private CheckBox addressCheckBox;
    private CheckBox portCheckBox;
    private CheckBox addressSpCheckBox;
    private CheckBox gatewayCheckBox;
    private CheckBox vtpProxyCheckBox;
    private CheckBox sslVtpCheckBox;

    private CheckBox useCustomSettingsCheckBox;

    /**
     * Latest debug timer, kept so a new start can cancel the one before and onFinish can cancel
     * itself.
     */
    private CountDownTimer countDownTimer;

    private CheckBox recordMicCheckBox;

    /**
     * Trace switches and network trace target, all backed by preferences and pushed to
     * TraceManager on change.
     */
    private CheckBox logCatTraceCheckBox;
    private CheckBox fileTraceCheckBox;
    private CheckBox networkTraceCheckBox;
    private EditText networkTraceAddressInput;
    private EditText networkTracePortInput;
    /**
     * UDP disruption delay and duration, parsed with Integer.decode only when the Set button is
     * pressed.
     */
    private EditText udpDelayInput;
    private EditText udpDurationInput;

    /**
     * Reads the supported codec list once and binds it to the spinner through a hand-written
     * adapter. The list is not re-read later, so the spinner shows the codecs known when the view
     * was created. A layout without the spinner leaves codecSpinner null, which loadSettings and
     * saveSettings both check for.
     */
    private void setupCodecSelector(View detailView) {
        // GetSupportedCodecs runs between myLock and myUnlock; the finally makes the unlock run
        // even if the call throws.
        CLock.getInstance().myLock();
        try {
            this.codecs = Media.getInstance().GetSupportedCodecs();
        } finally {
            CLock.getInstance().myUnlock();
        }
        this.codecCheckBox = detailView.findViewById(R.id.Codec_checkbox);
        this.codecSpinner = detailView.findViewById(R.id.Codec_spinner);
        if (this.codecSpinner != null) {
            // Tints the spinner's background drawable with the content image colour; SRC_ATOP
            // keeps the drawable's shape and replaces only its colour.
            this.codecSpinner.getBackground().setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
            // The adapter reads codecs directly. Because its observer methods do nothing, the
            // spinner is never told of changes to the list, which works only because the list is
            // read once.
            this.codecSpinner.setAdapter(new SpinnerAdapter() {
                public int getCount() {
                    return codecs.size();
                }

                public View getDropDownView(int i, View view, ViewGroup parent) {
                    // Drop-down rows reuse the same plain TextView as the closed spinner.
                    return getView(i, view, parent);
                }

                public Object getItem(int i) {
                    return codecs.get(i);
                }

                public long getItemId(int i) {
                    // Ids come from hashCode; hasStableIds returns false, so the spinner does not
                    // rely on them across changes.
                    return codecs.get(i).hashCode();
                }

                public int getItemViewType(int i) {
                    return 0;
                }

                public View getView(int i, View convertView, ViewGroup parent) {
                    // convertView is cast straight to TextView, which holds because getView
                    // creates every row and getViewTypeCount is 1.
                    TextView textView = (TextView) convertView;
                    if (textView == null) {
                        textView = new TextView(getActivity());
                    }
                    Media.TCodec codec = (Media.TCodec) codecs.get(i);
                    textView.setText(codec.getDescription());
                    // The codec is kept as the row's tag as well as its text; getItem is what
                    // saveSettings reads back through getSelectedItem.
                    textView.setTag(codec);
                    return textView;
                }

                public int getViewTypeCount() {
                    return 1;
                }

                public boolean hasStableIds() {
                    return false;
                }

                public boolean isEmpty() {
                    return codecs.isEmpty();
                }

                public void registerDataSetObserver(DataSetObserver observer) {
                }

                public void unregisterDataSetObserver(DataSetObserver observer) {
                }
            });
        }
    }

    /**
     * Attaches a button that throws an unchecked RuntimeException from its click handler. Nothing
     * here catches it, so it leaves the handler on the UI thread.
     */
    private void setupJavaCrashButton(View detailView) {
        this.javaCrashButton = detailView.findViewById(R.id.JavaCrash);
        this.javaCrashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                throw new RuntimeException();
            }
        });
    }

    /**
     * Wires a two-level enable scheme. useCustomSettingsCheckBox gates every per-field check box,
     * each per-field box gates its input, and sslVtpCheckBox gates the SSL and VTP boxes. The
     * master listener refers to check boxes assigned further down; that works because it only runs
     * on a later change. Attaching a listener does not call it, so the block at the end applies
     * the same rules to the state found in the layout.
     */
    private void setupServerSettings(View detailView) {
        this.addressInput = detailView.findViewById(R.id.Input_Address);
        this.portInput = detailView.findViewById(R.id.Input_Port);
        this.addressSpInput = detailView.findViewById(R.id.Input_Address_SP);
        this.gatewayInput = detailView.findViewById(R.id.Input_Gateway);
        this.vtpProxyInput = detailView.findViewById(R.id.Input_VTP_Proxy);
        this.sslCheckBox = detailView.findViewById(R.id.SSL_checkbox);
        this.vtpCheckBox = detailView.findViewById(R.id.VTP_checkbox);

        this.useCustomSettingsCheckBox = detailView.findViewById(R.id.use_custom_settings_checkbox);
        // Turning the master off disables all inputs and boxes. Turning it on re-enables the boxes
        // and sets each input from its own box, so earlier per-field choices come back. Example:
        // address box checked and port box unchecked gives an enabled address input and a disabled
        // port input.
        this.useCustomSettingsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    addressInput.setEnabled(false);
                    portInput.setEnabled(false);
                    addressSpInput.setEnabled(false);
                    gatewayInput.setEnabled(false);
                    vtpProxyInput.setEnabled(false);

                    addressCheckBox.setEnabled(false);
                    portCheckBox.setEnabled(false);
                    addressSpCheckBox.setEnabled(false);
                    gatewayCheckBox.setEnabled(false);
                    vtpProxyCheckBox.setEnabled(false);

                    sslVtpCheckBox.setEnabled(false);
                    sslCheckBox.setEnabled(false);
                    vtpCheckBox.setEnabled(false);


                } else {
                    addressCheckBox.setEnabled(true);
                    portCheckBox.setEnabled(true);
                    addressSpCheckBox.setEnabled(true);
                    gatewayCheckBox.setEnabled(true);
                    vtpProxyCheckBox.setEnabled(true);

                    sslVtpCheckBox.setEnabled(true);

                    addressInput.setEnabled(addressCheckBox.isChecked());
                    portInput.setEnabled(portCheckBox.isChecked());
                    addressSpInput.setEnabled(addressSpCheckBox.isChecked());
                    gatewayInput.setEnabled(gatewayCheckBox.isChecked());
                    vtpProxyInput.setEnabled(vtpProxyCheckBox.isChecked());

                    sslCheckBox.setEnabled(sslVtpCheckBox.isChecked());
                    vtpCheckBox.setEnabled(sslVtpCheckBox.isChecked());
                }


            }
        });

        this.addressCheckBox = detailView.findViewById(R.id.Input_Address_checkbox);
        // Each per-field listener toggles only its input and does not look at the master box;
        // loadSettings relies on this when it sets these boxes and then reapplies the master rule.
        this.addressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    addressInput.setEnabled(false);
                } else {
                    addressInput.setEnabled(true);
                }
            }
        });

        this.portCheckBox = detailView.findViewById(R.id.Input_Port_checkbox);
        this.portCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    portInput.setEnabled(false);
                } else {
                    portInput.setEnabled(true);
                }
            }
        });

        this.addressSpCheckBox = detailView.findViewById(R.id.Input_Address_SP_checkbox);
        this.addressSpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    addressSpInput.setEnabled(false);
                } else {
                    addressSpInput.setEnabled(true);
                }
            }
        });

        this.gatewayCheckBox = detailView.findViewById(R.id.Input_Gateway_checkbox);
        this.gatewayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    gatewayInput.setEnabled(false);
                } else {
                    gatewayInput.setEnabled(true);
                }
            }
        });

        this.vtpProxyCheckBox = detailView.findViewById(R.id.Input_VTP_Proxy_checkbox);
        this.vtpProxyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    vtpProxyInput.setEnabled(false);
                } else {
                    vtpProxyInput.setEnabled(true);
                }
            }
        });

        this.sslVtpCheckBox = detailView.findViewById(R.id.Input_SSL_VTP_checkbox);
        // The SSL and VTP boxes follow this box's state, not their own checked state.
        this.sslVtpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    sslCheckBox.setEnabled(false);
                    vtpCheckBox.setEnabled(false);
                } else {
                    sslCheckBox.setEnabled(true);
                    vtpCheckBox.setEnabled(true);
                }
            }
        });

        // Mirrors the master listener for the initial state, since setting a listener does not
        // call it.
        if (this.useCustomSettingsCheckBox.isChecked()) {
            this.addressCheckBox.setEnabled(true);
            this.portCheckBox.setEnabled(true);
            this.addressSpCheckBox.setEnabled(true);
            this.gatewayCheckBox.setEnabled(true);
            this.vtpProxyCheckBox.setEnabled(true);
            this.sslVtpCheckBox.setEnabled(true);
            this.addressInput.setEnabled(this.addressCheckBox.isChecked());
            this.portInput.setEnabled(this.portCheckBox.isChecked());
            this.addressSpInput.setEnabled(this.addressSpCheckBox.isChecked());
            this.gatewayInput.setEnabled(this.gatewayCheckBox.isChecked());
            this.vtpProxyInput.setEnabled(this.vtpProxyCheckBox.isChecked());
            this.sslCheckBox.setEnabled(this.sslVtpCheckBox.isChecked());
            this.vtpCheckBox.setEnabled(this.sslVtpCheckBox.isChecked());
        } else {
            this.addressInput.setEnabled(false);
            this.portInput.setEnabled(false);
            this.addressSpInput.setEnabled(false);
            this.gatewayInput.setEnabled(false);
            this.vtpProxyInput.setEnabled(false);
            this.addressCheckBox.setEnabled(false);
            this.portCheckBox.setEnabled(false);
            this.addressSpCheckBox.setEnabled(false);
            this.gatewayCheckBox.setEnabled(false);
            this.vtpProxyCheckBox.setEnabled(false);
            this.sslVtpCheckBox.setEnabled(false);
            this.sslCheckBox.setEnabled(false);
            this.vtpCheckBox.setEnabled(false);
        }
    }

    /**
     * Fills three read-only lines from the default display's metrics; each line is skipped when
     * its TextView is missing from the layout.
     */
    private void setupResolutionInfo(View detailView) {
        this.resolutionText = detailView.findViewById(R.id.Resolution);
        this.scaleFactorText = detailView.findViewById(R.id.ScaleFactor);
        this.pixelsPerInchText = detailView.findViewById(R.id.PixelsPerInch);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (this.resolutionText != null) {
            // Diagonal in inches from the physical dpi on each axis; an int divided by a float
            // gives float division. Example: 1080 x 1920 at 400 dpi on both axes gives 2.7 and 4.8
            // inches, sqrt(7.29 + 23.04) = 5.507, shown as 5.5.
            double diagonal = Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0d) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0d));
            this.resolutionText.setText(getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString(displayMetrics.widthPixels) + " x " + Integer.toString(displayMetrics.heightPixels) + " (" + String.format("%.1f", diagonal) + " inch)");
        }
        if (this.scaleFactorText != null) {
            String densityName = "";
            // Buckets the density factor by upper bound, checked in rising order so the first
            // match wins. Example: 2.625 fails 0.75, 1.0, 1.5 and 2.0, then passes 3.0 and gives
            // XXHDPI; 4.5 falls through to UNKNOWN. A NaN density fails every test and keeps the
            // empty name.
            if (displayMetrics.density <= 0.75f) {
                densityName = "LDPI";
            } else if (displayMetrics.density <= 1.0f) {
                densityName = "MDPI";
            } else if (displayMetrics.density <= 1.5f) {
                densityName = "HDPI";
            } else if (displayMetrics.density <= 2.0f) {
                densityName = "XHDPI";
            } else if (displayMetrics.density <= 3.0f) {
                densityName = "XXHDPI";
            } else if (displayMetrics.density <= 4.0f) {
                densityName = "XXXHDPI";
            } else if (displayMetrics.density > 4.0f) {
                densityName = "UNKNOWN";
            }
            this.scaleFactorText.setText(getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(displayMetrics.density) + " (" + densityName + ")");
        }
        if (this.pixelsPerInchText != null) {
            // Converts pixels to density-independent units. Example: 1080 px at density 2.625
            // gives about 411.4 dp.
            float widthDp = displayMetrics.widthPixels / displayMetrics.density;
            float heightDp = displayMetrics.heightPixels / displayMetrics.density;
            tracing.AppLog.logInfo("METRICS", "Width: dp" + widthDp + " Height: " + heightDp + "dp");
            // Shown next to the computed dp sizes; it comes from the resource configuration, not
            // from displayMetrics.
            int smallestWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
            this.pixelsPerInchText.setText(getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(displayMetrics.densityDpi) + " ( sw" + smallestWidthDp + "dp -> " + widthDp + " x " + heightDp + " )");
        }
    }

    /**
     * Shows the current audio method and writes a new one when a radio button is checked. The
     * codes are -1 for unknown, 1 for SLES and 0 for Java; any other code leaves the group
     * unchecked. The group is checked before the listeners are attached, so showing the value does
     * not call setAudioMethod.
     */
    private void setupAudioMethod(View detailView) {
        int audioMethod = AudioManagerHelper.getInstance().getAudioMethod();
        this.audioMethodGroup = detailView.findViewById(R.id.RadioGroup_AudioMethode);
        if (audioMethod == -1) {
            this.audioMethodGroup.check(R.id.RadioButton_UnknownAudioMethode);
        }
        if (audioMethod == 1) {
            this.audioMethodGroup.check(R.id.RadioButton_SLESAudioMethode);
        }
        if (audioMethod == 0) {
            this.audioMethodGroup.check(R.id.RadioButton_JavaAudioMethode);
        }
        this.unknownAudioRadio = detailView.findViewById(R.id.RadioButton_UnknownAudioMethode);
        // Each listener acts only when isChecked is true; the button being unchecked in the same
        // switch also fires, with false, and is ignored.
        this.unknownAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioManagerHelper.getInstance().setAudioMethod(-1);
                }
            }
        });
        this.slesAudioRadio = detailView.findViewById(R.id.RadioButton_SLESAudioMethode);
        this.slesAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioManagerHelper.getInstance().setAudioMethod(1);
                }
            }
        });
        this.javaAudioRadio = detailView.findViewById(R.id.RadioButton_JavaAudioMethode);
        this.javaAudioRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioManagerHelper.getInstance().setAudioMethod(0);
                }
            }
        });
    }

    /**
     * Same pattern as the audio method, with -1 for off, 0 for VCCB and 1 for native; the group is
     * checked before any listener is attached.
     */
    private void setupEchoCanceller(View detailView) {
        this.echoCancellerGroup = detailView.findViewById(R.id.RadioGroup_EchoCanceller);
        int echoCanceller = AudioManagerHelper.getInstance().getEchoCanceller();
        if (echoCanceller == -1) {
            this.echoCancellerGroup.check(R.id.RadioButton_EC_Off);
        } else if (echoCanceller == 0) {
            this.echoCancellerGroup.check(R.id.RadioButton_EC_VCCB);
        } else if (echoCanceller == 1) {
            this.echoCancellerGroup.check(R.id.RadioButton_EC_Native);
        }
        this.echoOffRadio = detailView.findViewById(R.id.RadioButton_EC_Off);
        this.echoOffRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioManagerHelper.getInstance().setEchoCanceller(-1);
                }
            }
        });
        this.echoVccbRadio = detailView.findViewById(R.id.RadioButton_EC_VCCB);
        this.echoVccbRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    AudioManagerHelper.getInstance().setEchoCanceller(0);
                }
            }
        });
        this.echoNativeRadio = detailView.findViewById(R.id.RadioButton_EC_Native);
        // Below HONEYCOMB the native button gets no listener and is disabled; the early return
        // keeps it enabled on newer versions. The group may already have checked it from a stored
        // 1, in which case it shows checked but disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.echoNativeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AudioManagerHelper.getInstance().setEchoCanceller(1);
                    }
                }
            });
            return;
        }
        this.echoNativeRadio.setEnabled(false);
    }

    /**
     * The outer catch covers a missing button, where findViewById returns null and
     * setOnClickListener throws. The inner catch logs failures while opening the list, such as a
     * null listener after onDetach.
     */
    private void setupEventListButton(View detailView) {
        try {
            detailView.findViewById(R.id.ButtonShowEventList).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        DebugSettingsFragment.this.showEventList();
                    } catch (Throwable ex) {
                        tracing.AppLog.logException("MobileVoip", "", ex);
                    }
                }
            });
        } catch (Throwable ex) {
            tracing.AppLog.logThrowable("mobilevoip", ex);
        }
    }

    /**
     * Opens an OverviewFragment through the host listener set in onAttach, with no arguments;
     * failures are logged the same way as in the event list button.
     */
    private void setupOverviewButton(View detailView) {
        try {
            detailView.findViewById(R.id.ButtonShowOverview).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        DebugSettingsFragment.this.m_onItemSelectedListener.onDisplayDetailFragment(null, DebugSettingsFragment.this, new OverviewFragment(), null, false);
                    } catch (Throwable ex) {
                        tracing.AppLog.logException("MobileVoip", "", ex);
                    }
                }
            });
        } catch (Throwable ex) {
            tracing.AppLog.logThrowable("mobilevoip", ex);
        }
    }

    /**
     * Calls the engine test function under CLock with DebugTrace begin and end around it; the
     * finally ends the trace first and then unlocks, the reverse of the opening order.
     */
    private void setupTestAudioButton(View detailView) {
        this.testAudioButton = detailView.findViewById(R.id.ButtonTestAudio);
        this.testAudioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CLock.getInstance().myLock();
                DebugTrace.begin();
                try {
                    CJavaVoipCommonCodebaseItf.getInstance().TestFunction();
                } finally {
                    DebugTrace.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Starts a one-shot CountDownTimer for the entered time and flags the app's debug timer as
     * running until the timer finishes.
     */
    private void setupTimerButton(View detailView) {
        this.setTimeInput = detailView.findViewById(R.id.inputSetTime);
        this.startTimerButton = detailView.findViewById(R.id.ButtonTimerStart);
        this.startTimerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CLock.getInstance().myLock();
                try {
                    // Keeps the debug timer running for the entered number of milliseconds. A
                    // timer still running from an earlier start is cancelled once the new one exists.
                    CountDownTimer previousTimer = countDownTimer;
                    // Integer.decode takes decimal, hex with 0x, 0X or #, and octal with a leading
                    // 0. Example: 5000 gives five seconds, 0x10 gives 16 ms and 010 gives 8 ms.
                    // Bad text throws here, before countDownTimer changes, and the empty catch
                    // leaves the old timer running. The 1 ms interval only matters for onTick,
                    // which does nothing.
                    countDownTimer = new CountDownTimer(Integer.decode(setTimeInput.getText().toString()), 1) {
                        public void onFinish() {
                            CLock.getInstance().myLock();
                            try {
                                // Clears the running flag, then cancels the finished timer; errors
                                // are swallowed so the myUnlock below still runs.
                                getApp().debugTimer.setRunning(false);
                                countDownTimer.cancel();
                            } catch (Throwable ex) {
                            }
                            CLock.getInstance().myUnlock();
                        }

                        public void onTick(long millisUntilFinished) {
                        }
                    };
                    if (previousTimer != null) {
                        previousTimer.cancel();
                    }
                    // The running flag is set only after start succeeds, under the same lock that
                    // onFinish takes to clear it.
                    countDownTimer.start();
                    getApp().debugTimer.setRunning(true);
                } catch (Throwable ex) {
                }
                CLock.getInstance().myUnlock();
            }
        });
    }

    /**
     * Binds the three trace switches and the network trace target to preferences and tells
     * TraceManager after each write. Saved values go into the widgets before the listeners and
     * text watchers are attached, so loading does not write back. Defaults are logcat on, file and
     * network off, port 7600 and an empty address.
     */
    private void setupTraceSettings(View detailView) {
        this.logCatTraceCheckBox = detailView.findViewById(R.id.checkbox_logcattrace);
        this.fileTraceCheckBox = detailView.findViewById(R.id.checkbox_filetrace);
        this.networkTraceCheckBox = detailView.findViewById(R.id.checkbox_networktrace);
        this.networkTraceAddressInput = detailView.findViewById(R.id.edittext_networktraces_adress);
        this.networkTracePortInput = detailView.findViewById(R.id.edittext_networktraces_port);
        this.networkTraceAddressInput.setText(getApp().preferences.getString("NetworkTraces_IP", ""));
        // The port preference is stored as an int and shown as its decimal text.
        this.networkTracePortInput.setText(Integer.toString(getApp().preferences.getInt("NetworkTraces_port", 7600)));
        this.networkTraceCheckBox.setChecked(getApp().preferences.getBoolean("NetworkTraces_enabled", false));
        // Enabling needs a non-empty address and port; otherwise it shows a toast and unchecks the
        // box, which calls this listener again with false and stores enabled as false. In that
        // nested call setChecked(false) on an already unchecked box does not call the listener
        // again, so the recursion stops after one level.
        this.networkTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();
                DebugTrace.begin();
                try {
                    if (isChecked) {
                        if (networkTraceAddressInput.getText().toString().isEmpty()) {
                            getApp().userInterface.showToast("Before enabling network traces fill in the IP-adress field", Toast.LENGTH_SHORT, Gravity.CENTER);
                            networkTraceCheckBox.setChecked(false);
                        } else if (networkTracePortInput.getText().toString().isEmpty()) {
                            getApp().userInterface.showToast("Before enabling network traces fill in the port field", Toast.LENGTH_SHORT, Gravity.CENTER);
                            networkTraceCheckBox.setChecked(false);
                        } else {
                            // The address and port are saved together with the enabled flag, so
                            // TraceManager sees a full target when it updates.
                            getApp().preferences.putString("NetworkTraces_IP", networkTraceAddressInput.getText().toString());
                            getApp().preferences.putInt("NetworkTraces_port", Integer.parseInt(networkTracePortInput.getText().toString()));
                            getApp().preferences.putBoolean("NetworkTraces_enabled", true);
                            TraceManager.getInstance().updateNetworkTraces();
                        }
                    } else {
                        networkTraceCheckBox.setChecked(false);
                        getApp().preferences.putBoolean("NetworkTraces_enabled", false);
                        TraceManager.getInstance().updateNetworkTraces();
                    }
                } finally {
                    DebugTrace.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
        this.logCatTraceCheckBox.setChecked(getApp().preferences.getBoolean("LogCatTraces_enabled", true));
        this.logCatTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();
                DebugTrace.begin();
                try {
                    // The LogCat and file switches have no checks: the state is stored and the
                    // matching trace output is updated at once.
                    getApp().preferences.putBoolean("LogCatTraces_enabled", isChecked);
                    TraceManager.getInstance().updateLogCatTraces();
                } finally {
                    DebugTrace.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
        this.fileTraceCheckBox.setChecked(getApp().preferences.getBoolean("FileTraces_enabled", false));
        this.fileTraceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();
                DebugTrace.begin();
                try {
                    getApp().preferences.putBoolean("FileTraces_enabled", isChecked);
                    TraceManager.getInstance().updateFileTraces();
                } finally {
                    DebugTrace.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
        this.networkTraceAddressInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Stores the address on every edit, empty text included, and updates network traces
            // each time.
            public void afterTextChanged(Editable s) {
                CLock.getInstance().myLock();
                DebugTrace.begin();
                try {
                    getApp().preferences.putString("NetworkTraces_IP", networkTraceAddressInput.getText().toString());
                    TraceManager.getInstance().updateNetworkTraces();
                } finally {
                    DebugTrace.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
        this.networkTracePortInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                CLock.getInstance().myLock();
                DebugTrace.begin();
                try {
                    int port;
                    // A port that is empty or not a whole number is ignored, so the last valid
                    // port stays stored. Example: editing 7600 to 760 stores 760, while 76a stores
                    // nothing. The return still passes through finally, so the trace ends and
                    // myUnlock runs.
                    try {
                        port = Integer.parseInt(networkTracePortInput.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    getApp().preferences.putInt("NetworkTraces_port", port);
                    TraceManager.getInstance().updateNetworkTraces();
                } finally {
                    DebugTrace.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Set passes the decoded delay and duration to the service test config; Clear sends 0 and 0. A
     * blank or bad field throws in Integer.decode and is logged, and nothing is changed.
     */
    private void setupUdpDisruption(View detailView) {
        this.udpDelayInput = detailView.findViewById(R.id.inputSetUdpDiruptionDelay);
        this.udpDurationInput = detailView.findViewById(R.id.inputSetUdpDiruptionDuration);
        detailView.findViewById(R.id.ButtonetUdpDiruptionSet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CLock.getInstance().myLock();
                try {
                    getApp().serviceTest.setUdpDisruption(Integer.decode(udpDelayInput.getText().toString()), Integer.decode(udpDurationInput.getText().toString()));
                } catch (Throwable ex) {
                    tracing.AppLog.logThrowable("SetTestCallUdpDisruption", ex);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
        detailView.findViewById(R.id.ButtonetUdpDiruptionClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CLock.getInstance().myLock();
                try {
                    getApp().serviceTest.setUdpDisruption(0, 0);
                } catch (Throwable ex) {
                    tracing.AppLog.logThrowable("SetTestCallUdpDisruption CLEAR", ex);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Returns true when it popped a child fragment and false when the child back stack is empty,
     * so the caller can handle the press itself. If the fragment manager throws, the error is
     * logged and true is returned.
     */
    public boolean onBackPressed() {
        boolean handled = true;
        try {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
            } else {
                handled = false;
            }
        } catch (Exception e) {
            tracing.AppLog.logError("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
        }
        return handled;
    }

    /**
     * Runs each section's setup on the new view. setupCodecSelector and setupServerSettings must
     * run before onResume, because loadSettings reads codecs and the server widgets they assign.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tracing.AppLog.logMessage("VIEW", "Creating DebugSettings Fragment");
        View detailView = inflater.inflate(getLayoutIds(), container, false);
        setupResolutionInfo(detailView);
        setupEchoCanceller(detailView);
        setupAudioMethod(detailView);
        setupCodecSelector(detailView);
        setupRecordMic(detailView);
        setupTraceSettings(detailView);
        setupServerSettings(detailView);
        setupUdpDisruption(detailView);
        setupTimerButton(detailView);
        setupOverviewButton(detailView);
        setupEventListButton(detailView);
        setupTestAudioButton(detailView);
        setupJavaCrashButton(detailView);
        return detailView;
    }

    /**
     * Drops the host listener taken in onAttach; after this the overview and event list buttons
     * throw inside their handlers, where the error is logged.
     */
    public void onDetach() {
        super.onDetach();
        this.m_onItemSelectedListener = null;
    }

    /**
     * Writes the server override and codec choice back to the engine each time the screen leaves
     * the foreground.
     */
    public void onPause() {
        super.onPause();
        saveSettings();
    }

    /**
     * Reloads engine values on each resume, so changes made elsewhere show up, and sets the action
     * bar title from mTitle.
     */
    public void onResume() {
        super.onResume();
        loadSettings();
        getBaseActivity().getSupportActionBar().setTitle(this.mTitle);
    }

    /**
     * Opens an EventListFragment for the events list type, passing the sNumber of a newly built
     * CUniqueNr as ClientId.
     */
    public void showEventList() {
        Bundle bundle = new Bundle();
        IConfigurationStorage.CUniqueNr clientId = new IConfigurationStorage.CUniqueNr();
        bundle.putInt("ListType", EventListType.Events.m_iValue);
        bundle.putString("ClientId", clientId.sNumber);
        this.m_onItemSelectedListener.onDisplayDetailFragment(bundle, this, new EventListFragment(), null, false);
    }

    /**
     * Copies the test connection server, service processor and gateway settings, the UDP
     * disruption and the enforced codec into the widgets under CLock, then reapplies the enable
     * rules. Setting the check boxes fires their listeners, which may enable inputs whatever the
     * master box says, so the enable block after the lock is needed to restore the master rule.
     */
    public void loadSettings() {
        CLock.getInstance().myLock();
        try {
            Connections.TestConnectionServer connectionServer = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor serviceProcessor = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway voipGateway = Connections.getInstance().GetTestVoipGateway();
            // Checking the master box here fires its listener before the per-field boxes below are
            // loaded, so for a moment it uses their old states.
            this.useCustomSettingsCheckBox.setChecked(connectionServer.use_custom_settings);
            this.addressInput.setText(connectionServer.address);
            this.addressCheckBox.setChecked(connectionServer.overrule_address);
            this.portInput.setText(Integer.toString(connectionServer.port));
            this.portCheckBox.setChecked(connectionServer.overrule_port);
            this.addressSpInput.setText(serviceProcessor.address);
            this.addressSpCheckBox.setChecked(serviceProcessor.overrule_address);
            this.gatewayInput.setText(voipGateway.address);
            this.gatewayCheckBox.setChecked(voipGateway.overrule_address);
            this.vtpProxyInput.setText(connectionServer.vtpProxy);
            this.vtpProxyCheckBox.setChecked(connectionServer.overrule_vtpProxy);
            this.sslCheckBox.setChecked(connectionServer.ssl);
            this.vtpCheckBox.setChecked(connectionServer.vtp);
            this.sslVtpCheckBox.setChecked(connectionServer.overrule_ssl_vtp);

            // No stored disruption shows as 0 and 0, the same values the Clear button sends.
            ServiceTestConfig.UdpDisruption udpDisruption = getApp().serviceTest.getUdpDisruption();
            if (udpDisruption != null) {
                this.udpDelayInput.setText(Integer.toString(udpDisruption.getDelay()));
                this.udpDurationInput.setText(Integer.toString(udpDisruption.getDuration()));
            } else {
                this.udpDelayInput.setText("0");
                this.udpDurationInput.setText("0");
            }

            // The enforced codec is matched to the list by codec, data rate, frame time and sample
            // rate, not by identity, and the first match is selected without animation. Example:
            // an enforced codec equal to item 3 on all four fields selects index 3. With no match
            // the box is checked but the spinner keeps its previous selection.
            Media.TCodec enforcedCodec = CallControl.getInstance().GetEnforcedCodec();
            if (enforcedCodec != null) {
                if (this.codecCheckBox != null) {
                    this.codecCheckBox.setChecked(true);
                }
                for (int i = 0; i < this.codecs.size(); i++) {
                    Media.TCodec codec = (Media.TCodec) this.codecs.get(i);
                    if (enforcedCodec.getCodec() == codec.getCodec() && enforcedCodec.getDataRate() == codec.getDataRate() && enforcedCodec.getFrameTime() == codec.getFrameTime() && enforcedCodec.getSampleRate() == codec.getSampleRate()) {
                        if (this.codecSpinner != null) {
                            this.codecSpinner.setSelection(i, false);
                            break;
                        } else {
                            break;
                        }
                    }
                }
            } else {
                if (this.codecCheckBox != null) {
                    this.codecCheckBox.setChecked(false);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        // With overrides on, each input follows its own box; with overrides off, all inputs and
        // boxes are disabled.
        if (this.useCustomSettingsCheckBox.isChecked()) {
            this.addressInput.setEnabled(this.addressCheckBox.isChecked());
            this.portInput.setEnabled(this.portCheckBox.isChecked());
            this.addressSpInput.setEnabled(this.addressSpCheckBox.isChecked());
            this.vtpProxyInput.setEnabled(this.vtpProxyCheckBox.isChecked());
            this.sslCheckBox.setEnabled(this.sslVtpCheckBox.isChecked());
            this.vtpCheckBox.setEnabled(this.sslVtpCheckBox.isChecked());
            return;
        }
        this.addressInput.setEnabled(false);
        this.portInput.setEnabled(false);
        this.addressSpInput.setEnabled(false);
        this.gatewayInput.setEnabled(false);
        this.vtpProxyInput.setEnabled(false);
        this.addressCheckBox.setEnabled(false);
        this.portCheckBox.setEnabled(false);
        this.addressSpCheckBox.setEnabled(false);
        this.vtpProxyCheckBox.setEnabled(false);
        this.sslVtpCheckBox.setEnabled(false);
        this.sslCheckBox.setEnabled(false);
        this.vtpCheckBox.setEnabled(false);
    }

    /**
     * Reads every override widget and writes the three connection groups back only when at least
     * one value differs from the engine's copy; all three setters run together. The codec is
     * enforced from the spinner when the box is checked, and reset otherwise.
     */
    public void saveSettings() {
        CLock.getInstance().myLock();
        try {
            Connections.TestConnectionServer connectionServer = Connections.getInstance().GetTestConnectionServer();
            Connections.TestServiceProcessor serviceProcessor = Connections.getInstance().GetTestServiceProcessor();
            Connections.TestVoipGateway voipGateway = Connections.getInstance().GetTestVoipGateway();
            // The port is compared after Integer.decode, so "0x1F40" and "8000" count as the same
            // port. An empty or unreadable port keeps the engine's port.
            int port;
            try {
                port = Integer.decode(this.portInput.getText().toString());
            } catch (NumberFormatException e) {
                port = connectionServer.port;
            }
            // compareTo == 0 is string equality, and the whole condition is negated, so a single
            // differing field triggers the writes. Example: changing only the gateway address
            // still rewrites the server and service processor with their current values.
            if (!(this.useCustomSettingsCheckBox.isChecked() == connectionServer.use_custom_settings && this.addressInput.getText().toString().compareTo(connectionServer.address) == 0 && this.addressCheckBox.isChecked() == connectionServer.overrule_address && port == connectionServer.port && this.portCheckBox.isChecked() == connectionServer.overrule_port && this.addressSpInput.getText().toString().compareTo(serviceProcessor.address) == 0 && this.addressSpCheckBox.isChecked() == serviceProcessor.overrule_address && this.gatewayInput.getText().toString().compareTo(voipGateway.address) == 0 && this.gatewayCheckBox.isChecked() == voipGateway.overrule_address && this.vtpProxyInput.getText().toString().compareTo(connectionServer.vtpProxy) == 0 && this.vtpProxyCheckBox.isChecked() == connectionServer.overrule_vtpProxy && this.sslCheckBox.isChecked() == connectionServer.ssl && this.vtpCheckBox.isChecked() == connectionServer.vtp && this.sslVtpCheckBox.isChecked() == connectionServer.overrule_ssl_vtp)) {
                Connections.getInstance().SetTestConnectionServer(this.useCustomSettingsCheckBox.isChecked(), this.addressInput.getText().toString(), this.addressCheckBox.isChecked(), port, this.portCheckBox.isChecked(), this.vtpProxyInput.getText().toString(), this.vtpProxyCheckBox.isChecked(), this.sslCheckBox.isChecked(), this.vtpCheckBox.isChecked(), this.sslVtpCheckBox.isChecked());
                Connections.getInstance().SetTestServiceProcessor(this.useCustomSettingsCheckBox.isChecked(), this.addressSpInput.getText().toString(), this.addressSpCheckBox.isChecked());
                Connections.getInstance().SetTestVoipGateway(this.useCustomSettingsCheckBox.isChecked(), this.gatewayInput.getText().toString(), this.gatewayCheckBox.isChecked());
            }
            // A missing check box or spinner counts as unchecked, so the codec override is reset.
            if (this.codecCheckBox == null || !this.codecCheckBox.isChecked() || this.codecSpinner == null) {
                CallControl.getInstance().ResetEnforcedCodec();
            } else {
                // getSelectedItem returns the adapter's getItem, a TCodec from codecs.
                Media.TCodec codec = (Media.TCodec) this.codecSpinner.getSelectedItem();
                CallControl.getInstance().SetEnforcedCodec(codec);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Hides the main_pane child; does nothing before the view exists or when the layout has no
     * such child.
     */
    public void hideMainPane() {
        if (this.getView() != null) {
            View mainPane = this.getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the stored EnableMicRecording flag, off by default, before attaching the listener,
     * then stores each later change under CLock. No other component is notified here.
     */
    public void setupRecordMic(View detailView) {
        this.recordMicCheckBox = detailView.findViewById(R.id.RecordMic_checkbox);
        this.recordMicCheckBox.setChecked(getApp().preferences.getBoolean("EnableMicRecording", false));
        this.recordMicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CLock.getInstance().myLock();
                DebugTrace.begin();
                try {
                    getApp().preferences.putBoolean("EnableMicRecording", isChecked);
                } finally {
                    DebugTrace.end();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Requires the host context to implement OnDisplayDetailFragmentListener and keeps it for
     * opening detail fragments; any other context gets a ClassCastException, which stops the
     * attach.
     */
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof BaseFragment.OnDisplayDetailFragmentListener) {
            this.m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) activity;
            return;
        }
        throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
    }

    /**
     * Reverse of hideMainPane, with the same null checks.
     */
    public void showMainPane() {
        if (this.getView() != null) {
            View mainPane = this.getView().findViewById(R.id.main_pane);
            if (mainPane != null) {
                mainPane.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Layout inflated by onCreateView; it is static, so it can be read without an instance.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_debugsettings;
    }
}
