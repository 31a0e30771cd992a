/*
 * Builds link text by appending string resources, line breaks and anchors to one HTML string, then
 * parses it into a SpannableStringBuilder whose only spans are clickable LinkSpans over each
 * anchor's range. Clicks go to the listener held by the builder, which is read at click time, so
 * it can be set before or after build.
 */
package com.huawei.cv80.printer_huawei.abroad.util;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class HtmlTextBuilder {

    private Context context;
    private String html = "";

    public HtmlTextBuilder(Context context) {
        this.context = context;
    }

    public static HtmlTextBuilder of(Context context) {
        return new HtmlTextBuilder(context);
    }

    public HtmlTextBuilder appendText(int strId) {
        html += context.getString(strId);
        return this;
    }

    public HtmlTextBuilder appendLineBreaks(int number) {
        // Zero is treated as one break; a negative count adds none.
        if (number == 0) {
            number = 1;
        }
        for (int i = 0; i < number; i++) {
            html += "<br/>";
        }

        return this;
    }

    public HtmlTextBuilder appendLink(int resId, String link) {
        String textTag = "<a href=\"" + link + "\">" +
                context.getString(resId) + "</a>";
        html += textTag;
        return this;
    }

    public SpannableStringBuilder build() {
        return buildSpannable(false);
    }

    public SpannableStringBuilder buildSpannable(boolean underline) {
        Spanned spanned = Html.fromHtml(html);
        URLSpan[] urlSpans = spanned.getSpans(0, spanned.length(),
                URLSpan.class);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(spanned);
        // clearSpans drops every span the HTML produced, including styling and the URLSpans, so
        // only the LinkSpans added below remain; their ranges are read from the original spanned.
        ssBuilder.clearSpans();
        for (URLSpan urlSpan : urlSpans) {
            ssBuilder.setSpan(new LinkSpan(urlSpan.getURL(), underline),
                    spanned.getSpanStart(urlSpan),
                    spanned.getSpanEnd(urlSpan),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return ssBuilder;
    }

    /**
     * Inner, non-static class so onClick can reach the outer builder's listener; the underline
     * flag replaces the default link underline.
     */
    private class LinkSpan extends ClickableSpan {
        private String url;
        private boolean underline;
        public LinkSpan(String url, boolean underline) {
            super();
            this.url = url;
            this.underline = underline;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(underline);
        }

        @Override
        public void onClick(View widget) {
            // With no listener set a click does nothing, since this span never opens the URL
            // itself.
            if (listener != null) {
                listener.onLinkClick(url);
            }
        }
    }

    private OnLinkClickListener listener;

    public HtmlTextBuilder setOnLinkClickListener(OnLinkClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }
}
