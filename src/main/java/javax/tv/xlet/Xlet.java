package javax.tv.xlet;

/**
 * The life cycle an application on the disc implements.
 */
public interface Xlet {
    void initXlet(XletContext ctx) throws XletStateChangeException;

    void startXlet() throws XletStateChangeException;

    void destroyXlet(boolean unconditional) throws XletStateChangeException;
}
