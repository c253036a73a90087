package com.lib.icare.mp4;

/** An audio chunk for the recording queue that also takes Mp4FrameData video. */
public class MediaChunk extends Mp4Frame {
}
