/*
 * Gives the inherited contact list the app's light recycler and link item layouts, plus the label
 * shown for the support e-mail entry.
 */
package com.brivalor.stdapp;

/**
 * Station contact links followed by the support e-mail.
 */
public class ContactRecyclerFragment extends com.brivalor.tritonapp.ContactRecyclerFragment
{

    @Override
    protected int getLayout() {
        return R.layout.stdapp_recycler_light;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_link_item;
    }

    @Override
    public int getSupportEmailLabelId() {
        return R.string.stdApp_contacts_supportEmail_label;
    }
}
