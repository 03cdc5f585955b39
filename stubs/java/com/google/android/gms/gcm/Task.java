// Stand-in for Google Play services' gcm Task: a job GcmNetworkManager runs in a GcmTaskService,
// named by its tag.
package com.google.android.gms.gcm;

public abstract class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;

    private final Class<? extends GcmTaskService> service;
    private final String tag;
    private final boolean updateCurrent;

    Task(Class<? extends GcmTaskService> service, String tag, boolean updateCurrent) {
        this.service = service;
        this.tag = tag;
        this.updateCurrent = updateCurrent;
    }

    public Class<? extends GcmTaskService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    /** Whether it replaces a task already scheduled for its service. */
    public boolean isUpdateCurrent() {
        return updateCurrent;
    }
}
