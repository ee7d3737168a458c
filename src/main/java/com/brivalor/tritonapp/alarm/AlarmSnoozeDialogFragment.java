/*
 * Shows the dialog for a ringing alarm, with a clock display and Snooze and OK buttons. showDialog
 * passes the layout id in the arguments; onCreate reads it, and onCreateContentView inflates that
 * layout and wires whichever buttons it contains. Snooze pauses the player, asks AlarmService to
 * ring again after the snooze delay, dismisses, and shows a toast naming the minutes. OK sends the
 * disable action and dismisses. A minute-tick receiver, registered on the activity in
 * onActivityCreated and unregistered in onDestroyView, keeps the clock current.
 */
package com.brivalor.tritonapp.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TdDialogFragment;
import com.brivalor.tritonapp.player.PlayerService;

import java.util.Date;

public class AlarmSnoozeDialogFragment extends TdDialogFragment {

    public static final String ARG_LAYOUT = "Layout";
    private TextView mCurrentTimeView;
    private BroadcastReceiver mTimeTickReceiver;
    private int mLayoutId;


    /**
     * The layout goes into arguments rather than a field so it is still there when the system
     * recreates the fragment.
     */
    private static AlarmSnoozeDialogFragment newInstance(int layout) {

        AlarmSnoozeDialogFragment frag = new AlarmSnoozeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layout);
        frag.setArguments(args);
        return frag;
    }


    public static void showDialog(FragmentActivity activity, int layout) {

        AlarmSnoozeDialogFragment fragment = newInstance(layout);
        // The class's simple name is the fragment tag in the activity's fragment manager.
        fragment.show(activity.getSupportFragmentManager(), AlarmSnoozeDialogFragment.class.getSimpleName());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_Panel);

        Bundle args = getArguments();

        // mLayoutId must be set here, before onCreateContentView inflates it.
        if (args != null)
            mLayoutId = args.getInt(ARG_LAYOUT);
    }


    @Override
    public void onDestroyView() {

        // Pairs with the registration in onActivityCreated; the null check covers a view destroyed
        // before that registration ran.
        if (mTimeTickReceiver != null)
            getActivity().unregisterReceiver(mTimeTickReceiver);

        // With the view gone, refreshCurrentTimeView sees null and does nothing.
        mCurrentTimeView = null;
        super.onDestroyView();
    }

    @Override
    public int getTitleResourceId() {
        return R.string.tritonApp_alarm_snooze;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Update the current time every minute
        mTimeTickReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                refreshCurrentTimeView();
            }
        };
        // ACTION_TIME_TICK is sent once a minute and reaches only receivers registered in code,
        // which is why it is not declared statically.
        getActivity().registerReceiver(mTimeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }


    @Override
    public View onCreateContentView(LayoutInflater inflater) {

        View view = inflater.inflate(mLayoutId, null);

        if (view != null) {
            mCurrentTimeView = (TextView) view.findViewById(R.id.tritonApp_alarm_snoozePopup_textView_currentTime);
            // Shows the time at once, since the first tick can be up to a minute away.
            refreshCurrentTimeView();

            // Snooze button
            Button snoozeButton = (Button) view.findViewById(R.id.tritonApp_alarm_snoozePopup_button_snooze);
            // Each button is optional in the chosen layout; a missing one is skipped.
            if (snoozeButton != null) {
                snoozeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSnoozeClick();
                    }
                });
            }

            // OK button
            Button okButton = (Button) view.findViewById(R.id.tritonApp_alarm_snoozePopup_button_ok);
            if (okButton != null) {
                okButton.setText(R.string.tritonApp_common_ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOkClick();
                    }
                });
            }
        }

        return view;
    }


    private void onOkClick() {

        Intent i = new Intent(getActivity(), AlarmService.class);
        i.setAction(AlarmService.ACTION_DISABLE);
        // OK switches the alarm off through AlarmService rather than snoozing it.
        getActivity().startService(i);

        dismiss();
    }


    private void onSnoozeClick() {

        Activity activity = getActivity();

        // Stop the player
        Intent stopPlayerIntent = new Intent(getActivity(), PlayerService.class);
        stopPlayerIntent.setAction(PlayerService.ACTION_PAUSE);
        // Pausing playback first silences the alarm sound before the snooze is scheduled.
        activity.startService(stopPlayerIntent);

        // Start the snooze alarm
        Intent snoozeIntent = new Intent(getActivity(), AlarmService.class);
        snoozeIntent.setAction(AlarmService.ACTION_SNOOZE);
        activity.startService(snoozeIntent);

        dismiss();

        String msg = getResources().getString(R.string.tritonApp_alarm_snooze);
        long minutes = AlarmService.SNOOZE_DELAY_MINUTES;
        // The message is the snooze title plus the minutes, for example the title followed by " :
        // 5 mins".
        msg += " : " + minutes + " mins";

        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }


    private void refreshCurrentTimeView() {

        if (mCurrentTimeView != null) {
            // getTimeFormat follows the device's 12- or 24-hour setting.
            String time = DateFormat.getTimeFormat(getActivity()).format(new Date());
            mCurrentTimeView.setText(time);
        }
    }
}
