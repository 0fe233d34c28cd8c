/*
 * Stand-in for com.text.html.builder.HtmlBuilder, a small HTML-building library that no registry
 * serves. Written from the app's callers; only the members they call.
 */
package com.text.html.builder;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Builds a short HTML string for Html.fromHtml: coloured font runs, raw text and line breaks, in
 * call order.
 */
public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    /**
     * Starts a font run; it is written into this builder when the run's close() is called.
     */
    public Font font() {
        return new Font(this);
    }

    /**
     * Appends the text as it is, so it may hold markup.
     */
    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    /**
     * Appends a line break.
     */
    public HtmlBuilder br() {
        html.append("<br>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    /**
     * A font run: an optional colour and its text, written as
     * {@code <font color="#RRGGBB">text</font>} with the text HTML-escaped.
     */
    public static class Font {

        private final HtmlBuilder builder;
        private final StringBuilder text = new StringBuilder();
        private String color;

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        /**
         * Sets the run's colour; the alpha byte is dropped.
         */
        public Font color(int color) {
            this.color = String.format(Locale.US, "#%06X", 0xFFFFFF & color);
            return this;
        }

        /**
         * Adds text to the run.
         */
        public Font text(String text) {
            this.text.append(TextUtils.htmlEncode(text));
            return this;
        }

        /**
         * Writes the run into its builder and returns the builder.
         */
        public HtmlBuilder close() {
            builder.html.append("<font");
            if (color != null) {
                builder.html.append(" color=\"").append(color).append('"');
            }
            builder.html.append('>').append(text).append("</font>");
            return builder;
        }
    }
}
