/*
 * Gives presenters one place to collect subscriptions. Subclasses start their work in open and
 * register each subscription through addSubscription. The owner calls close when it is done.
 */
package com.renrevex.app.present;

import com.renrevex.app.rxjava.SubscriptionHolder;

import rx.Subscription;

/**
 * Base of the presenters: open starts the work, close cancels every subscription added on the way.
 */
public abstract class BasePresent {
    private SubscriptionHolder subscriptions = new SubscriptionHolder();

    public abstract void open();

    public void close() {
        subscriptions.clear();
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }
}
