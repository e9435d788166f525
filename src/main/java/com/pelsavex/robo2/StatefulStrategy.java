package com.pelsavex.robo2;

/**
 * The type parameter is the application's own type; it may be any type.
 */
public abstract class StatefulStrategy<MyApplication> {
    public StatefulStrategy(MyApplication mApp) {
        this.mApp = mApp;
    }

    public MyApplication getStatefulApplication() {
        return mApp;
    }

    protected MyApplication mApp = null;
}
