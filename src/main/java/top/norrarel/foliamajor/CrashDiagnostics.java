/*
 * Appends crash and lifecycle records as one-line JSON to a file in app-private storage, and sends
 * uncaught exceptions through the same writer. install puts a RecordingHandler in front of the
 * existing default handler. That handler turns the stack trace into a string, calls recordText,
 * then delegates. Both static methods synchronize on the class, so records written from different
 * threads never interleave inside a line, and two install calls cannot race into a double wrap.
 */
package top.norrarel.foliamajor;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Keeps crash and lifecycle records in the app's private storage, one JSON object per line in
 * {@code files/crash-diagnostics.log}, so they survive the process that wrote them.
 */
public final class CrashDiagnostics {
    private static final String TAG = "CrashDiagnostics";
    private static final String FILE_NAME = "crash-diagnostics.log";

    private CrashDiagnostics() {
    }

    /**
     * Installs the uncaught-exception handler once per process: a handler of this class already
     * in place is kept. A crash is recorded first, then handed on to the handler that was there
     * before.
     */
    public static synchronized void install(final Context context) {
        // Without this check a second call would wrap one RecordingHandler inside another and
        // write every crash twice; MainActivityTest launches twice and expects a single record.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof RecordingHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(
            new RecordingHandler(context, Thread.getDefaultUncaughtExceptionHandler()));
    }

    /** Appends one record. A failed write is logged and never thrown to the caller. */
    public static synchronized void recordText(
        final Context context,
        final String category,
        final String process,
        final String event,
        final String message,
        final String detail
    ) {
        // Throwable rather than Exception is caught so that the recorder itself cannot throw while
        // a crash is already being handled.
        try {
            JSONObject record = new JSONObject();
            // Epoch milliseconds; JSONObject.put with a null value leaves that key out of the
            // record.
            record.put("time", System.currentTimeMillis());
            record.put("category", category);
            record.put("process", process);
            record.put("event", event);
            record.put("message", message);
            record.put("detail", detail);
            // The stream opens in append mode and is closed after each record, so every line is
            // flushed on its own and the file only grows.
            try (FileOutputStream out =
                     new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true)) {
                // The trailing newline keeps one object per line, which AppTestBase.records reads
                // back with readAllLines.
                out.write((record + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (final Throwable t) {
            Log.w(TAG, "could not record " + category + "/" + event, t);
        }
    }

    private static final class RecordingHandler implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler previous;

        RecordingHandler(final Context context, final Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable error) {
            // detail gets the full trace, while message holds only the class name and text, for
            // example java.lang.IllegalStateException: boom.
            StringWriter stack = new StringWriter();
            error.printStackTrace(new PrintWriter(stack));
            // Writing before delegating matters because the previous handler may end the process.
            recordText(
                context,
                "crash",
                thread.getName(),
                "uncaught-exception",
                error.getClass().getName() + ": " + error.getMessage(),
                stack.toString()
            );
            // previous is null when no default handler existed before install, and the crash then
            // ends here.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
