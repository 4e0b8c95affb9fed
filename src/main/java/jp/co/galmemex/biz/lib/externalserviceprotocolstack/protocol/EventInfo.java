package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol;

/**
 * An event that the service sends to its client: a name and its data as text.
 */
public class EventInfo {

    private final String mName;
    private final String mData;

    public EventInfo(String name, String data) {
        mName = name;
        mData = data;
    }

    public String getName() {
        return mName;
    }

    public String getData() {
        return mData;
    }
}
