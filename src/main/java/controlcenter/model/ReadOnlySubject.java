package controlcenter.model;

/**
 * Stateless subject event; only getInstance can supply its one instance.
 */
public class ReadOnlySubject implements ControlCenterSubject {
    private ReadOnlySubject() {
    }

    private static final ReadOnlySubject INSTANCE = new ReadOnlySubject();

    public static ReadOnlySubject getInstance() {
        return INSTANCE;
    }
}
