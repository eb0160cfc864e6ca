/*
 * Base observer whose three callbacks do nothing unless a subclass overrides them.
 */
package com.prirator.data;

public class FinderDBObserver {
    public void onDataInsert() {
        return;
    }

    public void onDataChange() {
        return;
    }

    public void onDataDelete() {
        return;
    }

}
