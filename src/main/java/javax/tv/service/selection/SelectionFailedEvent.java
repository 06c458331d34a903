package javax.tv.service.selection;

/**
 * A selection could not be presented, for the reason given (6 when the content is not available,
 * 3 for another failure of the player).
 */
public class SelectionFailedEvent extends ServiceContextEvent {
    private int reason;

    public SelectionFailedEvent(ServiceContext source, int reason) {
        super(source);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
