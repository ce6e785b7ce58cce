package com.ixtenix.engine;

import com.ixtenix.engine.animation.AnimationThread;

/**
 * Repeating with an empty body, so the handler finishes it instead of starting it.
 */
public final class Engine$3 extends AnimationThread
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

    public Engine$3(Engine engine)
    {
        super();
        this$0 = engine;
    }

    final Engine this$0;
}
