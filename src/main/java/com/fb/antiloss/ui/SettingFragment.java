/*
 * Builds the settings screen: onCreateView inflates the layout, fetches the shared SettingsManager
 * and then calls initViews. initViews looks up each row, fills the do-not-disturb switch, password
 * icon and version text from the stored settings, and wires the click listeners. Most rows just
 * start another activity, but the double-click row first goes through checkRecordPermission and
 * the feedback row goes through sendFeedback. Turning the switch on is stored only after a
 * confirmation dialog, while turning it off is stored at once. onResume redraws the password icon
 * and version text each time the fragment comes back to the foreground.
 */
package com.fb.antiloss.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fb.antiloss.config.SettingsManager;
import com.fb.antiloss.util.AppUtil;
import com.fb.antiloss.util.VersionUtil;
import com.fb.antiloss.view.TopTitleBar;
import com.fb.antiloss.view.WiperSwitch;
import com.polonordadeste.valuatracker.R;

public class SettingFragment extends Fragment {
    /**
     * The inflated layout that every findViewById in initViews and initTitleBar searches; it is
     * set in onCreateView before either of those runs.
     */
    private View rootView;

    /**
     * Obtained in onCreateView before initViews runs; the listeners, the dialog and onResume all
     * read and write settings through this one reference.
     */
    private SettingsManager settings;
    private WiperSwitch switchButton;
    private View passwordRow;
    private View mapRow;
    private View versionRow;
    private View doubleClickRow;
    private View recordRow;
    private View aboutRow;
    private View faqRow;
    private View feedbackRow;
    private ImageView passwordStatus;
    private TextView versionText;

    private TopTitleBar titleBar;

