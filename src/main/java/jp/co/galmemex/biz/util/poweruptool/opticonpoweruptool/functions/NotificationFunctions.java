/*
 * Reads and writes two scanner notification settings, buzzer and vibrator, for notification id 1
 * or 2, using the scanner SDK's AllSettings. Each method first maps the id to a PropertyID and
 * returns false for any other id. As a result, a getter's false can mean either that the setting
 * is off or that the id is unknown. Setters write 1 for on and 0 for off, and return true only
 * when setValue returns 0. Getters treat any nonzero stored value as on.
 */
package jp.co.galmemex.biz.util.poweruptool.opticonpoweruptool.functions;

import com.ralvotec.scannersdk.AllSettings;
import com.ralvotec.scannersdk.PropertyID;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;

public class NotificationFunctions {

    @Invocable
    public boolean setNotificationBuzzer(int id, boolean sw) {
        int settingId;

        // 通知音鳴動有無のIDに変換する
        switch (id) {
            case 1:
                settingId = PropertyID.NOTIFICATION_BUZZER_1;
                break;
            case 2:
                settingId = PropertyID.NOTIFICATION_BUZZER_2;
                break;
            default:
                // An id outside 1 and 2, such as 0 or 3, returns false before any setting is
                // touched.
                return false;
        }

        // 通知音鳴動の有無を設定する
        int ret = new AllSettings().setValue(settingId, sw ? 1 : 0);
        // Example: setNotificationBuzzer(2, true) writes 1 to NOTIFICATION_BUZZER_2 and returns
        // true only if setValue reports 0.
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Invocable
    public boolean getNotificationBuzzer(int id) {
        int settingId;

        // 通知音鳴動有無のIDに変換する
        switch (id) {
            case 1:
                settingId = PropertyID.NOTIFICATION_BUZZER_1;
                break;
            case 2:
                settingId = PropertyID.NOTIFICATION_BUZZER_2;
                break;
            default:
                return false;
        }

        // 通知音鳴動の有無を取得する
        int ret = new AllSettings().getValue(settingId);
        return (0 != ret);
    }

    @Invocable
    public boolean setNotificationVibrator(int id, boolean sw) {
        int settingId;

        // バイブレータのIDに変換する
        switch (id) {
            case 1:
                settingId = PropertyID.NOTIFICATION_VIBRATOR_1;
                break;
            case 2:
                settingId = PropertyID.NOTIFICATION_VIBRATOR_2;
                break;
            default:
                return false;
        }

        // バイブレータの有無を設定する
        int ret = new AllSettings().setValue(settingId, sw ? 1 : 0);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Invocable
    public boolean getNotificationVibrator(int id) {
        int settingId;

        // バイブレータのIDに変換する
        switch (id) {
            case 1:
                settingId = PropertyID.NOTIFICATION_VIBRATOR_1;
                break;
            case 2:
                settingId = PropertyID.NOTIFICATION_VIBRATOR_2;
                break;
            default:
                return false;
        }

        // バイブレータの有無を取得する
        int ret = new AllSettings().getValue(settingId);
        return (0 != ret);
    }

}
