package com.brivalor.stdapp;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase
{
    @Test
    public void firstLaunchShowsThePrivacyPolicyDialog() {
        MainActivity activity = launch(null);
        assertTrue(findDialog(activity) instanceof com.brivalor.tritonapp.about.PrivacyPolicyDialog);
    }

    @Test
    public void acceptedPolicyOpensTheMainUi() {
        MainActivity activity = launchMainUi();
        assertTrue(isMainUiShown(activity));
    }
}
