/*
 * Makes a linked blocking deque act as a stack: offer and add push at the head, so head-removing
 * calls such as poll or take return the newest element first.
 */
package com.almeren.tasks;

import java.util.concurrent.LinkedBlockingDeque;

public class BlockingStack<E> extends LinkedBlockingDeque<E> {
    private static final long serialVersionUID = 2258715883187114137L;

    public boolean offer(E e) {
        return super.offerFirst(e);
    }

    public boolean add(E e) {
        boolean result = true;

        // A full deque makes addFirst throw; this reports false instead.
        try {
            super.addFirst(e);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }
}
