/*
 * Shows a dialog for editing notification filters and the get-notified switch. The switch state is
 * loaded from UserPrefs and the filters are listed through an AdapterFilters. One click handler
 * serves all four controls: the switch only updates its label, the add icon appends non-empty
 * input to the adapter and clears the field, cancel dismisses without saving, and apply writes the
 * adapter's filter list and the switch state to UserPrefs before dismissing.
 */
package com.gartevia.studios.swipeforfacebookpro.utils;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.gartevia.studios.swipeforfacebookpro.R;
import com.gartevia.studios.swipeforfacebookpro.main.AdapterFilters;

import java.util.ArrayList;

public class NotificationFiltersDialog extends DialogFragment implements View.OnClickListener {

    private RecyclerView recyclerFilters;
    private AdapterFilters adapterFilters;

    private ArrayList<String> listFilters = new ArrayList<>();

    private TextView filterStatusText;
    private Switch filterStatusSwitch;

    private EditText filterInput;
    private ImageView filterAdd;

    private Button apply;
    private Button cancel;

    /**
     * Takes no arguments; all state is read from UserPrefs in onViewCreated.
     */
    public static NotificationFiltersDialog newInstance() {
        return new NotificationFiltersDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_notification_filters, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        filterStatusText = (TextView)view.findViewById(R.id.filter_status_text);

        filterStatusSwitch = (Switch)view.findViewById(R.id.filter_status_switch);
        filterStatusSwitch.setOnClickListener(this);
        // The label follows the saved preference: true shows the get-notified text and checks the
        // switch, false shows the opposite text and unchecks it.
        if (UserPrefs.getNotifiedOnly(getActivity())) {
            filterStatusText.setText(getResources().getText(R.string.filters_get_notified));
            filterStatusSwitch.setChecked(true);
        } else {
            filterStatusText.setText(getResources().getText(R.string.filters_dont_get_notified));
            filterStatusSwitch.setChecked(false);
        }

        recyclerFilters = (RecyclerView)view.findViewById(R.id.recycler_filters);
        recyclerFilters.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Filters added in this dialog live only in this adapter until apply copies its list into
        // UserPrefs.
        adapterFilters = new AdapterFilters(getActivity());
        recyclerFilters.setAdapter(adapterFilters);

        filterInput = (EditText)view.findViewById(R.id.filter_input);
        filterAdd = (ImageView)view.findViewById(R.id.filter_add);
        filterAdd.setOnClickListener(this);

        apply = (Button)view.findViewById(R.id.ok);
        apply.setText(getResources().getString(R.string.dialog_apply));
        apply.setOnClickListener(this);

        cancel = (Button)view.findViewById(R.id.cancel);
        cancel.setTextColor(getResources().getColor(R.color.colorGray));
        cancel.setOnClickListener(this);

        setUpFilters();
    }

    private void setUpFilters() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.ok:
                // Preferences are written only on this path; cancelling leaves the stored filters
                // and switch state unchanged.
                UserPrefs.saveFilters(getActivity(), adapterFilters.getListFilters());
                UserPrefs.saveNotifiedOnly(getActivity(), filterStatusSwitch.isChecked());
                dismiss();
                break;
            case R.id.filter_status_switch:
                // The switch uses a click listener, and a click toggles the state before the
                // listener runs, so isChecked already reflects the new value here.
                if (filterStatusSwitch.isChecked()) {
                    filterStatusText.setText(getResources().getString(R.string.filters_get_notified));
                } else {
                    filterStatusText.setText(getResources().getString(R.string.filters_dont_get_notified));
                }
                break;
            case R.id.filter_add:
                // matches("") is true only for the empty string, so any other text, including
                // spaces, is added; the field is cleared after each add.
                if (!filterInput.getText().toString().matches("")) {
                    adapterFilters.addItem(filterInput.getText().toString());
                    filterInput.setText("");
                }
                break;
        }
    }
}
