/*
 * Keeps the last N numbers added, dropping the oldest, and reports their maximum and mean.
 */
package com.prirator.tools;

import java.util.ArrayList;
import java.util.Collections;

public class RotatingList<T extends Number & Comparable<T>> {

    static final String TAG = "RotatingList";
    final int mMaxLength ;
    ArrayList<T> list;

    public RotatingList(int N) {
        mMaxLength = N;
        list = new ArrayList<T>(N);
    }

    public void add(T newItem) {
        // Removes from the front until one slot is free. With N of 3 holding [1, 2, 3], adding 4
        // gives [2, 3, 4]. N must be at least 1.
        while (list.size() > mMaxLength - 1 ) {
            list.remove(0);
        }
        list.add(newItem);
    }

    public boolean isFull() {
        return list.size() == mMaxLength;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public T getMax(){
        // Throws NoSuchElementException when the list is empty.
        T max = Collections.max(list);
        ML.v(TAG, "getMax: max:"+max+"\t"+list);
        return max;
    }
    /**
     * Returns 0.0 when empty; [2, 3, 7] gives 12 / 3 = 4.0.
     */
    public double getAverage(){
        if (!isEmpty()) {
            double sum = 0;
            for (T v : list) {
                sum += v.doubleValue();
            }
            double average = sum / list.size();
            ML.v(TAG, "getAverage: avg:"+average+"\t"+list);
            return average;
        }
        return 0.0;
    }


}
