/*
 * Shows playback controls driven by PlayerService: onStart binds the service and registers a local
 * broadcast receiver, and onStop undoes both. The service connection and the broadcasts feed the
 * same helpers. Display info goes to setBundle for the view holder, the button is enabled only
 * with a valid source, and the seek area is shown only when seekable. A Handler loop refreshes the
 * seek bar and time texts every 500 ms while bound, seekable and in player state 203. A user drag
 * sets a flag that freezes that refresh until info code 271 arrives or polling toggles.
 */
package com.brivalor.tritonapp.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivalor.player.MediaPlayer;
import com.brivalor.tritonapp.BundleFragment;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

public abstract class PlayerControlsFragment extends BundleFragment implements SeekBar.OnSeekBarChangeListener {
	protected final static String TAG = Log.makeTag("PlayerControlsFragment");
	/**
	 * Used as the Message.what of each polling tick, so removeMessages can cancel a pending tick.
	 */
	private final static int POSITION_UPDATE_TICK = 6478;

	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Receives only between onStart and onStop; an action outside PLAYER_RECEIVER_FILTER reaching
	 * it fails the assertion.
	 */
	private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (PlayerService.ACTION_DISPLAY_INFO_CHANGED.equals(action)) {
				Bundle displayInfo = intent.getBundleExtra(PlayerService.EXTRA_INFO);
				setPlayerDisplayInfo(displayInfo);
			} else if (PlayerService.ACTION_ON_PLAYER_INFO.equals(action)) {
				int info = intent.getIntExtra(PlayerService.EXTRA_INFO, 0);
				int extra = intent.getIntExtra(PlayerService.EXTRA_INFO_EXTRA, 0);
				onPlayerInfo(info, extra);
			} else if (PlayerService.ACTION_PLAYER_STATE_CHANGED.equals(action)) {
				updatePositionPolling();
			} else if (PlayerService.ACTION_SOURCE_CHANGED.equals(action)) {
				updateSeekVisibility();
				updatePlaybackButtonState();
			} else {
				Assert.failUnhandledValue(TAG, action);
			}
		}
	};

	// UI elements
	private TextView mDurationTextView;
	private TextView mPositionTextView;
	private View mSeekView;
	private View mPlaybackButton;
	private SeekBar mSeekBar;
	/**
	 * Shared by both formatElapsedTime calls in updateSeekUi, so no new builder is made per tick.
	 */
	private final StringBuilder mStringBuffer = new StringBuilder(8);

	/**
	 * True from a user drag until info 271 or a polling change; while true, updateSeekUi leaves
	 * the bar and texts alone so the thumb does not jump back.
	 */
	private boolean mSeekBarSeeking;
	/**
	 * handleMessage checks this flag, so a tick that is already delivered after polling stopped
	 * does not reschedule itself.
	 */
	private boolean mPositionPollingRunning;

	// Player service
	private PlayerService mPlayerService;
	private boolean mPlayerServiceBound;
	/**
	 * Set from bindService's return and checked by unbindPlayerService; mPlayerServiceBound
	 * becomes true only once onServiceConnected runs.
	 */
	private boolean mPlayerServiceBindRequested;



	@SuppressLint("HandlerLeak")
	private final Handler mPositionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mPositionPollingRunning) {
				updateSeekUi();
				// Each tick schedules the next one, so the loop keeps going until
				// updatePositionPolling clears the flag and removes pending ticks.
				sendMessageDelayed(Message.obtain(this, POSITION_UPDATE_TICK), 500L);
			}
		}
	};

	private final ServiceConnection mPlayerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the service's onBind to return a PlayerService.LocalBinder.
			PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
			mPlayerService = binder.getService();

			mPlayerServiceBound = true;

			// If getService yields null, display info is cleared just as on disconnect.
			final Bundle bundle = mPlayerService == null ? null : mPlayerService.getDisplayedInfo();
			setPlayerDisplayInfo(bundle);

			updatePlaybackButtonState();
			updateSeekVisibility();
			updatePositionPolling();
		}


		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this when the connection is lost, not on unbindService, so the state
			// is reset here too.
			mPlayerServiceBound = false;
			mPlayerService = null;

			setPlayerDisplayInfo(null);

			updatePlaybackButtonState();
			updateSeekVisibility();
			updatePositionPolling();
		}
	};



	// Player Filters
	private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
	{
		// This instance initializer fills the filter for each fragment before onStart registers
		// it.
		PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_DISPLAY_INFO_CHANGED);
		PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_ON_PLAYER_INFO);
		PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_PLAYER_STATE_CHANGED);
		PLAYER_RECEIVER_FILTER.addAction(PlayerService.ACTION_SOURCE_CHANGED);
	}




	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mDurationTextView = (TextView) view.findViewById(R.id.tritonApp_playerViewHolder_textView_duration);
		mPositionTextView = (TextView) view.findViewById(R.id.tritonApp_playerViewHolder_textView_position);
		mSeekView = view.findViewById(R.id.tritonApp_playerViewHolder_view_seek);

		// Playback button
		mPlaybackButton = view.findViewById(R.id.tritonApp_playerViewHolder_button_playback);
		// The layout may omit the button; every UI field is null-checked for this reason and
		// because onDestroyView clears them.
		if (mPlaybackButton != null) {
			updatePlaybackButtonState();

			mPlaybackButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onPlaybackButtonClick(v);
				}
			});
		}

		// Seek bar
		mSeekBar = (SeekBar) view.findViewById(R.id.tritonApp_playerViewHolder_seekBar);
		if (mSeekBar != null) {
			mSeekBar.setOnSeekBarChangeListener(this);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	}

	
	@Override
	public void onStart() {
		super.onStart();

		// Binds the player service and registers the player events receiver
		bindPlayerService();
		// Broadcasts that arrive before the connection are harmless, because the helpers check
		// mPlayerService for null and updatePositionPolling checks mPlayerServiceBound first.
		mLocalBroadcastManager.registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
	}


	@Override
	public void onStop() {
		mLocalBroadcastManager.unregisterReceiver(mPlayerReceiver);
		unbindPlayerService();
		// Unbound, the polling stops; the next connection starts it again.
		updatePositionPolling();
		
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Dropping the view references releases the hierarchy while the fragment lives on; later
		// callbacks then skip UI work through the null checks.
		mDurationTextView = null;
		mPlaybackButton = null;
		mPositionTextView = null;
		mSeekBar = null;
		mSeekView = null;

		super.onDestroyView();
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags count, so setProgress from updateSeekUi (fromUser false) never loops back
		// into seekTo; each drag step sends its own seekTo.
		if (fromUser && mPlayerService != null) {
			mSeekBarSeeking = true;
			mPlayerService.seekTo(progress);
		}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	/**
	 * Handles the info events sent by the player.
	 */
	private void onPlayerInfo(int info, int extra) {
		// Info 273 re-evaluates polling and seek visibility, 272 redraws the seek UI and
		// visibility, and 271 ends the drag freeze; other codes are ignored.
		if (info == 273) {
			updatePositionPolling();
			updateSeekVisibility();

		} else if (info == 272) {
			updateSeekUi();
			updateSeekVisibility();

		} else if (info == 271) {
			mSeekBarSeeking = false;
			updateSeekUi();
		}
	}


	/**
	 * User has pressed the playback button -> start or pause the playback depending on the player state
	 */
	private void onPlaybackButtonClick(View view) {
		if (mPlayerService != null) {
			// The same button toggles: if play is valid in the current state it starts playback
			// (podcast if one is loaded, else station), otherwise it pauses.
			if (MediaPlayer.isPlayValidInState(mPlayerService.getPlayerState())) {

				if (mPlayerService.getPodcast() != null) {
					startPodcastPlayback();
				} else {
					startStationPlayback();
				}

			} else {
				pausePlayback();
			}
		}
	}


	private void updateSeekVisibility() {
		if (mSeekView != null) {
			final boolean visible = mPlayerService != null && mPlayerService.isSeekable();
			mSeekView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}


	private void updatePlaybackButtonState() {
		if (mPlaybackButton != null) {
			mPlaybackButton.setEnabled(mPlayerService != null && mPlayerService.isSourceValid());
		}
	}


	/**
	 * Update the seek bar and duration text views
	 */
	private void updateSeekUi() {
		// Times are in ms, and formatElapsedTime takes whole seconds; for example, duration 125000
		// becomes 125 and shows as "2:05", and position 61999 truncates to 61 and shows as "1:01".
		if (!mSeekBarSeeking) {
			int duration = 0;
			int position = 0;
			if (mPlayerService != null) {
				duration = mPlayerService.getDuration();
				position = mPlayerService.getPosition();
			}

			if (mSeekBar != null) {
				// Setting the max first keeps the progress from being clamped against the previous
				// duration.
				mSeekBar.setMax(duration);
				mSeekBar.setProgress(position);
			}

			if (mDurationTextView != null) {
				final String text = DateUtils.formatElapsedTime(mStringBuffer, duration / 1000);
				mDurationTextView.setText(text);
			}

			if (mPositionTextView != null) {
				final String text = DateUtils.formatElapsedTime(mStringBuffer, position / 1000);
				mPositionTextView.setText(text);
			}
		}
	}


	/**
	 * Start/stop the polling loop that updates the seek state
	 */
	private void updatePositionPolling() {
		// The short-circuit on mPlayerServiceBound keeps the service from being queried while
		// unbound.
		final boolean canPoll = mPlayerServiceBound &&
				mPlayerService.isSeekable() &&
				mPlayerService.getPlayerState() == 203;

		// Acting only on a change keeps repeated calls from stacking ticks; each start or stop
		// also clears the drag freeze and redraws once.
		if (canPoll != mPositionPollingRunning) {
			mSeekBarSeeking = false;
			mPositionPollingRunning = canPoll;
			updateSeekUi();

			if (canPoll) {
				mPositionHandler.sendMessageDelayed(Message.obtain(mPositionHandler, POSITION_UPDATE_TICK), 500L);
			} else {
				mPositionHandler.removeMessages(POSITION_UPDATE_TICK);
			}
		}
	}


	@Override
	protected ViewHolder createViewHolder(View rootView) {
		return new PlayerViewHolder(rootView);
	}


	/**
	 * Updates the displayed player info.
	 */
	public void setPlayerDisplayInfo(Bundle bundle) {
		// Receives null on disconnect, or when the service yields no info.
		setBundle(bundle);
	}


	/**
	 * Start the podcast playback
	 */
	protected void startPodcastPlayback() {
		// Defaults to the same play request as stations; a subclass can override either one to
		// treat the two sources differently.
		startPlayback();
	}


	/**
	 * Start the station playback
	 */
	protected void startStationPlayback() {
		startPlayback();
	}


	/**
	 * Start the playback
	 */
	protected void startPlayback() {
		Context context = getActivity();
		Intent playIntent = new Intent(context, PlayerService.class);
		playIntent.setAction(PlayerService.ACTION_PLAY);
		// startService delivers the ACTION_PLAY command to the service, starting the service first
		// if it is not running.
		context.startService(playIntent);
	}


	/**
	 * Pause the playback
	 */
	protected void pausePlayback() {
		Context context = getActivity();
		Intent pauseIntent = new Intent(context, PlayerService.class);
		pauseIntent.setAction(PlayerService.ACTION_PAUSE);
		context.startService(pauseIntent);
	}


	private void bindPlayerService() {
		final Context context = getActivity();
		// getActivity is null when the fragment is detached; the flag then stays false, so
		// unbindPlayerService does nothing.
		if (context != null) {
			final Intent intent = new Intent(context, PlayerService.class);
			mPlayerServiceBindRequested = context.bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
		}
	}


	private void unbindPlayerService() {
		final Context context = getActivity();
		// unbindService is called only after bindService took the connection, connected yet or
		// not, since unbinding an unknown connection throws IllegalArgumentException.
		if (mPlayerServiceBindRequested && context != null) {
			context.unbindService(mPlayerConnection);
			// Both flags are reset here because onServiceDisconnected is not called for an
			// explicit unbind.
			mPlayerServiceBindRequested = false;
			mPlayerServiceBound = false;
		}
	}
}
