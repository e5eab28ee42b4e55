/*
 * Turns a Throwable into a crash event. It takes the direct cause when there is one and builds
 * stack text in the usual Java style over the whole cause chain. It adds the Analytics page stack,
 * tracks the event, then ends the session. Any exception thrown while reporting is caught and
 * logged as a warning, so the crash handler always reaches its own next step.
 */
package app.analytics;

import org.json.JSONObject;

import common.util.AppUtils;

public class CrashReporter {

    public CrashReporter(Throwable throwable) {
        this.throwable = throwable;
    }

    public void report(Analytics analytics) {
        try {
            StringBuilder stacktrace = new StringBuilder();

            JSONObject properties = new JSONObject();

            Throwable exceptionToReport = this.throwable;
            // Only one level is unwrapped. For A caused by B caused by C, the report starts at B,
            // and A's own frames are left out.
            Throwable cause = exceptionToReport.getCause();
            //如果有caused by，使用caused by的原因
            if (cause != null) {
                exceptionToReport = cause;
            }

            AppUtils.log("appcam", "exception cause:" + exceptionToReport.toString());
            properties.put("crashed_reason", exceptionToReport.toString());

            // The 50-line limit counts frames across all causes together. Example: with 40 frames
            // then 30 frames, the second cause writes 10 frames and then "... 20 more". Any later
            // cause gets only its header and a "... N more" line.
            final int maxLines = 50;
            int linesWritten = 0;

            //循环取
            Throwable innerCause = exceptionToReport;
            while (innerCause != null) {
                stacktrace.append("Caused by: " + innerCause.toString() + "\n");
                final StackTraceElement[] traceElements = innerCause.getStackTrace();
                for (int i = 0; i < traceElements.length; i++) {
                    if (linesWritten < maxLines) {
                        stacktrace.append("\tat ").append(traceElements[i]).append("\n");
                        linesWritten++;
                    } else {
                        stacktrace.append("\t... ").append(traceElements.length - i).append(" more\n");
                        break;
                    }
                }

                innerCause = innerCause.getCause();
            }

            properties.put("call_stack", stacktrace.toString());

            properties.put("page_stack", analytics.getPageStack());


            AppUtils.log("appcam", "track crash event:" + properties.toString());

            // The order is fixed: stamp the end time, track the event, then end the session.
            // Ending the session also stops screen recording and screenshots when the app is
            // flagged as in background.
            analytics.session.updateEndTime();
            analytics.track("$ae_crashed", properties, true);

            analytics.session.endSession();

        } catch (Exception e) {
            AppUtils.warn("appcam", "uncaughtException: " + e.getMessage());
        }

    }

    public final Throwable throwable;
}
