package com.brivalor.tritonapp.about;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.RecyclerFragment;
import com.brivalor.tritonapp.adapter.LicenseAdapter;
import com.brivalor.tritonapp.adapter.RecyclerAdapter;

/**
 * List of the open source licences passed in the "items" argument, each with its libraries and the
 * text of its raw resource.
 */
public class LicenseRecyclerFragment extends RecyclerFragment
{

    @Override
    protected int getLayout() {
        return R.layout.tritonapp_license_recycler;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.tritonapp_license_item;
    }

    @Override
    protected RecyclerAdapter<?> createAdapter() {
        // The adapter gets the item layout and the licences from the items argument.
        return new LicenseAdapter(getItemLayout(), getItems());
    }
}
