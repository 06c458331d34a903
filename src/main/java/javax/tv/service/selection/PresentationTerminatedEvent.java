package javax.tv.service.selection;

/**
 * The service context stopped presenting, for the reason given (5 when it was asked to stop).
 */
public class PresentationTerminatedEvent extends ServiceContextEvent {
    private int reason;

    public PresentationTerminatedEvent(ServiceContext source, int reason) {
        super(source);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
