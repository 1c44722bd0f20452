/*
 * Gives each caller a distinct int from one shared atomic counter, even across threads; the first
 * id is 1001.
 */
package com.priteren.panduaniduladha;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, for notifications and pending intents.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
