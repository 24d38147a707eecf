package com.obritro.moviegame;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Matches WeChat's sign-in answer to the request that asked for it, by state. One request is
 * pending at a time; a newer request replaces the older one.
 */
final class WechatAuthStateGuard<T> {

    /** What the caller does with a WeChat answer. */
    enum Action { NO_PENDING, RESOLVE, IGNORE_STALE, REJECT_MISMATCH }

    static final class Resolution<T> {
        final Action action;
        /** The request that the answer ends; null for NO_PENDING and IGNORE_STALE. */
        final T pending;

        Resolution(Action action, T pending) {
            this.action = action;
            this.pending = pending;
        }
    }

    // A state WeChat can echo back unchanged: letters, digits, '_' or '-', at most 128 characters.
    private static final Pattern STATE_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private T pending;
    private String pendingState;
    // States of requests that were replaced or have finished; their answers are ignored.
    private final Set<String> retiredStates = new HashSet<>();

    /**
     * A missing or blank state becomes a fresh unguessable one; a given one is trimmed and must be
     * a short token.
     */
    static String normalizeRequestedState(String requested) {
        if (requested == null || requested.trim().isEmpty()) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            return String.format("%032x", new BigInteger(1, bytes));
        }
        String state = requested.trim();
        if (!STATE_PATTERN.matcher(state).matches()) {
            throw new IllegalArgumentException("state 只能由字母、数字、下划线或连字符组成，且不超过 128 个字符");
        }
        return state;
    }

    /** Makes the request current and returns the one it replaced, or null. */
    synchronized T begin(T request, String state) {
        T replaced = pending;
        clear();
        pending = request;
        pendingState = state;
        return replaced;
    }

    /** Clears the request only if it is still current; returns whether it did. */
    synchronized boolean abort(T request) {
        if (pending != request) return false;
        clear();
        return true;
    }

    /**
     * A failed answer without a state ends the current request, since WeChat may leave the state
     * empty when the user cancels; an answer with a code needs the matching state.
     */
    synchronized Resolution<T> onResponse(String state, boolean ok) {
        if (pending == null) return new Resolution<>(Action.NO_PENDING, null);
        boolean current = pendingState.equals(state);
        // A state used again by the current request is the current one's, not a stale answer.
        if (!current && retiredStates.contains(state)) {
            return new Resolution<>(Action.IGNORE_STALE, null);
        }
        T request = pending;
        Action action = current || (!ok && (state == null || state.isEmpty()))
                ? Action.RESOLVE
                : Action.REJECT_MISMATCH;
        clear();
        return new Resolution<>(action, request);
    }

    private void clear() {
        if (pendingState != null) retiredStates.add(pendingState);
        pending = null;
        pendingState = null;
    }
}
