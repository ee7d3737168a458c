/*
 * Shows one nested fragment inside a dialog, taking the dialog style and theme from the arguments.
 * onCreate applies the style before the dialog is built, and onCreateView inflates a container
 * layout. onActivityCreated then builds the nested fragment from the widget bundle in the
 * arguments and adds it to widget_frame through the child fragment manager.
 */
package com.brivalor.tritonapp.app;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.tritonapp.R;

/**
 * Wrap a fragment (widget) and display it in a dialog
 */
public final class WidgetDialogFragment extends DialogFragment {

    public static final String ARG_INT_STYLE = "Style";
    public static final String ARG_INT_THEME = "Theme";
    /**
     * This key holds a bundle that FragmentUtil turns into the nested fragment.
     */
    public static final String ARG_WIDGETBUNDLE = "FragmentUtil";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NORMAL;
        // Without arguments, STYLE_NORMAL and theme 0 apply, and theme 0 lets setStyle choose the
        // default theme for that style.
        int theme = 0;

        Bundle args = getArguments();
        if (args != null) {
            style = args.getInt(ARG_INT_STYLE, style);
            theme = args.getInt(ARG_INT_THEME, theme);
        }

        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tritonapp_widgetcontainer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The add is skipped on restore, because the child fragment manager re-creates the nested
        // fragment and adding it again would duplicate it.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            Bundle widgetBundle = (args == null) ? null : args.getBundle(ARG_WIDGETBUNDLE);

            if (widgetBundle != null) {
                Fragment f = FragmentUtil.instantiateFromBundle(getActivity(), widgetBundle);

                // Example: dialog tag "dlg" and class "Foo" give "dlg-Foo".
                String widgetTag = getTag() + "-" + widgetBundle.getString("Class");

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(android.R.id.widget_frame, f, widgetTag);
                ft.commitAllowingStateLoss();
                // Runs the add at once, so the nested fragment exists when this method returns.
                fm.executePendingTransactions();
            }
        }

    }
}
