/*
 * Mirrors MediaPlayer's state machine in one field that each overridden call or wrapped callback
 * moves forward. isAllowed checks that field against the set of states an Operation lists. Each
 * override sets the new state only after super returns, so a call that throws leaves the recorded
 * state unchanged.
 */
package com.zenlavo.nonstop.EDM.music2018;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * A MediaPlayer that keeps track of its state, so that AudioService asks it which calls the
 * player allows now instead of making one that throws.
 */
public class ManagedMediaPlayer extends MediaPlayer {
    enum State { Idle, Initialized, Preparing, Prepared, Started, Paused, PlaybackCompleted, Error, End }

    /** The calls AudioService guards, with the states in which MediaPlayer allows each. */
    enum Operation {
        START(State.Prepared, State.Started, State.Paused, State.PlaybackCompleted),
        PAUSE(State.Started, State.Paused),
        SEEK_TO(State.Prepared, State.Started, State.Paused, State.PlaybackCompleted),
        GET_POSITION(State.Prepared, State.Started, State.Paused, State.PlaybackCompleted);

        private final EnumSet<State> states;

        Operation(State first, State... rest) {
            // EnumSet.of needs at least one element, and the first parameter guarantees it; for
            // example, PAUSE holds Started and Paused.
            states = EnumSet.of(first, rest);
        }
    }

    /**
     * A new player starts Idle, which no Operation lists, so isAllowed returns false for every
     * call until preparation completes.
     */
    private State state = State.Idle;

    boolean isAllowed(Operation operation) {
        return operation.states.contains(state);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        state = State.Initialized;
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        state = State.Initialized;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        state = State.Preparing;
    }

    @Override
    public void start() {
        super.start();
        state = State.Started;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.Paused;
    }

    @Override
    public void release() {
        super.release();
        state = State.End;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // Records Prepared before the caller's callback runs, so a start() made from inside that
        // callback is already allowed.
        super.setOnPreparedListener(player -> {
            state = State.Prepared;
            listener.onPrepared(player);
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(player -> {
            state = State.PlaybackCompleted;
            listener.onCompletion(player);
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        // After an error no Operation is allowed. The caller's return value goes back to
        // MediaPlayer unchanged.
        super.setOnErrorListener((player, what, extra) -> {
            state = State.Error;
            return listener.onError(player, what, extra);
        });
    }
}
