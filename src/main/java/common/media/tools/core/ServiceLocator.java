/*
 * Factory methods that make a new file namer or ffmpeg converter on each call; the namer picks a
 * name that does not clash with anything in a folder.
 */
package common.media.tools.core;

import java.io.File;

import zby.gpekq.hc.atthrcp.kfjn.ejn.converter.FfmpegConverter;

/**
 * Makes the download's helpers.
 */
public class ServiceLocator
{
    public static FileNamer fileNamer() {
        return new FileNamer();
    }

    public static FfmpegConverter createConverter() {
        return new FfmpegConverter();
    }

    public static class FileNamer
    {
        /** The name, or the name with " (n)", that no file in the folder starts with yet. */
        public String makeFileName(final String baseName, final String dir) {
            final String[] names = new File(dir).list();
            String name = baseName;
            // Tries the bare name, then " (1)", " (2)" and so on, so with song.mp3 and song
            // (1).mp3 present it returns song (2); if the folder can't be listed, the name is
            // kept.
            for (int n = 1; names != null && taken(names, name); n++) {
                name = baseName + " (" + n + ")";
            }
            return name;
        }

        private static boolean taken(final String[] names, final String name) {
            for (final String existing : names) {
                if (existing.equals(name) || existing.startsWith(name + ".")) {
                    return true;
                }
            }
            return false;
        }
    }
}
