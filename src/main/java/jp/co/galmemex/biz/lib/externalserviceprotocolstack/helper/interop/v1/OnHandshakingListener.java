package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

/**
 * Told on the stub's worker thread when a client handshakes.
 */
public interface OnHandshakingListener {
    void onHandshaking();
}
