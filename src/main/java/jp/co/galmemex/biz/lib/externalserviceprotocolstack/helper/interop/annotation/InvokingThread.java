package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation;

/**
 * Threads of an ExternalServiceStub that run invocable methods.
 */
public enum InvokingThread {
    /** The stub's worker thread, which also runs the handshake and dispose. */
    Worker,
    /** A thread of its own, for methods that wait while the worker thread goes on. */
    SubWorker
}
