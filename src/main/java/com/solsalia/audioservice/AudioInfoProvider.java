package com.solsalia.audioservice;

import recorder.CallInfo;

/**
 * Supplies the CallInfo requested by Recorder.publishAudioInfo.
 */
interface AudioInfoProvider {
    CallInfo getAudioInfo();
}
