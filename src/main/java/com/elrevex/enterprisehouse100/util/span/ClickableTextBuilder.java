/*
 * Builds styled text for a TextView. SpanBuilder gathers text and spans in one
 * SpannableStringBuilder, attaching colors, sizes and ClickSpans either by range or at the first
 * match of a substring, and build wraps the result in a ClickableTextBuilder. Every span passes
 * through one private helper that skips empty ranges and uses exclusive flags, so text later
 * inserted at a span's edge stays unstyled. Each builder method returns this for chaining.
 */
package com.elrevex.enterprisehouse100.util.span;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

/**
 * 带颜色、字号、点击等样式的文字，由 SpanBuilder 生成，可直接 setText
 */
public class ClickableTextBuilder extends SpannableStringBuilder {

    /**
     * Private, so instances come only from SpanBuilder.build.
     */
    private ClickableTextBuilder(CharSequence text) {
        super(text);
    }

    /**
     * 从一段文字开始（或从空开始再 append），给其中的文字加样式，最后 build
     */
    public static class SpanBuilder {

        private final SpannableStringBuilder text;

        public SpanBuilder() {
            this("");
        }

        public SpanBuilder(CharSequence text) {
            // A null start text becomes empty.
            this.text = new SpannableStringBuilder(text == null ? "" : text);
        }

        /**
         * 在末尾追加文字（可带样式）
         */
        public SpanBuilder append(CharSequence part) {
            if (part != null) {
                text.append(part);
            }
            return this;
        }

        /**
         * 在末尾追加一段可点击的文字
         */
        public SpanBuilder append(String part, ClickSpan span) {
            // The start is taken before appending, so the span covers exactly the new part; a null
            // or empty part yields an empty range and no span.
            int start = text.length();
            text.append(part == null ? "" : part);
            setSpan(span, start, text.length());
            return this;
        }

        /**
         * 文字中第一次出现的 target 可点击；找不到时不处理
         */
        public SpanBuilder addSpan(String target, ClickSpan span) {
            // The search covers all text so far, including earlier appended parts, and matches
            // only the first occurrence.
            int start = indexOf(target);
            if (start >= 0) {
                setSpan(span, start, start + target.length());
            }
            return this;
        }

        /**
         * 文字中第一次出现的 target 设为 color 颜色；找不到时不处理
         */
        public SpanBuilder addSpan(String target, int color) {
            int start = indexOf(target);
            if (start >= 0) {
                setColor(start, start + target.length(), color);
            }
            return this;
        }

        /**
         * [start, end) 设为 color 颜色
         */
        public SpanBuilder setColor(int start, int end, int color) {
            setSpan(new ForegroundColorSpan(color), start, end);
            return this;
        }

        /**
         * [start, end) 的字号，单位 px
         */
        public SpanBuilder setSize(int start, int end, int size) {
            setSpan(new AbsoluteSizeSpan(size), start, end);
            return this;
        }

        public ClickableTextBuilder build() {
            return new ClickableTextBuilder(text);
        }

        /**
         * 空的范围不加样式
         */
        private void setSpan(Object span, int start, int end) {
            // SpannableStringBuilder rejects zero-length SPAN_EXCLUSIVE_EXCLUSIVE spans, so empty
            // ranges are skipped.
            if (start < end) {
                text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private int indexOf(String target) {
            if (target == null || target.length() == 0) {
                return -1;
            }
            // Plain, case-sensitive search over the text without its spans.
            return text.toString().indexOf(target);
        }
    }
}
