package io.dranetec.lib.transmitter.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the locations to post into batches of at most BATCH_SIZE, one GPSLogRequest each.
 */
class GPSLogRequestList {

    private static final int BATCH_SIZE = 50;

    private List<GPSLogRequest> requests;

    public GPSLogRequestList(List<GPSLocation> gpsLocations) {
        requests = new ArrayList<>();
        if (gpsLocations != null) {
            for (int start = 0; start < gpsLocations.size(); start += BATCH_SIZE) {
                int end = Math.min(start + BATCH_SIZE, gpsLocations.size());
                // A copy, not a view: each batch's list is cleared on its own once posted.
                requests.add(new GPSLogRequest(new ArrayList<>(gpsLocations.subList(start, end))));
            }
        }
    }

    public List<GPSLogRequest> getRequests() {
        return requests;
    }

    /**
     * True once every batch has a result, successful or not.
     */
    public boolean haveAllLogsBeenPosted() {
        for (GPSLogRequest request : requests) {
            if (request.isCompleted() == null) {
                return false;
            }
        }
        return true;
    }

    public boolean haveAllLogsBeenPostedSuccessfully() {
        for (GPSLogRequest request : requests) {
            if (!Boolean.TRUE.equals(request.isCompleted())) {
                return false;
            }
        }
        return true;
    }
}
