/*
 * Builds a disc with two jars holding the same classes, signs the first, and runs a signed Looker
 * (app 4001) and an unsigned Binder (app 10) on the player, then checks the printed lines. Binder
 * tries bind, rebind, unbind and a lookup of the signed app's object. Looker waits for Binder's
 * service and calls it across the two class loaders, passing a Serializable value, a callback and
 * a call that throws. Impl's ThreadGroup check shows which app's threads ran each call.
 */
package test.ixc;

import static org.junit.Assert.assertTrue;

import com.draratro.testing.Disc;
import com.draratro.testing.Player;

import java.io.File;
import java.io.Serializable;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;

import javax.tv.xlet.Xlet;
import javax.tv.xlet.XletContext;

import org.dvb.io.ixc.IxcRegistry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IXC between two applications with two class loaders, under the player stand-in: two xlets from
 * two jars (this class and its nested ones are each jar).
 */
public class IxcCallTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public interface Service extends Remote {
        Value echo(Value v) throws RemoteException;

        String call(Callback cb, int n) throws RemoteException;

        void fail() throws RemoteException;
    }

    public interface Callback extends Remote {
        String ping(int n) throws RemoteException;
    }

    public static class Value implements Serializable {
        String text;

        Value(String text) {
            this.text = text;
        }
    }

    /** Its methods tell whether they run in the ThreadGroup of the app that made the object. */
    public static class Impl implements Service, Callback {
        /**
         * Taken when the object is built, so it is the group of the thread that constructed it.
         */
        ThreadGroup home = Thread.currentThread().getThreadGroup();

        String where() {
            // ThreadGroup.parentOf is also true for the group itself, so a call on the home group
            // or any group under it reads as at home.
            return home.parentOf(Thread.currentThread().getThreadGroup()) ? "at home" : "away";
        }

        public Value echo(Value v) {
            return new Value(v.text + " " + where());
        }

        public String call(Callback cb, int n) throws RemoteException {
            // Calls back into the caller's object with n + 1, so calls, which passes 1, gets ping
            // 2.
            return cb.ping(n + 1);
        }

        public String ping(int n) {
            return "ping " + n + " " + where();
        }

        public void fail() {
            // The test expects the caller to see this as a RemoteException, which calls records in
            // failed.
            throw new IllegalStateException();
        }
    }

    /** Looks up the service and calls it; the answer tells what crossed and where it ran. */
    static String calls(XletContext xc, String path) throws Exception {
        Service s = (Service)IxcRegistry.lookup(xc, path);
        Value v = s.echo(new Value("echo"));
        String failed = "no failure";
        try {
            s.fail();
        } catch (RemoteException e) {
            failed = "RemoteException";
        }
        // The callback Impl is built on the caller's thread, so its ping reading at home shows the
        // callback ran in the caller's group.
        return v.text + ", " + s.call(new Impl(), 1) + ", " + failed;
    }

    /**
     * Signed (app id 4001), launched first: binds "secret", looks up the binder's service once it
     * is bound and calls it; when destroyed, after the binder, lists what is left.
     */
    public static class Looker implements Xlet {
        XletContext xc;

        public void initXlet(XletContext xc) {
            this.xc = xc;
        }

        public void startXlet() {
            try {
                // Bound before the lookups start, so Binder's later lookup of it finds it bound
                // but hidden.
                IxcRegistry.bind(xc, "secret", new Impl());
            } catch (AlreadyBoundException e) {
                System.out.println("SECRET " + e);
            }
            new Thread() {
                public void run() {
                    // Up to 200 tries 50 ms apart, about ten seconds, while NotBoundException says
                    // svc is not bound yet; any other failure ends the loop.
                    for (int i = 0; i < 200; i++) {
                        try {
                            // The second time the proxy classes are found again.
                            String first = calls(xc, "/1/10/svc");
                            System.out.println("CALLS " + first + "; " + calls(xc, "/1/10/svc"));
                            return;
                        } catch (NotBoundException e) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ie) {
                                return;
                            }
                        } catch (Exception e) {
                            System.out.println("CALLS FAILED " + e);
                            return;
                        }
                    }
                }
            }.start();
        }

        public void destroyXlet(boolean unconditional) {
            // The test expects only /1/4001/secret here, with Binder's names gone.
            System.out.println("LEFT " + Arrays.asList(IxcRegistry.list(xc)));
        }
    }

    /** Unsigned (app id 10), launched second: binds "svc" and tries the registry's rules. */
    public static class Binder implements Xlet {
        XletContext xc;

        public void initXlet(XletContext xc) {
            this.xc = xc;
        }

        public void startXlet() {
            try {
                IxcRegistry.bind(xc, "svc", new Impl());
                System.out.println("LIST " + Arrays.asList(IxcRegistry.list(xc)));
                try {
                    IxcRegistry.bind(xc, "svc", new Impl());
                } catch (AlreadyBoundException e) {
                    System.out.println("ALREADY BOUND");
                }
                Remote other = new Impl();
                IxcRegistry.bind(xc, "tmp", new Impl());
                IxcRegistry.rebind(xc, "tmp", other);
                // The test expects the lookup within the same app to return the rebound object
                // itself, compared with ==.
                System.out.println("REBOUND " + (IxcRegistry.lookup(xc, "/1/10/tmp") == other));
                IxcRegistry.unbind(xc, "tmp");
                try {
                    // A second unbind of the same name must throw NotBoundException.
                    IxcRegistry.unbind(xc, "tmp");
                } catch (NotBoundException e) {
                    System.out.println("UNBOUND");
                }
                try {
                    // The unsigned app must not see the signed app's object, so the lookup fails
                    // as if nothing were bound.
                    IxcRegistry.lookup(xc, "/1/4001/secret");
                } catch (NotBoundException e) {
                    System.out.println("SECRET HIDDEN");
                }
            } catch (Exception e) {
                System.out.println("BINDER FAILED " + e);
            }
        }

        public void destroyXlet(boolean unconditional) {
        }
    }

    @Test
    public void xletsOfTwoJarsBindLookUpAndCall() throws Exception {
        Disc disc = new Disc(tmp.newFolder());
        File signed = disc.jar("00001", null, IxcCallTest.class);
        // Only the first jar is signed, which makes the Looker signed and the Binder unsigned.
        Disc.sign(signed, disc.signingKeys(tmp.newFolder(), "1"), "app");
        disc.jar("00002", null, IxcCallTest.class);
        Player p = Player.run(disc.root, Collections.<String>emptyList(), "--wait", "2000",
                              "--xlet", "00001:" + Looker.class.getName() + ":1:4001",
                              "--xlet", "00002:" + Binder.class.getName() + ":1:10");
        // The looker's calls run while the binder starts, so each line is looked for alone.
        String call = "echo at home, ping 2 at home, RemoteException";
        String[] lines = {"LIST [/1/10/svc]", "ALREADY BOUND", "REBOUND true", "UNBOUND", "SECRET HIDDEN",
                          "CALLS " + call + "; " + call,
                          "LEFT [/1/4001/secret]\nDESTROYED " + Looker.class.getName()};
        for (int i = 0; i < lines.length; i++) {
            // The trailing newline makes each expected text end where a printed line ends.
            assertTrue(p.toString(), p.out.contains(lines[i] + "\n"));
        }
    }
}
