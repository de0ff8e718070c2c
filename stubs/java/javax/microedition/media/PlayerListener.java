/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.PlayerListener.
 * It shadows MicroEmulator 2.0.4's copy, which lacks the buffering, record, size and
 * stopped-at-time events; it declares every event MicroEmulator's copy declares, plus those.
 */
package javax.microedition.media;

public interface PlayerListener {

    String STARTED = "started";
    String STOPPED = "stopped";
    String STOPPED_AT_TIME = "stoppedAtTime";
    String END_OF_MEDIA = "endOfMedia";
    String DURATION_UPDATED = "durationUpdated";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String DEVICE_AVAILABLE = "deviceAvailable";
    String VOLUME_CHANGED = "volumeChanged";
    String SIZE_CHANGED = "sizeChanged";
    String ERROR = "error";
    String CLOSED = "closed";
    String RECORD_STARTED = "recordStarted";
    String RECORD_STOPPED = "recordStopped";
    String RECORD_ERROR = "recordError";
    String BUFFERING_STARTED = "bufferingStarted";
    String BUFFERING_STOPPED = "bufferingStopped";

    /** Called by a player to deliver one of the events above; data depends on the event. */
    void playerUpdate(Player player, String event, Object eventData);
}
