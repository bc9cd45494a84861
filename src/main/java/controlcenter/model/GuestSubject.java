package controlcenter.model;

/**
 * Stateless subject event; getInstance always returns its single instance.
 */
public class GuestSubject implements ControlCenterSubject {
    private GuestSubject() {
    }

    private static final GuestSubject INSTANCE = new GuestSubject();

    public static GuestSubject getInstance() {
        return INSTANCE;
    }
}
