/*
 * TextView that draws its own text so that every wrapped line except the last is stretched to the
 * view width. onDraw walks the lines of the layout TextView computed and measures each with the
 * current paint. Lines that qualify go to drawJustifiedLine, which paints characters one at a time
 * with equal extra space between them; the others are drawn left-aligned at x = 0. onDraw sets the
 * baselineY and viewWidth fields that drawJustifiedLine reads, so that method only works inside a
 * draw pass. super.onDraw is not called, so only this rendering appears.
 */
package com.smart.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class JustifyTextView extends TextView {

    /**
     * Two-space prefix that drawJustifiedLine draws as one unstretched unit at the start of a
     * line.
     */
    public static final String INDENT = "  ";
    private int  baselineY;
    private int  viewWidth;

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        viewWidth = this.getMeasuredWidth();
        String text = getText().toString();
        baselineY = 0;
        // The first baseline sits one text size below the top.
        baselineY += getTextSize();

        Layout layout = getLayout();
        if (layout != null) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            int textHeight = (int) (Math.ceil(fm.descent - fm.ascent));
            // Line pitch follows the layout's spacing multiplier and extra spacing: a 40px
            // ascent-to-descent with multiplier 1.2 and add 6 gives 54px per line.
            textHeight = (int) (textHeight * layout.getSpacingMultiplier() + layout.getSpacingAdd());
            for (int i = 0; i < layout.getLineCount(); i++) {
                int lineStart = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                float lineWidth = StaticLayout.getDesiredWidth(text, lineStart, lineEnd, getPaint());
                String line = text.substring(lineStart, lineEnd);
                // The last line is never justified.
                if (i < layout.getLineCount() - 1) {
                    if (isJustifiable(line)) {
                        drawJustifiedLine(canvas, lineStart, line, lineWidth);
                    } else {
                        canvas.drawText(line, 0, baselineY, paint);
                    }
                } else {
                    canvas.drawText(line, 0, baselineY, paint);
                }
                baselineY += textHeight;
            }
        }
    }

    private void drawJustifiedLine(Canvas canvas, int lineStart, String line, float lineWidth) {
        float xx = 0;
        if (startsWithIndent(lineStart, line)) {
            canvas.drawText(INDENT, 0, baselineY, getPaint());
            xx += StaticLayout.getDesiredWidth(INDENT , getPaint());
            line = line.substring(INDENT.length());
        }
        // Gaps are one fewer than the characters, minus two more when the line starts with two
        // ideographic spaces.
        int lineLen = line.length() - 1;
        int startIndex = 0;
        // Two leading ideographic spaces (U+3000) are drawn as one block and are not spread out.
        if(line.length() > 2 && line.charAt(0) == '　' && line.charAt(1) == '　'){
            startIndex =2;
            lineLen -= startIndex;
            String firstTwo = line.substring(0, 2);
            float firstWidth = StaticLayout.getDesiredWidth(firstTwo , getPaint());
            canvas.drawText(firstTwo, xx, baselineY, getPaint());
            xx += firstWidth;
        }
        float spacing = (viewWidth - lineWidth) / lineLen;
        for (int i = startIndex; i < line.length(); i++) {
            String c = String.valueOf(line.charAt(i));
            float wid = StaticLayout.getDesiredWidth(c , getPaint());
            canvas.drawText(c, xx, baselineY, getPaint());
            xx += wid + spacing;
        }
    }

    /**
     * True only for lines longer than 3 characters that start with two ASCII spaces.
     */
    private boolean startsWithIndent(int lineStart, String line) {
        if (line.length() > 3 && line.charAt(0) == ' ' && line.charAt(1) == ' ') {
            return true;
        } else {
            return false;
        }
    }

    private boolean isJustifiable(String line) {
        // Empty lines and lines ending in a newline, which are paragraph ends, are drawn
        // left-aligned.
        if (line == null || line.length() == 0 || line.charAt(line.length() - 1) == '\n') {
            return false;
        }
        return true;
    }

}
