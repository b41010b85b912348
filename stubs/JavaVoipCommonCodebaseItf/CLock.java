/*
 * Stand-in for the VoIP engine library's global lock (the engine itself cannot be had here).
 */
package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

public class CLock {
    private static final CLock instance = new CLock();
    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance() {
        return instance;
    }

    public void myLock() {
        lock.lock();
    }

    public void myUnlock() {
        lock.unlock();
    }
}
