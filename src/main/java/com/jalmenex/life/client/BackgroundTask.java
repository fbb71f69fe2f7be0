package com.jalmenex.life.client;

/**
* A unit of work that is run against a {@link Shell}.
*/
interface BackgroundTask<T> {
    /**
    * Runs the task with the given shell and returns its result.
    */
    T run(final Shell shell);
}
