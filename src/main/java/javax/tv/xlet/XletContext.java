package javax.tv.xlet;

/**
 * What an xlet learns of its environment.
 */
public interface XletContext {
    Object getXletProperty(String key);
}
