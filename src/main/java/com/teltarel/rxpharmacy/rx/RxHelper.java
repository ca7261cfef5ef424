/*
 * Runs a piece of work on a background scheduler, or on the subscribing thread when the
 * synchronous flag is set. Completion is delivered on the main thread, and any error goes to crash
 * reporting. All three helpers share the same scheduler choice and error handler and return a
 * Disposable the caller can dispose to cancel.
 */
package com.teltarel.rxpharmacy.rx;

import com.teltarel.rxpharmacy.common.BuildUtils;
import com.teltarel.rxpharmacy.tracking.CrashReporter;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class RxHelper {
    private static boolean synchronous;

    /**
     * Success is ignored and errors are reported. A null action returns null instead of a
     * Disposable, so callers must handle null.
     */
    public static Disposable subscribeAndLog(Action action) {
        if (action == null) {
            return null;
        }

        return Completable
                .fromAction(action)
                .subscribeOn(selectScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        emptyAction(),
                        errorLogger());
    }

    /**
     * Like subscribeAndLog, but runs onComplete on the main thread once the action finishes;
     * onComplete is skipped when the action throws.
     */
    public static Disposable subscribeWithAction(Action action, Action onComplete) {
        if (action == null) {
            return null;
        }

        return Completable
                .fromAction(action)
                .subscribeOn(selectScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        onComplete,
                        errorLogger());
    }

    /**
     * Unlike the two Completable helpers, a null callable gets no check. A callable that returns
     * null makes the Single fail with an error, which reaches the error logger instead of
     * onCompleteAction.
     */
    public static <T> Disposable subscribeCallable(Callable<T> action,
                                             Consumer<T> onCompleteAction) {
        return Single
                .fromCallable(action)
                .subscribeOn(selectScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        onCompleteAction,
                        errorLogger());
    }

    /**
     * The static synchronous flag is never set here, so it stays false and the io scheduler is
     * used unless some other code changes it.
     */
    private static Scheduler selectScheduler() {
        // trampoline runs the work on the subscribing thread, so the subscribe call blocks until
        // the work is done.
        return isSynchronous() ?
                Schedulers.trampoline() :
                Schedulers.io();
    }

    private static Action emptyAction() {
        return new Action() {
            @Override
            public void run() {
                // Intentionally left empty
            }
        };
    }

    private static Consumer<Throwable> errorLogger() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // With reporting disabled, errors are dropped without any log.
                if (BuildUtils.isReportingDisabled()) {
                    return;
                }

                CrashReporter.getInstance().reportException(throwable);
            }
        };
    }

    public static boolean isSynchronous() {
        return synchronous;
    }
}
