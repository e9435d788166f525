package com.pelsavex.robo2;

/**
 * The type parameter shadows the StatefulApplication class name; it may be any type.
 */
public abstract class StatefulStrategy<StatefulApplication> {
    public StatefulStrategy(StatefulApplication mApp) {
        this.mApp = mApp;
    }

    public StatefulApplication getStatefulApplication() {
        return mApp;
    }

    protected StatefulApplication mApp = null;
}
