/*
 * Registers reboot and shutdown as invocable entry points; both return immediately without
 * touching the device.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.functions;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;

public class PowerControlFunctions {

    @Invocable
    public void systemReboot() {
    }

    @Invocable
    public void systemShutdown() {
    }
}
