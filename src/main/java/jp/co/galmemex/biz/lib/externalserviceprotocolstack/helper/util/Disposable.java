package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.util;

/**
 * A function object that ExternalServiceStub.dispose() releases on its worker thread.
 */
public interface Disposable {
    void dispose();
}
