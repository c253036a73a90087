package com.lib.icare.mp4;

/** A video frame for the recording queue that also takes MediaChunk audio. */
public class Mp4FrameData extends Mp4Frame {
}
