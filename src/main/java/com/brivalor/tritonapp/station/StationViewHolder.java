/*
 * Binds a station bundle to its layout. Each view updater copies one bundle field into its view,
 * the logo is handled by a nested image holder fed from the logo sub-bundle, and a favorite toggle
 * is backed by the station favorites database. A favorite button that is missing from the layout
 * is skipped.
 */
package com.brivalor.tritonapp.station;

import android.view.View;

import com.brivalor.tritonapp.FavoriteDatabase;
import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.graphics.ImageViewHolder;
import com.brivalor.tritonapp.view.TdCompoundImageButton;
import com.brivalor.tritonapp.viewholder.ViewHolder;

public class StationViewHolder extends ViewHolder {
    public StationViewHolder(View rootView) {
        super(rootView);
    }

    @Override
    protected String makeTag() {
        return "StationViewHolder";
    }


    @Override
    protected void addNestedWidgets(View rootView) {
        // The nested holder receives the bundle stored under IMAGEBUNDLE_LOGO, and its overlay
        // button is set as that holder's select button.
        ImageViewHolder imageViewHolder = new ImageViewHolder(rootView,
                R.id.tritonApp_stationViewHolder_imageView, false);
        imageViewHolder.setSelectButtonId(R.id.tritonApp_stationViewHolder_button_imageOverlay);

        addNestedViewHolder(imageViewHolder, StationBundle.IMAGEBUNDLE_LOGO);
    }


    @Override
    protected void addViewUpdaters() {
        addCountryTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_country, StationBundle.STR_COUNTRY);
        addLanguageTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_language, StationBundle.STR_LANGUAGE);

        addScrollViewUpdater(R.id.tritonApp_stationViewHolder_scrollView);

        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_broadcaster, StationBundle.STR_BROADCASTER);
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_city, StationBundle.STR_CITY);
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_description, StationBundle.STR_DESCRIPTION);
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_displayName, StationBundle.STR_DISPLAY_NAME);
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_genre, StationBundle.STR_GENRE);
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_id, StationBundle.STR_NAME);
        addTextViewUpdater(R.id.tritonApp_stationViewHolder_textView_mount, StationBundle.STR_MOUNT);

        addFavoriteStationButtonViewUpdater(R.id.tritonApp_stationViewHolder_compoundButton_favorite);

        setSelectButtonId(R.id.tritonApp_stationViewHolder_compoundButton_select);
    }


    /**
     * Returns null and adds nothing when id is 0 or the layout has no such view. The button's tag
     * is set to this holder, so code that is given only the button can reach it.
     */
    public TdCompoundImageButton addFavoriteStationButtonViewUpdater(int id) {
        TdCompoundImageButton button;

        if (id == 0) {
            button = null;
        } else {
            ViewUpdater<?> updater;

            button = (TdCompoundImageButton) mRootView.findViewById(id);
            if (button != null) {
                button.setTag(this);
                updater = new FavoriteStationButtonViewUpdater(button);
                addViewUpdater(updater);
            }
        }

        return button;
    }




    /**
     * Supplies the station favorites database to the generic favorite-button logic, created with
     * the button's own context.
     */
    protected static class FavoriteStationButtonViewUpdater extends FavoriteButtonViewUpdater {
        FavoriteStationButtonViewUpdater(TdCompoundImageButton compoundButton) {
            super(compoundButton);
        }

        @Override
        protected FavoriteDatabase createFavoriteDatabase() {
            return new FavoriteStationDatabase(mView.getContext());
        }
    }


}
