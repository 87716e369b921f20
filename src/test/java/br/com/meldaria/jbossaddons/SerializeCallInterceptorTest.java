/*
 * Checks SerializeCallInterceptor's ordering against a fake next interceptor. The fake records
 * "name starts" and "name ends" and takes a second per call. Argument 0 of each invocation is the
 * name, and argument 1 is an optional Callable run inside the call to nest or prolong it. Calls
 * are started on threads 200 ms apart, and the tests compare positions in the shared events list.
 * Transactions come from the real manager that Example.startServer provides.
 */
package br.com.meldaria.jbossaddons;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.TransactionManager;

import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;
import org.junit.Before;
import org.junit.Test;

public class SerializeCallInterceptorTest {
    /**
     * A copy-on-write list, because calls on several threads append to it at the same time.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private TransactionManager tm;
    private SerializeCallInterceptor interceptor;

    @Before
    public void setUp() throws Exception {
        tm = Example.startServer();
        interceptor = new SerializeCallInterceptor();
        // The bean: runs the call's body, if any, and takes a second.
        interceptor.setNext(new AbstractInterceptor() {
            public Object invoke(Invocation im) throws Exception {
                events.add(im.getArguments()[0] + " starts");
                // The body runs before the one-second sleep, so a nested call happens while the
                // outer call is still inside the interceptor.
                if (im.getArguments()[1] != null) {
                    ((Callable<?>) im.getArguments()[1]).call();
                }
                Thread.sleep(1000);
                return events.add(im.getArguments()[0] + " ends");
            }
        });
    }

    /**
     * The id is what the interceptor groups calls by, and the method, hashCode, is the name the
     * timeout message reports for these calls.
     */
    private Object invoke(Object id, String name, Callable<?> body) throws Exception {
        return interceptor.invoke(new Invocation(id, Object.class.getMethod("hashCode"), new Object[] {name, body}, null,
                null, null));
    }

    /** Runs work on a new thread and gives it a moment to start. */
    private Thread inThread(Callable<?> work) throws InterruptedException {
        Thread thread = new Thread(() -> {
            try {
                work.call();
            } catch (Throwable e) {
                // Failures become events, so they appear in the assertion message instead of
                // vanishing with the thread.
                events.add(e.toString());
            }
        });
        thread.start();
        Thread.sleep(200);
        return thread;
    }

    private void assertBefore(String first, String then) {
        // The contains check matters because a missing first would give indexOf -1, which is less
        // than any index and would pass.
        assertTrue(events.toString(), events.contains(first) && events.indexOf(first) < events.indexOf(then));
    }

    @Test
    public void callsWithOneIdRunOneAfterTheOtherWhileOtherIdsDoNotWait() throws Exception {
        inThread(() -> invoke(1, "A", null));
        Thread b = inThread(() -> invoke(1, "B", null));
        // C has a different id and arrives near 400 ms, so it should start while A still runs
        // until about 1000 ms.
        inThread(() -> invoke(2, "C", null));
        b.join();
        assertBefore("A ends", "B starts");
        assertBefore("C starts", "A ends");
    }

    @Test
    public void reentryPassesThroughAndTheOuterCallKeepsTheHold() throws Exception {
        inThread(() -> invoke(1, "outer", () -> invoke(1, "inner", null)));
        // Outer starts near 0, and inner runs inside it until about 1000 ms, after which outer
        // sleeps until about 2000 ms. Other arrives near 1400 ms, after inner has ended, so it
        // proves that inner's end did not release outer's hold.
        Thread.sleep(1000);
        inThread(() -> invoke(1, "other", null)).join();
        assertBefore("outer ends", "other starts");
    }

    @Test
    public void aWaiterThatWinsInATransactionHoldsTheIdUntilItEnds() throws Exception {
        inThread(() -> invoke(1, "A", null));
        tm.begin();
        // The main thread waits for A, which ends near 1000 ms, and then runs B inside its
        // transaction until about 2000 ms.
        invoke(1, "B", null);
        // C arrives after B's call has returned, yet is expected to wait for the rollback, so the
        // hold lasts for the transaction and not just the call.
        Thread c = inThread(() -> invoke(1, "C", null));
        events.add("B rolls back");
        tm.rollback();
        c.join();
        assertBefore("B rolls back", "C starts");
    }

    @Test
    public void enlistTxHoldsTheIdForOtherThreadsUntilTheTransactionEnds() throws Exception {
        tm.begin();
        // The test expects "ejb_9" to hold invocation id 9 for the current transaction.
        interceptor.enlistTx("ejb_9");
        Thread e = inThread(() -> invoke(9, "E", null));
        events.add("D commits");
        tm.commit();
        e.join();
        assertBefore("D commits", "E starts");

        // Without an active transaction nothing is held.
        interceptor.enlistTx("ejb_10");
        invoke(10, "F", null);
    }

    @Test
    public void aCallThatWaitsTooLongFailsNamingBothMethods() throws Exception {
        // The holder keeps id 1 for over 22 seconds, so the toString call is expected to give up
        // sooner with an IllegalStateException.
        inThread(() -> invoke(1, "holder", () -> {
            Thread.sleep(22000);
            return null;
        }));
        try {
            interceptor.invoke(new Invocation(1, Object.class.getMethod("toString"), null, null, null, null));
            // Reached only if the waiting call returned instead of timing out.
            assertTrue("no timeout", false);
        } catch (IllegalStateException expected) {
            // The message should name the waiting method first and the holding method after the
            // arrow.
            assertTrue(expected.getMessage(), expected.getMessage().matches(".*Object.toString -> .*Object.hashCode.*"));
        }
    }
}
