/*
 * Carries an Engine reference for the handler that receives it, and does no work of its own when
 * executed.
 */
package com.ixtenix.engine;

import com.ixtenix.engine.animation.AnimationThread;

/**
 * Repeating with an empty body, so the handler finishes it instead of starting it.
 */
public final class EngineStopTask extends AnimationThread
{

    @Override
    public final boolean isRepeating()
    {
        return true;
    }

    @Override
    public final void execute()
    {
    }

    public EngineStopTask(Engine engine)
    {
        super();
        this.engine = engine;
    }

    final Engine engine;
}
