/*
 * Sets up, inside one JVM, the server pieces the two add-ons rely on, and demonstrates both of
 * them. startServer binds a JTA transaction manager under java:/TransactionManager and registers
 * an MBean that hands out a ManagedConnectionFactory under the ExampleDS connection manager's
 * name. It also points JAAS at the login.conf resource. main logs in under POLICY and prints the
 * datasource credentials it gets. It then runs one interceptor call per argument, each on its own
 * thread and in its own transaction.
 */
package br.com.meldaria.jbossaddons;

import java.lang.reflect.Proxy;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.InitialContext;
import javax.resource.NotSupportedException;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.transaction.TransactionManager;

import org.jboss.ejb.plugins.AbstractInterceptor;
import org.jboss.invocation.Invocation;
import org.jboss.naming.NonSerializableFactory;
import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

/** Does the JBoss 4 server's part for both add-ons. */
public class Example {
    /**
     * Name of the login.conf entry that LoginContext is built with, here and in the tests.
     */
    public static final String POLICY = "ExampleDSRealm";
    /**
     * Stays null until the first startServer call and then serves as the "already started" mark.
     */
    private static TransactionManager txManager;

    public interface ConnectionManagerMBean {
        ManagedConnectionFactory getManagedConnectionFactory();
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls from several test setUp
     * methods return the same manager without repeating the setup.
     */
    public static synchronized TransactionManager startServer() throws Exception {
        if (txManager == null) {
            NamingContext.setLocal(new NamingServer());
            txManager = com.arjuna.ats.jta.TransactionManager.transactionManager();
            // NonSerializableFactory binds the manager by reference, since it cannot be serialized
            // into the naming server.
            NonSerializableFactory.rebind(new InitialContext(), "java:/TransactionManager", txManager);

            // The datasource's factory: nothing here connects to a database.
            final ManagedConnectionFactory mcf = (ManagedConnectionFactory) Proxy.newProxyInstance(
                    Example.class.getClassLoader(), new Class<?>[] {ManagedConnectionFactory.class}, (p, m, a) -> {
                        // Every method called on the proxy fails, naming the method.
                        throw new NotSupportedException(m.getName());
                    });
            // The lambda implements ConnectionManagerMBean, so reading the
            // ManagedConnectionFactory attribute returns the proxy above.
            MBeanServerFactory.createMBeanServer("jboss").registerMBean(new StandardMBean(() -> mcf,
                    ConnectionManagerMBean.class), new ObjectName("jboss.jca:service=LocalTxCM,name=ExampleDS"));
            // This must be set before any LoginContext is created, and the resource URL is passed
            // as a string.
            System.setProperty("java.security.auth.login.config", Example.class.getResource("/login.conf").toString());
        }
        return txManager;
    }

    /** Arguments: invocation ids. */
    public static void main(String[] args) throws Exception {
        final TransactionManager tm = startServer();
        Subject subject = new Subject();
        try {
            new LoginContext(POLICY, subject).login();
            for (PasswordCredential pc : subject.getPrivateCredentials(PasswordCredential.class)) {
                System.out.println("datasource user " + pc.getUserName() + ", password " + new String(pc.getPassword()));
            }
        } catch (Exception e) {
            // A failed login is printed rather than thrown, so the interceptor demonstration below
            // still runs.
            System.out.println("datasource login failed: " + e);
        }

        final SerializeCallInterceptor interceptor = new SerializeCallInterceptor();
        // Stands in for the bean: each call prints its id and thread, holds for a second so that
        // overlaps show, and returns its label.
        interceptor.setNext(new AbstractInterceptor() {
            public Object invoke(Invocation im) throws Exception {
                String call = "call " + im.getId() + " on " + Thread.currentThread().getName();
                System.out.println(call + " starts");
                Thread.sleep(1000);
                System.out.println(call + " ends");
                return call;
            }
        });
        for (final String id : args) {
            // What JBoss's transaction interceptor does for a Required method.
            new Thread(() -> {
                try {
                    tm.begin();
                    Object result = interceptor.invoke(new Invocation(id, Runnable.class.getMethod("run"),
                            new Object[0], null, null, null));
                    tm.commit();
                    System.out.println("committed: " + result);
                } catch (Exception e) {
                    System.out.println("call " + id + " failed: " + e);
                }
            }).start();
            // The 300 ms gap makes the threads start in argument order while earlier calls are
            // still running. With arguments 1 1 2, the second 1 arrives at 300 ms and waits until
            // the first ends near 1000 ms, while 2 arrives at 600 ms and starts at once.
            Thread.sleep(300);
        }
    }
}
