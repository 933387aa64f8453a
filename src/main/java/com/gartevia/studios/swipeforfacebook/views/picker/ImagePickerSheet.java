/*
 * Runs one image pick from a Fragment that has no view. The Builder fills the fields of one fresh
 * instance, and show() adds that instance to a FragmentManager. onCreate then fires the system
 * picker intent, and onActivityResult collects the returned URIs, removes the fragment and calls
 * at most one of the two listeners. Listeners and options live only in fields. A fragment that the
 * system re-creates therefore has the defaults (single pick, maxCount 1) and no listeners.
 */
package com.gartevia.studios.swipeforfacebook.views.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.ArrayList;

/**
 * Picks images with the system's content picker (ACTION_GET_CONTENT, image/*) from a fragment
 * without a view. A pick goes to OnImagesSelectedListener, at most maxCount images; a cancel goes
 * to the dismiss listener, with a null view. The system picker draws its own title, button and
 * colours, so the Builder's look settings (gravity, title, confirm text, colours) change nothing.
 */
public class ImagePickerSheet extends Fragment {

    public interface OnImagesSelectedListener {
        void onImagesSelected(ArrayList<Uri> images);
    }

    /**
     * onActivityResult checks this code, so results for any other request that reach this fragment
     * are ignored.
     */
    private static final int REQUEST_PICK = 1;

    private OnImagesSelectedListener imagesSelectedListener;
    private SwipeDismissBehavior.OnDismissListener dismissListener;
    private boolean multiSelect;
    /**
     * Caps how many URIs are passed on. Multiple selection is asked for only when this is above 1,
     * so the default keeps the picker to a single image.
     */
    private int maxCount = 1;

    public void show(FragmentManager manager) {
        manager.beginTransaction().add(this, "ImagePickerSheet").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation savedInstanceState is non-null, and no new picker is started.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Both conditions are needed; for example, setMultiSelect(true) with maxCount 1 still
            // opens a single-pick picker.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect && maxCount > 1);
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) return;

        ArrayList<Uri> images = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A multi-item pick comes back as ClipData and a single pick as getData(), so ClipData
            // is checked first. If 5 items come back with maxCount 3, the loop stops after 3
            // because of the size check.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount() && images.size() < maxCount; i++) {
                    images.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                images.add(data.getData());
            }
        }
        // commitAllowingStateLoss is used because the result can arrive after the host's state was
        // saved, when commit() would throw.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        // The list is empty on a cancel, on any non-OK result, or when no URI came back; each of
        // these goes to the dismiss listener with a null view.
        if (!images.isEmpty()) {
            if (imagesSelectedListener != null) imagesSelectedListener.onImagesSelected(images);
        } else if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }
    }

    public static class Builder {

        /**
         * Every setter writes straight into this one instance, and build() returns that same
         * instance each time, so one Builder yields one sheet.
         */
        private final ImagePickerSheet sheet = new ImagePickerSheet();

        /**
         * The context is not used.
         */
        public Builder(Context context) {
        }

        public Builder setOnImagesSelectedListener(OnImagesSelectedListener listener) {
            sheet.imagesSelectedListener = listener;
            return this;
        }

        public Builder setOnDismissListener(SwipeDismissBehavior.OnDismissListener listener) {
            sheet.dismissListener = listener;
            return this;
        }

        public Builder setMultiSelect(boolean multiSelect) {
            sheet.multiSelect = multiSelect;
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            sheet.maxCount = maxCount;
            return this;
        }

        /**
         * This and the next four setters store nothing and return the builder unchanged.
         */
        public Builder setGravity(int gravity) {
            return this;
        }

        public Builder setTitle(String title) {
            return this;
        }

        public Builder setConfirmText(@StringRes int confirmText) {
            return this;
        }

        public Builder setTitleBackgroundColor(@ColorRes int titleBackgroundColor) {
            return this;
        }

        public Builder setBackgroundColor(@ColorRes int backgroundColor) {
            return this;
        }

        public ImagePickerSheet build() {
            return sheet;
        }
    }
}
