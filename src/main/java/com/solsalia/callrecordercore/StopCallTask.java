/*
 * Scheduled by scheduleStopCall; when it fires it posts stopCall to the service's main handler,
 * passing the captured flag as hideUI.
 */
package com.solsalia.callrecordercore;

class StopCallTask implements Runnable {
    final RecordingService service;
    final boolean force;

    StopCallTask(RecordingService service, boolean force) {
        this.service = service;
        this.force = force;
    }

    @Override
    public void run() {
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {

                service.stopCall(force);
            }
        });

    }

}
