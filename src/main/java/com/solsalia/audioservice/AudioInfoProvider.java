package com.solsalia.audioservice;

import x1.CallInfo;

/**
 * Supplies the CallInfo requested by Recorder.publishAudioInfo.
 */
interface AudioInfoProvider {
    CallInfo getAudioInfo();
}
