/*
 * Robolectric tests for WordBreakTextView's wrapping and cut-off, DatePickerUtil's resizing and
 * skinning, and DrawableUtil's text and button styles. setUp builds a live MainActivityProxy
 * hosting a page, which supplies the Context and PluginPage the helpers need. Drawing is captured
 * with a recording Canvas, and colours are read from the top-left pixel of bitmap drawables.
 */
package com.priravan.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.priravan.TestSupport;
import com.priravan.plugin.framework.PluginPage;
import com.priravan.usercenter.single.sdk.activity.GiftDetailPage;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;
import com.priravan.usercenter.single.sdk.util.DatePickerUtil;
import com.priravan.usercenter.single.sdk.util.DrawableUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode makes text measurement and bitmap pixels come from real rendering, which
 * the width and colour checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private MainActivityProxy proxy;
    private PluginPage page;

    @Before
    public void setUp() throws Exception {
        // Clears state left over from an earlier test's application before a new activity is
        // built.
        TestSupport.resetSingletons();
        // The extra names the page class the proxy opens, and setup() drives the activity through
        // creation up to resume so that a top page exists.
        proxy = Robolectric.buildActivity(MainActivityProxy.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivityProxy.class).putExtra(MainActivityProxy.EXTRA_PAGE, GiftDetailPage.class.getName()))
                .setup().get();
        page = proxy.getTopPage();
    }

    /**
     * The lines that onDraw draws, with their baselines.
     */
    private static class Lines extends Canvas {
        /**
         * Records each text and its baseline in draw order; every other Canvas call keeps its
         * normal behaviour.
         */
        final List<String> texts = new ArrayList<String>();
        final List<Float> baselines = new ArrayList<Float>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            baselines.add(y);
        }
    }

    /**
     * Lays the view out 200 pixels wide and 600 high, then calls onDraw directly, so no real
     * drawing surface is needed.
     */
    private Lines draw(WordBreakTextView view, String text) {
        view.setText(text);
        view.layout(0, 0, 200, 600);
        Lines lines = new Lines();
        view.onDraw(lines);
        return lines;
    }

    private static String repeat(String word, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(word);
        }
        return sb.toString();
    }

    @Test
    public void wordBreakTextViewWrapsEachParagraphToItsWidthWithTheGivenLineSpace() {
        // The second argument is the extra space between lines, checked below as 7 pixels.
        WordBreakTextView view = new WordBreakTextView(proxy, 7f);
        // 300 characters with no spaces, so every break must fall inside the word.
        String longParagraph = repeat("abcdefghij", 30);
        Lines lines = draw(view, "short\n" + longParagraph);

        assertEquals("short", lines.texts.get(0));
        // Only three lines are drawn, so the long paragraph is cut off, and its last line ends in
        // "...".
        assertEquals(3, lines.texts.size());
        assertTrue(view.getPaint().measureText(lines.texts.get(1)) <= 200);
        assertTrue(longParagraph.startsWith(lines.texts.get(1)));
        assertTrue(lines.texts.get(2).endsWith("..."));
        // The first baseline sits one line height (descent minus ascent) below the top, and each
        // later baseline adds that height plus the 7-pixel space.
        Paint.FontMetrics fm = view.getPaint().getFontMetrics();
        assertEquals(fm.descent - fm.ascent, lines.baselines.get(0), 0.01);
        assertEquals(fm.descent - fm.ascent + 7f, lines.baselines.get(1) - lines.baselines.get(0), 0.01);
    }

    @Test
    public void wordBreakCutOffKeepsCalLinePlusOneLinesAndMarksOnlyRemainingText() {
        WordBreakTextView view = new WordBreakTextView(proxy);
        // setCalLine(2) still yields three lines: two full lines plus a last one that may end in
        // "...".
        view.setCalLine(2);
        String paragraph = repeat("abcdefghij", 30);
        Lines cut = draw(view, paragraph);
        assertEquals(3, cut.texts.size());
        String first = cut.texts.get(0) + cut.texts.get(1);
        String last = cut.texts.get(2);
        // one fitting character gives way to "..."
        assertEquals(paragraph.substring(0, first.length() + last.length() - 3), first + last.substring(0,
                last.length() - 3));
        assertTrue(view.getPaint().measureText(last.substring(0, last.length() - 3)) <= 200);

        // Text only three characters longer than the two full lines fits on the third line, so it
        // is drawn whole with no "..." added.
        String fits = paragraph.substring(0, first.length() + 3);
        Lines whole = draw(view, fits);
        assertEquals(3, whole.texts.size());
        assertEquals(fits, whole.texts.get(0) + whole.texts.get(1) + whole.texts.get(2));
    }

    private static int colorOf(Drawable drawable) {
        // getCurrent picks the drawable for the present state, for example from a state list. A
        // drawable that is not a BitmapDrawable fails the cast.
        Drawable current = drawable.getCurrent();
        return ((BitmapDrawable) current).getBitmap().getPixel(0, 0);
    }

    @Test
    public void datePickerIsStretchedSpacedAndSkinned() {
        // The theme wrapper gives the picker the classic framework theme, and the child indexes
        // below depend on that theme's layout.
        DatePicker picker = new DatePicker(new ContextThemeWrapper(proxy, android.R.style.Theme), null);
        picker.updateDate(2024, 0, 5);
        // The picker's first child holds a row of three NumberPickers, and the first of them is
        // used as the month.
        ViewGroup row = (ViewGroup) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
        // a month text with 月, past NumberPicker's own input filter
        EditText month = (EditText) ((NumberPicker) row.getChildAt(0)).getChildAt(1);
        // With no filters left, setText keeps "1月" exactly, giving resizePikcer a suffix to deal
        // with.
        month.setFilters(new InputFilter[0]);
        month.setText("1月");

        DatePickerUtil.resizePikcer(picker, page);

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, picker.getChildAt(0).getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, row.getLayoutParams().height);
        // Neighbouring spinners end up 18 pixels apart (12 + 6 on each gap), while the outer edges
        // stay flush.
        int[][] margins = { { 0, 12 }, { 6, 6 }, { 12, 0 } };
        for (int i = 0; i < 3; i++) {
            NumberPicker np = (NumberPicker) row.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) np.getLayoutParams();
            assertEquals(margins[i][0], params.leftMargin);
            assertEquals(margins[i][1], params.rightMargin);
            // In each NumberPicker, child 0 is the upper button, child 1 the text field and child
            // 2 the lower button; the button images and backgrounds are checked by colour.
            assertEquals(Color.rgb(46, 125, 50), colorOf(((ImageButton) np.getChildAt(0)).getDrawable()));
            assertEquals(Color.rgb(224, 224, 224), colorOf(np.getChildAt(0).getBackground()));
            assertEquals(Color.rgb(250, 250, 250), colorOf(np.getChildAt(1).getBackground()));
            assertEquals(Color.BLACK, ((EditText) np.getChildAt(1)).getCurrentTextColor());
            assertEquals(Color.rgb(198, 40, 40), colorOf(((ImageButton) np.getChildAt(2)).getDrawable()));
        }
        // After resizing, the month reads just "1", so the 月 suffix has been stripped.
        assertEquals("1", month.getText().toString());
    }

    @Test
    public void drawableUtilTextStylesAndButtons() throws Exception {
        // style number -> size in dip, colour
        int[][] styles = { { 1, 13, 0xFF494949 }, { 2, 13, 0xFFA6A6A6 }, { 3, 15, Color.WHITE }, { 4, 17, 0xFF474747 },
                { 5, 17, Color.WHITE }, { 6, 13, 0xFF8A8A8A }, { 7, 15, Color.WHITE }, { 8, 12, 0xFFFF743E },
                { 9, 15, 0xFF494949 }, { 10, 12, 0xFFA6A6A6 }, { 11, 16, 0xFF494949 }, { 12, 16, 0xFF1EBAFF },
                { 13, 13, 0xFF8A8A8A }, { 14, 13, Color.WHITE }, { 15, 16, 0xFF494949 }, { 16, 15, 0xFF666666 },
                { 17, 18, Color.WHITE } };
        // Sizes are compared in pixels because getTextSize reports pixels; for example, a 13-dip
        // style expects 26 at density 2.
        float density = proxy.getResources().getDisplayMetrics().density;
        for (int[] style : styles) {
            TextView text = new TextView(proxy);
            // Methods are looked up by name, so each style number in the table needs a matching
            // setTextStyle_N that takes a TextView.
            DrawableUtil.class.getMethod("setTextStyle_" + style[0], TextView.class).invoke(null, text);
            assertEquals("style " + style[0], style[1] * density, text.getTextSize(), 0.01);
            assertEquals("style " + style[0], style[2], text.getCurrentTextColor());
        }
        Button styled = new Button(proxy);
        DrawableUtil.setButtonStyle_3(styled);
        assertEquals(15 * density, styled.getTextSize(), 0.01);

        // Each row holds the method name, the expected background colour and the text size in dip.
        Object[][] buttons = { { "setBtn_Red", Color.rgb(211, 47, 47), 15 }, { "setBtn_Blue", Color.rgb(25, 118, 210), 15 },
                { "setBtn_Grey", Color.rgb(117, 117, 117), 15 }, { "setBtn_Green", Color.rgb(56, 142, 60), 15 },
                { "setBtn_Blue_mini", Color.rgb(25, 118, 210), 12 } };
        for (Object[] b : buttons) {
            Button button = new Button(proxy);
            // The parameter types given to getMethod select the PluginPage overload.
            DrawableUtil.class.getMethod((String) b[0], Button.class, PluginPage.class).invoke(null, button, page);
            assertEquals(b[0].toString(), b[1], colorOf(button.getBackground()));
            assertEquals(Color.WHITE, button.getCurrentTextColor());
            assertEquals((Integer) b[2] * density, button.getTextSize(), 0.01);
        }
        Button withProxy = new Button(proxy);
        // The overload that takes the proxy must give the same blue as the page variant.
        DrawableUtil.setBtn_Blue(withProxy, proxy);
        assertEquals(Color.rgb(25, 118, 210), colorOf(withProxy.getBackground()));

        Button untouched = new Button(proxy);
        Drawable before = untouched.getBackground();
        // Casting null picks the PluginPage overload. Like the null-button and null-TextView calls
        // below, it must return without throwing.
        DrawableUtil.setBtn_Red(untouched, (PluginPage) null);
        DrawableUtil.setBtn_Red(null, page);
        DrawableUtil.setTextStyle_1(null);
        // None of the null calls may change the button's background.
        assertEquals(before, untouched.getBackground());
    }
}
