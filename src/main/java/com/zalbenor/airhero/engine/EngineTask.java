/*
 * A single unit of work with no arguments or result, run through execute().
 */
package com.zalbenor.airhero.engine;

public interface EngineTask {
    void execute();
}
