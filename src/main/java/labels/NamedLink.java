/*
 * Immutable named link from a source string to a target string; the constructor stores all three
 * values without null checks.
 */
package labels;

public class NamedLink extends NamedBase {

    private final String source;
    private final String target;

    public NamedLink(final String name, final String source, final String target) {
        super(name);
        this.source = source;
        this.target = target;
    }


    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }


}
