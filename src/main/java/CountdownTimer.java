/**
 * Adds the milliseconds between successive update calls while running and reports once the total
 * reaches limit; start zeroes the total and sets the reference time, and stop halts accumulation.
 */
public class CountdownTimer {

    public boolean running = false;
    public int limit = 0;
    public int elapsed = 0;
    private long startTime = -1;

    public CountdownTimer(int limTime) {
        this.limit = limTime;
    }

    public void start(long time) {
        startTime = time;
        elapsed = 0;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean update(long time) {
        boolean expired = false;

        if (running) {
            // startTime stays -1 until start is called, so an update with running set directly
            // only records the time.
            if (startTime >= 0) {
                elapsed += (time - startTime);
            }
            startTime = time;
            // With limit 3000 and start at 1000, updates at 2500 and 4000 give 1500, then 3000,
            // which expires.
            if (elapsed >= limit) {
                expired = true;
            }
        }
        return expired;
    }
}
