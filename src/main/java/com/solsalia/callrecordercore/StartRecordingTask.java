/*
 * Scheduled by RecordingService.scheduleStartRecording; when it fires it posts handleCallStart to
 * the service's main handler, using the number and force flag captured when it was scheduled.
 */
package com.solsalia.callrecordercore;

class StartRecordingTask implements Runnable {
    final RecordingService service;
    final String phoneNumber;
    final boolean forceStart;

    StartRecordingTask(RecordingService service, String phoneNumber, boolean forceStart) {
        this.service = service;
        this.phoneNumber = phoneNumber;
        this.forceStart = forceStart;
    }

    @Override
    public void run() {
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.handleCallStart(phoneNumber, forceStart);
            }
        });

    }

}
