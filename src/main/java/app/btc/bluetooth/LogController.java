package app.btc.bluetooth;

/**
 * Pauses and resumes the handling of queued requests around work that must not overlap it.
 */
public interface LogController {
    void pause();

    void resume();
}
