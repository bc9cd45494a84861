/*
 * Stand-in for the vaadin-chartjs add-on type AbstractOptions (not served), written from its callers in this
 * program: a plain builder that keeps the values it is given, with only the members they call.
 * No client-side widget and no chart.js script: nothing is drawn in the browser.
 */
package com.byteowls.vaadin.chartjs.options;

import java.io.Serializable;

/**
 * Options that all chart types share.
 *
 * @param <T> the options type itself
 */
public abstract class AbstractOptions<T extends AbstractOptions<T>> implements Serializable {

    private Boolean responsive;
    private Boolean maintainAspectRatio;
    private Boolean numberFormatEnabled;
    private Animation<T> animation;
    private Legend<T> legend;
    private Hover<T> hover;
    private Tooltips<T> tooltips;
    private Title<T> title;

    protected abstract T getThis();

    public T responsive(final boolean responsive) {
        this.responsive = responsive;
        return getThis();
    }

    public T maintainAspectRatio(final boolean maintainAspectRatio) {
        this.maintainAspectRatio = maintainAspectRatio;
        return getThis();
    }

    /** Whether numbers are shown formatted for the user's locale. */
    public T numberFormatEnabled(final boolean numberFormatEnabled) {
        this.numberFormatEnabled = numberFormatEnabled;
        return getThis();
    }

    public Animation<T> animation() {
        if (animation == null) {
            animation = new Animation<>(getThis());
        }
        return animation;
    }

    public Legend<T> legend() {
        if (legend == null) {
            legend = new Legend<>(getThis());
        }
        return legend;
    }

    public Hover<T> hover() {
        if (hover == null) {
            hover = new Hover<>(getThis());
        }
        return hover;
    }

    public Tooltips<T> tooltips() {
        if (tooltips == null) {
            tooltips = new Tooltips<>(getThis());
        }
        return tooltips;
    }

    public Title<T> title() {
        if (title == null) {
            title = new Title<>(getThis());
        }
        return title;
    }
}
