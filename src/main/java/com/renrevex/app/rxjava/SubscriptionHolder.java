/*
 * Collects RxJava subscriptions so a screen can end them all at once; clear() unsubscribes each in
 * the order added.
 */
package com.renrevex.app.rxjava;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class SubscriptionHolder {

    private List<Subscription> subs;

    public SubscriptionHolder() {
        subs = new ArrayList<>();
    }

    public void add(Subscription subscription) {
        subs.add(subscription);
    }

    public void clear() {
        for (Subscription subscription : subs) {
            subscription.unsubscribe();
        }
    }
}
