/*
 * Tells the recorder where a manual voice recording goes: no call info, a base file name and the
 * voice directory.
 */
package com.solsalia.callrecordercore;

import java.io.File;

import recorder.CallInfo;
import recorder.RecordingTarget;
import app.calls.support.AudioRecorder;

class RecordingInfoProvider implements RecordingTarget {

    final MainActivity2 activity;


    RecordingInfoProvider(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public CallInfo getCallInfo() {
        return null;
    }

    /**
     * Takes the path AudioRecorder builds for an empty name in mode 2, keeps its file name and
     * strips the last extension, so voice.m4a becomes voice.
     */
    @Override
    public String getFileName() {
        String f = AudioRecorder.getRecordingFilePath(activity, "", 2);
        File fl = new File(f);
        String fn = fl.getName();
        int j = fn.lastIndexOf('.');
        fn = fn.substring(0, j);
        return fn;
    }

    @Override
    public String getDirectory() {
        return ServiceUtil.getVoiceDirectory(activity);
    }


}
