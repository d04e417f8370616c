/*
 * Shows a custom page inside MainActivityProxy and saves a picture of it to target/widgets.png.
 * The page's content is a vertical layout holding a WordBreakTextView with two paragraphs of text,
 * a DatePicker reshaped by DatePickerUtil, and a row of four buttons, each styled by a different
 * DrawableUtil method. The test passes the page's class name in the intent extra, builds and shows
 * the activity, draws the decor view into an ARGB_8888 bitmap and writes it as a PNG.
 */
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.priravan.common.widget.WordBreakTextView;
import com.priravan.usercenter.single.sdk.activity.ActionBarPage;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;
import com.priravan.usercenter.single.sdk.util.DatePickerUtil;
import com.priravan.usercenter.single.sdk.util.DrawableUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The widgets in a page: WordBreakTextView, a DatePicker restyled by DatePickerUtil and buttons
 * styled by DrawableUtil, drawn into target/widgets.png.
 * mvn -q test -Dtest=WidgetsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsExample {

    /**
     * A public static nested class with the implicit no-argument constructor. Its binary name,
     * WidgetsExample$WidgetsPage, is what getName() puts into the intent.
     */
    public static class WidgetsPage extends ActionBarPage {
        @Override
        public String getTitle() {
            return "控件";
        }

        @Override
        public View getContentView() {
            // All views use the page's activity as their context.
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            WordBreakTextView text = new WordBreakTextView(getActivity(), 6);
            text.setText("自动折行的文字，每段最多两行，超出的部分以省略号结尾。自动折行的文字，每段最多两行，超出的部分以省略号结尾。\n第二段");
            DrawableUtil.setTextStyle_1(text);
            // The text view gets the full width and a fixed height of 120 pixels.
            layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
            // The picker's context is wrapped in android.R.style.Theme, so the picker takes its
            // styles from that theme rather than from the activity's.
            DatePicker picker = new DatePicker(new ContextThemeWrapper(getActivity(), android.R.style.Theme), null);
            // The page is passed along with the picker to DatePickerUtil.resizePikcer before the
            // picker is added to the layout.
            DatePickerUtil.resizePikcer(picker, this);
            layout.addView(picker);
            LinearLayout buttons = new LinearLayout(getActivity());
            String[] names = { "红色", "蓝色", "灰色", "绿色" };
            // The index picks the style: 0 red, 1 blue, 2 grey, and any other index green, so the
            // order of names must match these branches.
            for (int i = 0; i < names.length; i++) {
                Button button = new Button(getActivity());
                button.setText(names[i]);
                if (i == 0) {
                    DrawableUtil.setBtn_Red(button, this);
                } else if (i == 1) {
                    DrawableUtil.setBtn_Blue(button, this);
                } else if (i == 2) {
                    DrawableUtil.setBtn_Grey(button, this);
                } else {
                    DrawableUtil.setBtn_Green(button, this);
                }
                // Width 0 with weight 1 makes the four buttons share the row's width equally.
                buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            layout.addView(buttons);
            return layout;
        }
    }

    @Test
    public void widgets() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityProxy.class)
                .putExtra(MainActivityProxy.EXTRA_PAGE, WidgetsPage.class.getName());
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, so the decor view has a size when it is read below.
        MainActivityProxy proxy = Robolectric.buildActivity(MainActivityProxy.class, intent).setup().visible().get();
        View root = proxy.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target folder does not exist.
        File png = new File("target/widgets.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }
}
