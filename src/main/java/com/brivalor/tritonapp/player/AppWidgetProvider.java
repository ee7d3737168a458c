/*
 * Fills the home-screen widget with the app name and icon, and makes a tap on it open the launcher
 * activity. onUpdate builds one RemoteViews and pushes it to every placed instance of this
 * provider at once, instead of updating each id in appWidgetIds.
 */
package com.brivalor.tritonapp.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.ApplicationUtil;

public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Get the layout for the App Widget
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tritonapp_appwidget);

		// When the user clicks on the widget, open the launcher activity
		final Intent launcherIntent = ApplicationUtil.createLauncherActivityIntent(context);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each update reuse the same PendingIntent
		// and replace its extras with the latest launcher intent.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.tritonApp_player_button_root, pendingIntent);

		// Set the text
		final String appName = ApplicationUtil.getName(context);
		remoteViews.setTextViewText(R.id.tritonApp_playerViewHolder_text0, appName);
		remoteViews.setViewVisibility(R.id.tritonApp_playerViewHolder_text0, View.VISIBLE);
		// Only the first text line is used, so the second line is hidden rather than left with
		// stale or layout text.
		remoteViews.setViewVisibility(R.id.tritonApp_playerViewHolder_text1, View.GONE);

		// Set the icon
		Bitmap bitmap = ApplicationUtil.getIconBitmap(context);
		remoteViews.setImageViewBitmap(R.id.tritonApp_playerViewHolder_imageView_large, bitmap);

		// Notify the widget with the new content
		ComponentName thisWidget = new ComponentName(context, AppWidgetProvider.class);
		// Updating by ComponentName applies these views to all widgets of this provider, including
		// any not listed in appWidgetIds.
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
}
