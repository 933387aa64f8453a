// Stand-in for com.google.android.exoplayer2.ExoPlayerFactory, which ExoPlayer removed in 2.12 (the
// served ExoPlayer is 2.14.2): hands on to SimpleExoPlayer.Builder, which took its place.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
