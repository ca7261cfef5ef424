package com.teltarel.rxpharmacy.rx;

import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.tracking.CrashReporter;

import d.b.d_2;
import d.b.e_2;
import d.b.i.b_2;
import d.b.j.c_2;

import java.util.concurrent.Callable;

/**
 * Helpers that run work off the main thread and deliver results on the main thread, sending errors
 * to crash reporting.
 */
public class RxHelper {
    private static boolean enabled;

    /**
     * Returns null for a null action, so callers must check before disposing the result.
     */
    public static b_2 subscribeAndLog(d.b.j.a_2 action) {
        if (action == null) {
            return null;
        }

        // The action runs on the scheduler from selectScheduler; completion and errors come back
        // on the main-thread scheduler.
        return d.b.a_2
                .b(action)
                .f(selectScheduler())
                .c(d.b.h.b.a_2.a())
                .d(
                        emptyAction(),
                        errorLogger());
    }

    public static b_2 subscribeWithAction(d.b.j.a_2 action, d.b.j.a_2 onComplete) {
        if (action == null) {
            return null;
        }

        return d.b.a_2
                .b(action)
                .f(selectScheduler())
                .c(d.b.h.b.a_2.a())
                .d(
                        onComplete,
                        errorLogger());
    }

    /**
     * Unlike the other helpers, this has no null check on action.
     */
    public static <T> b_2 subscribeCallable(Callable<T> action,
                                             c_2<T> onCompleteAction) {
        return e_2
                .b(action)
                .f(selectScheduler())
                .c(d.b.h.b.a_2.a())
                .d(
                        onCompleteAction,
                        errorLogger());
    }

    /**
     * The static enabled flag is never set here, so it stays false and the second scheduler is
     * used unless some other code changes it.
     */
    private static d_2 selectScheduler() {
        return isEnabled() ?
                d.b.m.a_2.b() :
                d.b.m.a_2.a();
    }

    private static d.b.j.a_2 emptyAction() {
        return new d.b.j.a_2() {
            @Override
            public void run() {
                // Intentionally left empty
            }
        };
    }

    /**
     * Errors are handled here so a failing action does not crash the app; when the build flag is
     * set they are dropped with no report.
     */
    private static c_2<Throwable> errorLogger() {
        return new c_2<Throwable>() {
            @Override
            public void d(Throwable throwable) {
                if (BuildUtils.isFlagOneSet()) {
                    return;
                }

                CrashReporter.getInstance().reportException(throwable);
            }
        };
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
