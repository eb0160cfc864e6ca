/*
 * Holds one RotatingList per address string, each with the same capacity N and created on that
 * address's first add.
 */
package com.prirator.tools;

import java.util.HashMap;
import java.util.Map;

public class RotatingListMap<T extends Number & Comparable<T>> {

    final int mMaxLength;
    Map<String,RotatingList<T>> map;

    public RotatingListMap(int N) {
        map = new HashMap<String, RotatingList<T>>();
        mMaxLength = N;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public RotatingListMap<T> add(String address, T newValue) {
        RotatingList<T> list = map.get(address);
        if (!map.containsKey(address)) {
            list = new RotatingList<>(mMaxLength);
            map.put(address,list);
        }
        list.add(newValue);
        return this;
    }
    public RotatingList<T> getList(String address) {
        RotatingList<T> list = map.get(address);
        return list;
    }

    public boolean hasRecord(String address) {
        RotatingList<T> list = getList(address);
        // False both for an address never added and for one whose list is empty.
        return list == null? false : !list.isEmpty();
    }
}
