/*
 * Draws its text line by line itself instead of using the TextView layout, so the gap between
 * lines can be set. onDraw splits the text at newlines through autoSplit, and calOneLine cuts each
 * paragraph to the width left inside the padding. Each piece is drawn one line lower than the
 * last. calLine limits how many full lines a paragraph keeps before its next line is cut short
 * with "...".
 */
package com.priravan.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自动折行的TextView，可以控制行间距
 */
public class WordBreakTextView extends TextView {

    /**
     * Number of full lines a long paragraph keeps before one last, possibly truncated line; with
     * the default 1, a paragraph shows at most two lines.
     */
    private int calLine = 1;
    private float space = 0;// 自定义行间距
    /**
     * Set at the start of onDraw before calOneLine reads it, so splitting always uses the current
     * width minus horizontal padding.
     */
    private float textShowWidth;

    public WordBreakTextView(Context context) {
        super(context);
    }

    public WordBreakTextView(Context context, float space) {
        super(context);
        this.space = space;
    }

    public WordBreakTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public WordBreakTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getPaint().setColor(getCurrentTextColor());
        textShowWidth = getWidth() - getPaddingLeft() - getPaddingRight();

        canvas.drawColor(this.getDrawingCacheBackgroundColor());
        Paint.FontMetrics fm = getPaint().getFontMetrics();
        float fmHeight = fm.descent - fm.ascent;
        // A positive space replaces the font's own leading; otherwise the font's leading is the
        // gap between lines.
        if (space > 0) {
            fm.leading = space;
        }

        float x = getPaddingLeft();
        float y;
        // The first baseline sits one full ascent-to-descent height below the top padding.
        y = fmHeight + getPaddingTop();
        String txt = getText().toString();
        // The background is already painted by this point, so empty text leaves only the
        // background.
        if (txt == null || txt.length() == 0) {
            return;
        }

        ArrayList<String> texts = autoSplit(txt);
        for (String text : texts) {
            canvas.drawText(text, x, y, getPaint());
            y += fm.leading + fmHeight;
        }
    }

    /**
     * 自动切分文本
     */
    private ArrayList<String> autoSplit(String content) {
        String[] tempStr = content.split("\n");
        ArrayList<String> lineTexts = new ArrayList<String>();

        for (String tmp : tempStr) {
            lineTexts.addAll(calOneLine(tmp));
        }
        return lineTexts;
    }

    private List<String> calOneLine(String str) {
        final int length = str.length();
        List<String> result;

        float measureText = getPaint().measureText(str);
        if (measureText <= textShowWidth) {
            result = Arrays.asList(str);
        } else {
            int start = 0;
            int end = 0;
            int lineCount = (int) Math.ceil(measureText / textShowWidth);
            result = new ArrayList<String>(lineCount);

            // breakText returns how many chars fit from end, so end moves to the next cut point; a
            // piece that reaches the end of the string finishes the paragraph early.
            for (int i = 0; i != calLine; ++i) {
                end += getPaint().breakText(str, end, length, true,
                        textShowWidth, null);
                if (end >= length) {
                    result.add(str.substring(start, length));
                    return result;
                } else {
                    result.add(str.substring(start, end));
                }

                start = end;
            }
            // One more line follows the kept ones: if the rest fits it is added whole, otherwise
            // its last fitting char is dropped for "...". For example, calLine 1 with 30 chars and
            // 10 fitting per line gives chars 0-9, then chars 10-18 plus "...".
            end += getPaint().breakText(str, end, length, true, textShowWidth,
                    null);
            if (end >= length) {
                result.add(str.substring(start));
            } else {
                result.add(str.substring(start, end - 1) + "...");
            }
        }

        return result;
    }

    /**
     * Takes effect at the next onDraw, as calOneLine reads the field on every draw.
     */
    public void setCalLine(int line) {
        calLine = line;
    }

}
