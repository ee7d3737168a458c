package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brivalor.tritonapp.data.TdBundle;
import com.brivalor.util.Log;

/**
 * Helpers for creating and checking fragments described by argument bundles holding a class name,
 * ID and label.
 */
public class FragmentUtil {

    public static final String ARG_STR_CLASS = "Class";
    public static final String ARG_STR_ID = "Id";
    public static final String ARG_INT_LABEL = "Label";

    @Deprecated
    public static void showWidgetInDialog(Fragment parent, Bundle fragmentArgs) {
        String dialogTag = "WidgetDialogFragment";

        // DialogFragment.show() will take care of adding the fragment in a transaction.
        FragmentManager fm = parent.getChildFragmentManager();
        // The tag lookup keeps repeated calls from stacking several copies of the dialog.
        Fragment prev = fm.findFragmentByTag(dialogTag);

        // Create the dialog only if it does not already exist
        if (prev == null) {
            Bundle dialogArgs = new Bundle();
            dialogArgs.putInt("Style", DialogFragment.STYLE_NO_TITLE);
            dialogArgs.putInt("Theme", ApplicationUtil.getTheme(parent.getActivity()));
            dialogArgs.putBundle("FragmentUtil", fragmentArgs);

            // Create widget dialog
            WidgetDialogFragment dialogFragment = new WidgetDialogFragment();
            dialogFragment.setArguments(dialogArgs);
            FragmentTransaction ft = fm.beginTransaction();
            // Added to the back stack so Back dismisses the dialog by popping the transaction.
            ft.addToBackStack(dialogTag);
            dialogFragment.show(ft, dialogTag);
        }
    }

    /**
     * A null fragment is never displayed; fragments that are not a Widget always are.
     */
    public static boolean shouldBeDisplayed(Fragment fragment, Bundle appConfig, Bundle station, Bundle fragmentArgs) {
        boolean shouldBeDisplayed = (fragment != null);

        // Let the widget decide if it should be displayed
        if (shouldBeDisplayed && fragment instanceof Widget)
            shouldBeDisplayed = ((Widget) fragment).shouldBeDisplayed(appConfig, station, fragmentArgs);

        return shouldBeDisplayed;
    }

    /**
     * Creates a throwaway instance only to ask it; note the argument order differs from the
     * overload above.
     */
    public static boolean shouldBeDisplayed(Context context, Bundle fragmentArgs, Bundle appConfig, Bundle station) {
        // Check if the fragment should be displayed
        Fragment fragment = FragmentUtil.instantiateFromBundle(context, fragmentArgs);
        return shouldBeDisplayed(fragment, appConfig, station, fragmentArgs);
    }

    public static Fragment instantiateFromBundle(Context context, Bundle args) {
        Fragment result = null;

        if (args == null)
            Log.w(Widget.class.getSimpleName(), "Cannot instantiate null fragment.");

        // Else, instantiate widget fragment
        else {
            String className = args.getString(FragmentUtil.ARG_STR_CLASS);

            // Instantiate the fragment
            try {
                // The fragment gets a copy so it cannot change the caller's bundle.
                Bundle argsCopy = new Bundle(args);
                result = Fragment.instantiate(context, className, argsCopy);
            } catch (Fragment.InstantiationException e) {
                // Returns null when the class is missing or cannot be created; a null class name
                // also lands here.
                Log.w(Widget.class.getSimpleName(), "Cannot instantiate fragment class: " + className);
            }
        }

        return result;
    }

    public static void normalize(Context context, Bundle fragmentArgs) {
        if (context != null && fragmentArgs != null) {
            String className = fragmentArgs.getString(ARG_STR_CLASS);
            // A missing label reads as 0, so the default ID is built from the class name and "0".
            int label = fragmentArgs.getInt(ARG_INT_LABEL);

            // Set the default ID
            String idSuffix = String.valueOf(label);
            TdBundle.putDefaultId(fragmentArgs, className, idSuffix);
        }
    }
}
