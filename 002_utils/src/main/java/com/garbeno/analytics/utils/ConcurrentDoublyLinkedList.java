package com.garbeno.analytics.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Thread-safe doubly linked list. Its iterators see the list as it changes
 * and stay valid when other threads add or remove elements; an iterator's
 * remove() may be called at any time after its next().
 */
public class ConcurrentDoublyLinkedList<E> {

    /**
     * m_bRemoved marks a node that has been unlinked. Its links stay, so iterators can still leave
     * it.
     */
    private static class Node<E> {
        E m_value;
        Node<E> m_prev;
        Node<E> m_next;
        boolean m_bRemoved;

        Node(E value) {
            m_value = value;
        }
    }

    // sentinel: m_head.m_next is the first element, m_head.m_prev the last
    private final Node<E> m_head = new Node<E>(null);

    public ConcurrentDoublyLinkedList() {
        // An empty list is the sentinel pointing to itself both ways.
        m_head.m_next = m_head;
        m_head.m_prev = m_head;
    }

    /**
     * prev must be a linked node or the sentinel. The new node is returned.
     */
    private synchronized Node<E> linkAfter(Node<E> prev, E value) {
        Node<E> node = new Node<E>(value);
        node.m_prev = prev;
        node.m_next = prev.m_next;
        prev.m_next.m_prev = node;
        prev.m_next = node;
        return node;
    }

    private synchronized void unlink(Node<E> node) {
        // A second unlink does nothing. Without this check, it would relink the node's stale
        // neighbours.
        if (node.m_bRemoved) {
            return;
        }
        node.m_bRemoved = true;
        node.m_prev.m_next = node.m_next;
        node.m_next.m_prev = node.m_prev;
        // node.m_next stays, so that an iterator standing on it can go on
    }

    public boolean add(E value) {
        addLast(value);
        return true;
    }

    public synchronized void addLast(E value) {
        linkAfter(m_head.m_prev, value);
    }

    public void push(E value) {
        linkAfter(m_head, value);
    }

    /**
     * Adds the value at the front and returns an iterator whose next() returns
     * that value and whose remove() then removes it.
     */
    public Iterator<E> addFirstReturnIterator(E value) {
        // The iterator stands on the new node. If another thread removes it first, next() skips
        // it.
        Node<E> node = linkAfter(m_head, value);
        return new Itr(node);
    }

    public synchronized void clear() {
        // Cleared nodes are marked removed, so iterators skip them. Their m_next chains still lead
        // back to the sentinel, so those iterators end.
        for (Node<E> node = m_head.m_next; node != m_head; node = node.m_next) {
            node.m_bRemoved = true;
        }
        m_head.m_next = m_head;
        m_head.m_prev = m_head;
    }

    /** Raw, so that callers may view the elements through a supertype of E */
    @SuppressWarnings("rawtypes")
    public Iterator iterator() {
        synchronized (this) {
            return new Itr(m_head.m_next);
        }
    }

    private class Itr implements Iterator<E> {
        private Node<E> m_nextNode;
        private Node<E> m_lastReturned;

        Itr(Node<E> first) {
            m_nextNode = first;
        }

        public boolean hasNext() {
            synchronized (ConcurrentDoublyLinkedList.this) {
                // Removed nodes are skipped by following their kept m_next.
                while (m_nextNode != m_head && m_nextNode.m_bRemoved) {
                    m_nextNode = m_nextNode.m_next;
                }
                return m_nextNode != m_head;
            }
        }

        public E next() {
            synchronized (ConcurrentDoublyLinkedList.this) {
                // The lock is reentrant, so hasNext can take it again here.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                m_lastReturned = m_nextNode;
                m_nextNode = m_nextNode.m_next;
                return m_lastReturned.m_value;
            }
        }

        public void remove() {
            // A second remove() without next() in between throws.
            if (m_lastReturned == null) {
                throw new IllegalStateException();
            }
            // This does nothing if another thread or clear() already removed the element.
            unlink(m_lastReturned);
            m_lastReturned = null;
        }
    }

}
