package com.quarinor.speaker.player.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives message ids (the cseq of the message center): increasing, distinct across threads.
 */
public class IdGenerator {
    private static final AtomicInteger sNextId = new AtomicInteger();

    public static int nextId() {
        return sNextId.incrementAndGet();
    }
}
