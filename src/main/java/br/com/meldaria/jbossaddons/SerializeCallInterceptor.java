/*
 * Serializes EJB calls that share an invocation id, so that only one thread at a time runs the
 * rest of the interceptor chain for a given id. A single map, which is also the monitor for all
 * waiting and waking, records who holds each key. Waiters poll it with one-second waits and are
 * woken by notifyAll. A key is freed in invoke's finally block, or, when a caller that had to wait
 * finds an active transaction, by a transaction synchronization after completion. enlistTx marks a
 * key as held by a transaction with no owning thread.
 */
package br.com.meldaria.jbossaddons;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;

public class SerializeCallInterceptor extends AbstractInterceptor {
    /**
     * Maps a key to its LockOwner, or to null when a transaction holds it; containsKey, not the
     * value, decides whether a key is held.
     */
    private Map locksById = new HashMap();
    private TransactionManager txManager;
    /**
     * Read once when the class loads; when true, each polling round prints which method is being
     * waited on.
     */
    private static boolean verbose = Boolean.getBoolean("ejb.call.serialize.verbose");
    private static final long TIMEOUT = 20000L;

    /**
     * The interceptor cannot be built without a transaction manager: a failed lookup becomes an
     * IllegalStateException carrying the cause.
     */
    public SerializeCallInterceptor() {
        try {
            txManager = (TransactionManager) new InitialContext().lookup("java:/TransactionManager");
        } catch (Exception e) {
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Acts only when the current thread has an active transaction; the key is stored as given, and
     * stays held for every thread until the listener removes it after the transaction completes.
     */
    public void enlistTx(String txID) throws Exception {
        Transaction tx = txManager.getTransaction();
        if ((tx != null) && (tx.getStatus() == Status.STATUS_ACTIVE)) {
            tx.registerSynchronization(new TXListener(txID));
            synchronized (locksById) {
                locksById.put(txID, null);
            }
        }
    }

    public Object invoke(Invocation im) throws Exception {
        Object result = null;
        // The thread's hash code is the only thing compared to detect re-entry by the owning
        // thread.
        int threadID = Thread.currentThread().hashCode();
        String resourceId = "ejb_" + im.getId();
        // when true, the lock is released by the transaction's completion callback
        boolean txWillRemoveLock = false;
        boolean registryLock = true;
        synchronized (locksById) {
            if (locksById.containsKey(resourceId)) {
                // Re-entry by the owning thread skips waiting and registering, so the outer call
                // keeps ownership. An id held with no owner (enlistTx) is held for every thread.
                if (locksById.get(resourceId) == null || ((LockOwner) locksById.get(resourceId)).id != threadID) {
                    long startTrying = System.currentTimeMillis();
                    do {
                        if (locksById.containsKey(resourceId)) {
                            // Fails with both methods named (or the transaction holding the id) once
                            // more than TIMEOUT ms have passed since waiting began.
                            if (System.currentTimeMillis() - startTrying > TIMEOUT) {
                                StringBuffer buf = new StringBuffer();
                                LockOwner lo = (LockOwner) locksById.get(resourceId);

                                buf.append("SerializeCallInterceptor timeout '").append(im.getId()).append(
                                        "': ").append(im.method.getDeclaringClass().getName()).append(".").append(
                                        im.method.getName()).append(" -> ").append(lo == null ? "transaction" : lo.im.getMethod());

                                throw (new IllegalStateException(buf.toString()));
                            } else {
                                if (verbose) {
                                    StringBuffer buf = new StringBuffer();
                                    LockOwner lo = (LockOwner) locksById.get(resourceId);
                                    buf.append("SerializeCallInterceptor para '").append(im.getId()).append(
                                            "': ").append(im.method).append(" -> ").append(lo == null ? "transaction" : lo.im.getMethod());
                                    System.out.println(buf.toString());
                                }
                                // Waiting releases the monitor so the owner can remove the key;
                                // the one-second limit makes the timeout check run even without a
                                // notify.
                                locksById.wait(1000L);
                                continue;
                            }
                        }

                        // Reached only once the key is free. If the caller has an active
                        // transaction, release is deferred to its completion. For example, B waits
                        // on A, A finishes and removes the key, and B then holds it until B's
                        // transaction commits or rolls back.
                        Transaction tx = txManager.getTransaction();
                        if ((tx != null) && (tx.getStatus() == Status.STATUS_ACTIVE)) {
                            tx.registerSynchronization(new TXListener(resourceId));
                            txWillRemoveLock = true;
                        }
                        break;
                    } while (true);
                } else {
                    // Same thread already owns the key, so this nested call neither registers nor
                    // removes it.
                    registryLock = false;
                }
            }

            // Covers both a key that was never held and one freed while waiting; the new owner
            // replaces any previous value.
            if (registryLock) {
                LockOwner lo = new LockOwner();
                lo.id = threadID;
                lo.im = im;
                locksById.put(resourceId, lo);
            }
        }

        try {
            // Runs outside the monitor so that other threads can check the map and wait meanwhile.
            result = getNext().invoke(im);
        } finally {
            // A re-entering call leaves the entry to the outer call; with deferred release, the
            // entry outlives this call.
            if (registryLock && !txWillRemoveLock) {
                synchronized (locksById) {
                    locksById.remove(resourceId);
                    locksById.notifyAll();
                }
            }
        }

        return result;
    }

    private class TXListener implements Synchronization {
        String txID;

        public TXListener(String txID) {
            this.txID = txID;
        }

        /**
         * Called for any outcome status; it removes the key and wakes every waiter.
         */
        public void afterCompletion(int status) {
            synchronized (locksById) {
                locksById.remove(txID);
                locksById.notifyAll();
            }
        }

        public void beforeCompletion() {
        }
    }

    private static class LockOwner {
        int id;
        Invocation im;
    }
}
