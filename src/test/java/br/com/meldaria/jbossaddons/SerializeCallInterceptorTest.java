package br.com.meldaria.jbossaddons;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;
import org.junit.Before;
import org.junit.Test;

public class SerializeCallInterceptorTest {
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private SerializeCallInterceptor interceptor;

    @Before
    public void setUp() throws Exception {
        Example.startServer();
        interceptor = new SerializeCallInterceptor();
        // The bean: runs the call's body, if any, and takes a second.
        interceptor.setNext(new AbstractInterceptor() {
            public Object invoke(Invocation im) throws Exception {
                events.add(im.getArguments()[0] + " starts");
                if (im.getArguments()[1] != null) {
                    ((Callable<?>) im.getArguments()[1]).call();
                }
                Thread.sleep(1000);
                return events.add(im.getArguments()[0] + " ends");
            }
        });
    }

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
                events.add(e.toString());
            }
        });
        thread.start();
        Thread.sleep(200);
        return thread;
    }

    private void assertBefore(String first, String then) {
        assertTrue(events.toString(), events.contains(first) && events.indexOf(first) < events.indexOf(then));
    }

    @Test
    public void callsWithOneIdRunOneAfterTheOtherWhileOtherIdsDoNotWait() throws Exception {
        inThread(() -> invoke(1, "A", null));
        Thread b = inThread(() -> invoke(1, "B", null));
        inThread(() -> invoke(2, "C", null));
        b.join();
        assertBefore("A ends", "B starts");
        assertBefore("C starts", "A ends");
    }
}
