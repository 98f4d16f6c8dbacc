package com.welvavex.mobile.media;

/**
 * Records audio on the platform. No caller records through this type yet.
 */
public interface AudioRecorder {
}
