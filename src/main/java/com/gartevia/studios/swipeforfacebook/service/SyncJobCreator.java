/*
 * Maps the tag "SyncJob" to a new NotificationSyncJob for the android-job scheduler; any other tag
 * yields null, which tells the scheduler this creator does not handle it.
 */
package com.gartevia.studios.swipeforfacebook.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class SyncJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case "SyncJob":
                return new NotificationSyncJob();
            default:
                return null;
        }
    }
}
