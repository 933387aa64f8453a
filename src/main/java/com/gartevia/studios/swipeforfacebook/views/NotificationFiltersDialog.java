/*
 * Edits notification filters: a switch for a notified-only mode and a list of filter strings held
 * by FilterAdapter. onViewCreated loads the switch state from Preferences, colours the dialog from
 * ThemeColors and registers the fragment as click listener for the switch, the add button, OK and
 * Cancel. onClick then adds typed text to the adapter and, on OK, writes the adapter's list and
 * the switch state back to Preferences. Nothing is saved until OK; Cancel only dismisses.
 */
package com.gartevia.studios.swipeforfacebook.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartevia.studios.swipeforfacebook.adapters.FilterAdapter;
import com.gartevia.studios.swipeforfacebook.preferences.Preferences;
import com.gartevia.studios.swipeforfacebook.theme.ThemeColors;
import com.gartevia.studios.swipeforfacebookpro.R;
import com.thebluealliance.spectrum.internal.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationFiltersDialog extends DialogFragment implements View.OnClickListener {

    private TextView filterStatusText;
    private Switch filterStatusSwitch;

    private RecyclerView filtersRecycler;
    private FilterAdapter adapter;
    private List<String> userFilters = new ArrayList<>();
    private EditText filterInput;
    private Button okButton;
    private Button cancelButton;
    private ImageView addButton;

    /**
     * Takes no arguments; all state comes from Preferences when the view is built.
     */
    public static NotificationFiltersDialog newInstance() {
        NotificationFiltersDialog dialog = new NotificationFiltersDialog();
        return dialog;
    }

    private void init() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                // OK saves the adapter's filters and the switch state, then falls through into the
                // cancel case to dismiss.
                Preferences.setUserFilters(getActivity(), adapter.getFilters());
                Preferences.setNotifiedOnly(getActivity(), filterStatusSwitch.isChecked());
            case R.id.cancel:
                dismiss();
                break;
            case R.id.filter_add:
                // matches("") is true only for an empty string, so empty input adds nothing, while
                // a lone space is added as typed.
                if (!filterInput.getText().toString().matches("")) {
                    adapter.addFilter(filterInput.getText().toString());
                    filterInput.setText("");
                }
                break;
            case R.id.filter_status_switch:
                // Only the label follows the switch on each tap; the preference itself is written
                // on OK.
                if (filterStatusSwitch.isChecked())
                    filterStatusText.setText(getResources().getString(R.string.filters_get_notified));
                else
                    filterStatusText.setText(getResources().getString(R.string.filters_dont_get_notified));
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_notification_filters, container);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        filterStatusText = v.findViewById(R.id.filter_status_text);
        filterStatusSwitch = v.findViewById(R.id.filter_status_switch);
        filterStatusSwitch.setOnClickListener(this);

        // The switch and its label start from the saved notified-only flag.
        if (Preferences.getNotifiedOnly(getActivity())) {
            filterStatusText.setText(getResources().getText(R.string.filters_get_notified));
            filterStatusSwitch.setChecked(true);
        } else {
            filterStatusText.setText(getResources().getText(R.string.filters_dont_get_notified));
            filterStatusSwitch.setChecked(false);
        }

        filtersRecycler = v.findViewById(R.id.recycler_filters);
        filtersRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives only the activity; OK reads the list back through getFilters.
        adapter = new FilterAdapter(getActivity());
        filtersRecycler.setAdapter(adapter);

        // The background colour depends on the divider colour from the theme: GRAY when ColorUtil.isColorDark
        // returns true, WHITE otherwise.
        if (ColorUtil.isColorDark(ThemeColors.getDividerColor(getActivity())))
            v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.GRAY));
        else
            v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.WHITE));

        filterInput = (EditText) v.findViewById(R.id.filter_input);

        addButton = (ImageView) v.findViewById(R.id.filter_add);
        addButton.setOnClickListener(this);

        okButton = (Button) v.findViewById(R.id.ok);
        okButton.setText(getResources().getString(R.string.dialog_apply));
        // OK and Cancel both take the theme's icon colour.
        okButton.setTextColor(ThemeColors.getIconColor(getActivity()));
        okButton.setOnClickListener(this);

        cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setTextColor(ThemeColors.getIconColor(getActivity()));
        cancelButton.setOnClickListener(this);

        init();
    }
}
