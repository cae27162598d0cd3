/*
 * Stand-in for the FFmpeg library an Android build bundles, which can't be had here: not that
 * library, but a small entry point in its place that runs Debian's ffmpeg (installed by .ci/run)
 * with the given arguments and reports how far it got, reading the times ffmpeg prints.
 */
package ffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpeg
{
    private static final Pattern TIME = Pattern.compile("(Duration: |time=)(\\d+):(\\d+):(\\d+(\\.\\d+)?)");

    /** Hears the input's length and the time converted so far, in ms. */
    public interface Progress
    {
        void onProgress(long doneMs, long totalMs);
    }

    /** Runs ffmpeg with the arguments until it ends, or until the thread is interrupted; its exit code. */
    public static int execute(final String[] arguments, final Progress progress) throws IOException, InterruptedException {
        final ArrayList<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin"));
        command.addAll(Arrays.asList(arguments));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            long total = 0;
            for (String line; (line = out.readLine()) != null; ) {
                final Matcher time = TIME.matcher(line);
                while (time.find()) {
                    final long ms = (Long.parseLong(time.group(2)) * 3600 + Long.parseLong(time.group(3)) * 60) * 1000 + (long)(Double.parseDouble(time.group(4)) * 1000);
                    if (time.group(1).startsWith("Duration")) {
                        total = ms;
                    }
                    else if (progress != null) {
                        progress.onProgress(ms, total);
                    }
                }
            }
            return process.waitFor();
        }
        finally {
            process.destroy();
        }
    }
}
