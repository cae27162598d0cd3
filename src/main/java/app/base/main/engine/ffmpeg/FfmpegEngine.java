package app.base.main.engine.ffmpeg;

/**
 * The FFmpeg playback engine: MediaPlayerWrapper's engine type 5, under which its own settings
 * are kept.
 */
public class FfmpegEngine
{
    public static final int ID = 5;
}
