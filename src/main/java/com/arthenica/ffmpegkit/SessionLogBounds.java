/*
 * Caps a session's log list by dropping its oldest entries until both the entry limit and the
 * character limit hold, then cuts a single oversized survivor down to its newest characters.
 */
package com.arthenica.ffmpegkit;

import java.util.List;

/**
 * Bounds the retained session logs by entry count and total character count.
 */
public final class SessionLogBounds {
    public static final int MAX_ENTRIES = 4_096;
    public static final int MAX_CHARACTERS = 131_072;

    private SessionLogBounds() {
    }

    /**
     * Requires an AbstractSession, and holds its log lock for the whole count-and-remove pass.
     */
    public static boolean trim(final Session session) {
        final AbstractSession target = (AbstractSession) session;
        synchronized (target.logsLock) {
            return trimLogs(target.logs);
        }
    }

    static boolean trimLogs(final List<Log> logs) {
        long total = 0;
        for (final Log log : logs) {
            total += log.getMessage().length();
        }
        boolean trimmed = false;
        // Example: three 60,000-character entries total 180,000, so the oldest is removed, 120,000
        // remain and the loop stops.
        while (!logs.isEmpty() && (total > MAX_CHARACTERS || logs.size() > MAX_ENTRIES)) {
            final Log removed = logs.remove(0);
            final String message = removed.getMessage();
            total -= message.length();
            if (logs.isEmpty() && message.length() > MAX_CHARACTERS) {
                // A lone 200,000-character entry is replaced by its last 131,072 characters, or
                // 131,071 if that cut would split a surrogate pair; the total then fits and the
                // loop ends.
                int retained = MAX_CHARACTERS;
                final int start = message.length() - retained;
                // Do not start the kept suffix in the middle of a surrogate pair.
                if (Character.isLowSurrogate(message.charAt(start))) {
                    retained--;
                }
                final String suffix = message.substring(message.length() - retained);
                logs.add(new Log(removed.getSessionId(), removed.getLevel(), suffix));
                total += suffix.length();
            }
            trimmed = true;
        }
        return trimmed;
    }
}
