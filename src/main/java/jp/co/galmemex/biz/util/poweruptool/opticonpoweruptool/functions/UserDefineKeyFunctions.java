/*
 * Registers an invocable getter and setter for user-defined keys; the getter always returns -1 and
 * the setter always returns false.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.functions;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;

public class UserDefineKeyFunctions {

    @Invocable
    public int getUserDefineKey(int key) {
        return -1;
    }

    @Invocable
    public boolean setUserDefineKey(int key, int code) {
        return false;
    }

}