    /**
     * Needs rootView and settings already assigned, since every lookup and the initial switch and
     * icon states depend on both.
     */
    private void initViews() {

        initTitleBar();
        switchButton = (WiperSwitch) rootView.findViewById(R.id.switch_btn);
        passwordRow = rootView.findViewById(R.id.rl_set_password);
        passwordStatus = (ImageView) rootView
                .findViewById(R.id.pw_status_tv);
        mapRow = rootView.findViewById(R.id.rl_map_switch);
        doubleClickRow = rootView.findViewById(R.id.rl_double_click_setting);
        recordRow = rootView.findViewById(R.id.rl_record_list);
        versionRow = rootView.findViewById(R.id.rl_version);
        versionText = (TextView) rootView.findViewById(R.id.version_tv);
        aboutRow = rootView.findViewById(R.id.rl_about);
        faqRow = rootView.findViewById(R.id.rl_faq);
        feedbackRow = rootView.findViewById(R.id.rl_feedback);

        // The change listener is attached only after this line, so setting the starting position
        // here cannot reach the listener or rewrite the stored flag.
        switchButton.setChecked(settings.isDoNotDisturbEnabled());

        // TextUtils.isEmpty is true for both null and an empty string, so a password that was
        // never set shows the unlocked icon.
        if (TextUtils.isEmpty(settings.getPassword())) {
            passwordStatus.setBackgroundResource(R.drawable.exposure_unlocked);
        } else {
            passwordStatus.setBackgroundResource(R.drawable.exposure_locked);
        }
        versionText.setText(VersionUtil.getVersionName(getActivity()));

        switchButton.setOnChangedListener(new WiperSwitch.OnChangedListener() {
            @Override
            public void onChanged(WiperSwitch wiperSwitch, boolean checkState) {
                // Switching on while the stored flag is still off opens the dialog and saves
                // nothing yet, because the flag is written only if the user confirms. If the flag
                // is already on, nothing happens, so a repeated on event does not reopen the
                // dialog.
                if (checkState) {
                    if (!settings.isDoNotDisturbEnabled()) {
                        showDndDialog();
                    }
                } else {
                    // Switching off needs no confirmation and is stored immediately.
                    settings.setDoNotDisturbEnabled(checkState);
                }
            }
        });

        passwordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AppPwdActivity.class);
                startActivity(intent);
            }
        });

        mapRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MapSelectActivity.class);
                startActivity(intent);
            }
        });

        doubleClickRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity opens only when the check returns true. On false, the check has
                // already either asked for the permission or shown an explanation dialog, so the
                // user has to tap the row again afterwards.
                if (checkRecordPermission()) {
                    Intent intent = new Intent(getActivity(), DoubleClickSettingActivity.class);
                    startActivity(intent);
                }
            }
        });

        recordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RecordViewActivity.class);
                startActivity(intent);
            }
        });

        // The version row reacts to clicks without doing anything.
        versionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        aboutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });

        faqRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        getActivity(), FaqActivity.class);
                startActivity(intent);
            }
        });

        feedbackRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    /**
     * Settles a pending switch-on. The positive button stores true, and the negative button moves
     * the switch back to off, leaving the stored flag at false as it was before the switch was
     * turned on.
     */
    private void showDndDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.not_disturb_dialog_title)
                .setMessage(R.string.not_disturb_dialog_message)
                .setPositiveButton(R.string.switch_on_DND, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setDoNotDisturbEnabled(true);
                    }
                })
                .setNegativeButton(R.string.switch_off_DND, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchButton.setChecked(false);
                    }
                }).create();

        // Not cancelable, so the dialog can end only through one of its two buttons. Otherwise the
        // back key would close it with the switch showing on while the stored flag stays off.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void initTitleBar() {
        titleBar = (TopTitleBar) rootView.findViewById(R.id.top_title_bar);
        titleBar.setTitle(R.string.system_setting);
        titleBar.setLeftBtnText(View.GONE, null, null);
    }

    /**
     * Returns true only when audio recording is allowed right now. The cast requires the host to
     * be MainActivity, and its isRecordPermitted picks the path. If it is true, on API 23 or later
     * a missing grant triggers the system request, and below API 23 the result stays true. If it
     * is false, a missing grant shows the app's explanation dialog instead of asking.
     */
    public boolean checkRecordPermission() {
        boolean isChecked = true;
        if (((MainActivity) getActivity()).isRecordPermitted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    isChecked = false;
                    // The answer arrives asynchronously in the host activity's permission callback
                    // with request code 4, not in this method, which has already returned false.
                    getActivity().requestPermissions(new String[]{
                            Manifest.permission.RECORD_AUDIO}, 4);
                }
            }
        } else {
            if (getActivity().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                isChecked = false;
                com.fb.antiloss.util.PermissionDialog.create(getActivity(), R.string.permission_record).show();
            }
        }
        return isChecked;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // Settings must be fetched before initViews, which reads them for the initial switch and
        // icon state.
        settings = SettingsManager.getInstance(getActivity());
        initViews();
        return rootView;
    }

    /**
     * Opens an email composer through ACTION_SENDTO with a mailto URI, so only apps that handle
     * that scheme are offered. The subject is fixed, and the body carries the app's version
     * information from AppUtil.
     */
    public void sendFeedback() {
        String emailUri = "mailto:feedback@mail.example";
        // startActivity throws if no email app handles the mailto address; the user is told so.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        Uri uri = Uri.parse(emailUri);
        intent.setData(uri);
        intent.putExtra(
                Intent.EXTRA_SUBJECT, "Feedback: Help"
        );
        intent.putExtra(
                Intent.EXTRA_TEXT,
                AppUtil.getAppVersionInfo(getActivity())
        );
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_mail_app, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // State 0 shows the unlocked icon; any other value counts as locked. This replaces the
        // icon chosen in initViews from whether a password is empty, so the two rules can disagree
        // until onResume runs.
        if (settings.getPasswordState() == 0) {
            passwordStatus.setBackgroundResource(R.drawable.unlock);
            versionText.setTextColor(getResources().getColor(R.color.setting_text));
        } else {
            passwordStatus.setBackgroundResource(R.drawable.lock);
            // The version text is greyed while locked; the unlocked branch restores its colour.
            versionText.setTextColor(getResources().getColor(R.color.title_grey));
        }
        // The version name is set again on every onResume call as well as in initViews.
        versionText.setText(VersionUtil.getVersionName(getActivity()));
    }

}
