/*
 * Binds the player views to display-info bundle keys: "button_icon" and "large_bitmap" feed the
 * playback button and the large image, and "text0" and "text1" feed the two text lines.
 * PlayerControlsFragment creates this holder and supplies those bundles through
 * setPlayerDisplayInfo.
 */
package com.brivalor.tritonapp.player;

import android.view.View;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.viewholder.ViewHolder;
import com.brivalor.util.Log;

public class PlayerViewHolder extends ViewHolder {

	public PlayerViewHolder(View rootView) {
		super(rootView, false);
	}


	@Override
	protected String makeTag() {
		return Log.makeTag("PlayerViewHolder");
	}


	@Override
	protected void addNestedWidgets(View rootView) {
	}


	@Override
	protected void addViewUpdaters() {
		addImageViewResUpdater(R.id.tritonApp_playerViewHolder_button_playback, "button_icon");
		addImageViewBitmapUpdater(R.id.tritonApp_playerViewHolder_imageView_large, "large_bitmap");
		addTextViewUpdater(R.id.tritonApp_playerViewHolder_text0, "text0");
		addTextViewUpdater(R.id.tritonApp_playerViewHolder_text1, "text1");
	}
}
