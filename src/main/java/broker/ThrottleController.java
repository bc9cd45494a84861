package broker;

/**
 * Controls throttling from the settings; bound to config2.ConfigReader, which implements it. It has no members, as no caller uses any.
 */
public interface ThrottleController {
}
