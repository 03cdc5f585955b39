// Stand-in for Google Play services' PeriodicTask: a Task run about every period seconds.
// GcmNetworkManager runs it through an inexact repeating alarm, so the flex, network, charging
// and persistence settings are taken but not enforced.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    private final long period;

    private PeriodicTask(Builder builder) {
        super(builder.service, builder.tag, builder.updateCurrent);
        this.period = builder.period;
    }

    /** In seconds. */
    public long getPeriod() {
        return period;
    }

    public static class Builder {

        private Class<? extends GcmTaskService> service;
        private String tag;
        private boolean updateCurrent;
        private long period;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        /** In seconds. */
        public Builder setPeriod(long period) {
            this.period = period;
            return this;
        }

        public Builder setFlex(long flex) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
