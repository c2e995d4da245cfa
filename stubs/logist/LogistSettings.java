// Stand-in for the simulation platform that loads the agent: the timeouts an agent is given.
package logist;

import java.util.Map;

public class LogistSettings {
    public enum TimeoutKey { SETUP, BID, PLAN }

    private final Map<TimeoutKey, Long> timeouts;

    public LogistSettings(Map<TimeoutKey, Long> timeouts) {
        this.timeouts = timeouts;
    }

    /** The timeout in milliseconds. */
    public long get(TimeoutKey key) {
        return timeouts.get(key);
    }
}
