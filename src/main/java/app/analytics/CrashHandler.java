/*
 * Installs a process-wide handler for uncaught exceptions. On a crash it reports through the
 * shared Analytics instance when one exists. It then either passes the exception to the handler
 * that was installed before it, or ends the process itself. Calling the constructor is what
 * installs the handler, and install() makes that call only on its first use.
 */
package app.analytics;

import android.os.Process;

import common.util.AppUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {


    //默认构造的时候设置全局handler
    public CrashHandler() {
        // The previous handler must be read before this one replaces it. If the order were
        // swapped, defaultHandler would be this object and the handler would call itself without
        // end.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    //单例
    public static void install () {

        if(instance == null) {
            synchronized (CrashHandler.class) {
                if(instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        // Reporting is skipped when Analytics was never set up. CrashReporter also ends the
        // current session.
        if(Analytics.instance != null) {
            final CrashReporter exceptionReporter = new CrashReporter(throwable);
            final Analytics analytics = Analytics.instance;
            if(analytics != null) {
                exceptionReporter.report(analytics);
            }

        }


        // Forwarding keeps any earlier handler in the chain. The 400 ms pause runs before the
        // process goes down in both branches.
        if (defaultHandler != null) { //如果有原始的处理器
            try {
                Thread.sleep(400L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            defaultHandler.uncaughtException(thread, throwable);
        } else {


            AppUtils.log("appcam", "sleep process 400ms");
            try {
                Thread.sleep(400L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            AppUtils.log("appcam", "kill current process");

            // With no earlier handler, nothing else ends the process, so it is killed here.
            // System.exit(10) follows with exit status 10.
            Process.killProcess(Process.myPid());
            System.exit(10);
        }

    }

   /**
    * Assigned only by install(), not by the constructor.
    */
   public static CrashHandler instance;
   //原始的全局处理器
   public final Thread.UncaughtExceptionHandler defaultHandler;

}
