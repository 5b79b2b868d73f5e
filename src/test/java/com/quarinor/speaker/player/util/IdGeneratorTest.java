/*
 * Checks that IdGenerator.nextId never hands out the same id twice when called from four threads
 * at once.
 */
package com.quarinor.speaker.player.util;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/** Replies are matched to requests by the cseq IdGenerator gives, from any thread. */
public class IdGeneratorTest {

    @Test
    public void idsStayDistinctAcrossThreads() throws Exception {
        // A concurrent set, so the threads can add ids safely and any duplicate shrinks the count.
        Set<Integer> ids = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 1000; i++) {
                    ids.add(IdGenerator.nextId());
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 4 threads × 1000 ids each = 4000 distinct values.
        assertEquals(4000, ids.size());
    }
}
