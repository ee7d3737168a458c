/*
 * Builds a contact list from the station's "ContactLinks" plus an optional support link whose
 * "mailto:" URL is made from the app config's "SupportEmail" and a subclass-supplied label. A
 * click on that exact support bundle opens an email composer filled with app and device details.
 * Clicks on any other item go to launchLink. requestItemsUpdate creates the support bundle, and
 * sendSupportEmail relies on it being set.
 */
package com.brivalor.tritonapp;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.brivalor.tritonapp.app.ApplicationUtil;
import com.brivalor.tritonapp.app.MainActivity;
import com.brivalor.tritonapp.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * This fragment displays a list of links to reach the radio station,
 * followed by a support e-mail link when one is configured.
 */
public abstract class ContactRecyclerFragment extends LinkRecyclerFragment
{
    private Bundle mSupportLinkBundle;


    public abstract int getSupportEmailLabelId();


    @Override
    public void requestItemsUpdate() {

        // Both casts require the host to be a MainActivity.
        final Bundle station = ((MainActivity)getActivity()).getStation();
        final Bundle appConfig = ((MainActivity)getActivity()).getAppConfig();

        final ArrayList<Bundle> linkList = station.getParcelableArrayList("ContactLinks");

        final String supportLabel = getResources().getString(getSupportEmailLabelId());
        final String supportEmail = appConfig.getString("SupportEmail");

        if (!TextUtils.isEmpty(supportLabel) && !TextUtils.isEmpty(supportEmail)) {
            final String uri = "mailto:" + supportEmail;

            // The bundle is created only when both label and email are non-empty. Id and Url hold
            // the same "mailto:" string.
            mSupportLinkBundle = new Bundle();
            mSupportLinkBundle.putString("Id", uri);
            mSupportLinkBundle.putString("Label", supportLabel);
            mSupportLinkBundle.putString("Url", uri);
        }

        ArrayList<Bundle> contactList = new ArrayList<Bundle>();

        if (linkList != null) {
            contactList.addAll(linkList);
        }

        // The support link always comes after the station links.
        if (mSupportLinkBundle != null) {
            contactList.add(mSupportLinkBundle);
        }

        setItems(contactList);
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetBundle) {
        // Visible with at least one contact link or a support email. The label is not checked
        // here, unlike in requestItemsUpdate.
        if (station != null) {
            final ArrayList<Bundle> linkList = station.getParcelableArrayList("ContactLinks");
            if (linkList != null && !linkList.isEmpty()) {
                return true;
            }

            final String supportEmail = appConfig.getString("SupportEmail");
            if (!TextUtils.isEmpty(supportEmail)) {
                return true;
            }
        }

        return false;
    }


    @Override
    public void onItemClick(ViewHolder viewHolder) {
        final Bundle contactBundle = viewHolder.getBundle();

        // This is a reference comparison, so only the instance built in requestItemsUpdate
        // triggers the email path.
        if (contactBundle == mSupportLinkBundle) {
            sendSupportEmail();
        }
        else {
            launchLink(contactBundle);
        }
    }


    protected void sendSupportEmail() {
        String subject;
        String htmlmessage;

        final String emailUrl = mSupportLinkBundle.getString("Url");
        // Only "mailto" URLs get the prefilled composer; anything else is opened as an ordinary
        // link.
        if (emailUrl != null && emailUrl.startsWith("mailto")) {

            // Application Metadata
            final Resources res = getResources();
            final String applicationName = ApplicationUtil.getName(getActivity());
            final String applicationVersion = ApplicationUtil.getVersionName(getActivity());
            final String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
            final String osName = "Android";
            final String osVersion = Build.VERSION.RELEASE;

            // Subject and HTML message
            subject = res.getString(R.string.tritonApp_contacts_support_subject, applicationName);
            htmlmessage = res.getString(R.string.tritonApp_contacts_support_message_html);

            // Replace the metadata inside the message
            htmlmessage = htmlmessage.replace("[APP_NAME]", applicationName);
            htmlmessage = htmlmessage.replace("[APP_VERSION]", applicationVersion);
            htmlmessage = htmlmessage.replace("[DEVICE_MODEL]", deviceModel);
            htmlmessage = htmlmessage.replace("[OS_NAME]", osName);
            htmlmessage = htmlmessage.replace("[OS_VERSION]", osVersion);

            subject = subject.replace("[APP_NAME]", applicationName);
            subject = subject.replace("[APP_VERSION]", applicationVersion);
            subject = subject.replace("[DEVICE_MODEL]", deviceModel);
            subject = subject.replace("[OS_NAME]", osName);
            subject = subject.replace("[OS_VERSION]", osVersion);

            // New intent that gets all the prepared informations
            Intent supportEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(emailUrl));
            supportEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            supportEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlmessage));

            startActivity(supportEmailIntent);
        }
        else {
            launchLink(mSupportLinkBundle);
        }
    }
}
