package javax.tv.service.selection;

/**
 * The service context presents the newly selected content.
 */
public class NormalContentEvent extends ServiceContextEvent {

    public NormalContentEvent(ServiceContext source) {
        super(source);
    }
}
