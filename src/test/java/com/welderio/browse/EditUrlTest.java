package com.welderio.browse;

// Address entry (EditUrlActivity): browser or video search opened, empty input refused,
// history chips, recent sites, clipboard suggestion, clear button.

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welderio.AppRunner;
import com.welderio.StoreRows;
import com.welderio.R;
import com.welderio.activity.BrowserActivity;
import com.welderio.activity.EditUrlActivity;
import com.welderio.dao.HomeDao;
import com.welderio.download.MediaChecker;
import com.welderio.model.SiteItem;
import com.welderio.view.FlowGroupLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class EditUrlTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void clearSites() {
        StoreRows.clear(SiteItem.class);
    }

    private EditUrlActivity open(String url) {
        Intent intent = new Intent(app, EditUrlActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
        }
        EditUrlActivity activity = Robolectric.buildActivity(EditUrlActivity.class, intent).setup().visible().get();
        // The screen asks for the soft keyboard (stateVisible). Robolectric has none and takes the
        // visible frame from the display, so the keyboard's cover is the display's lower half.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = ShadowDisplay.getDefaultDisplay().getHeight();
        display.setHeight(height / 2);
        activity.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper();
        display.setHeight(height);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The url the browser was opened with; the address screen closes behind it. */
    private String openedUrl(EditUrlActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return next.getStringExtra("url");
    }

    private static TextView chip(EditUrlActivity activity, int index) {
        return (TextView) ((ViewGroup) activity.findViewById(R.id.flow_layout)).getChildAt(index);
    }

    @Test
    public void flowLayoutRows() {
        // Chips of different sizes in 100px: rows [60x10, 30x40], [80x20], [50x5].
        FlowGroupLayout flow = new FlowGroupLayout(app);
        for (int[] size : new int[][]{{60, 10}, {30, 40}, {80, 20}, {50, 5}}) {
            flow.addView(new View(app), new ViewGroup.MarginLayoutParams(size[0], size[1]));
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());
        assertEquals(90, flow.getMeasuredWidth());
        assertEquals(65, flow.getMeasuredHeight());
        assertEquals(40, flow.getChildAt(2).getTop());
        assertEquals(60, flow.getChildAt(3).getTop());
    }

    @Test
    public void addressEntry() {
        HomeDao.saveFromJson(MediaChecker.getData());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "look: https://vimeo.com/123456789 !"));

        // Opened from the browser with its url: clear button shown, the url inside the clipboard
        // text offered, no history yet, the first eight home sites as recent sites.
        EditUrlActivity first = open("http://www.example.com/");
        EditText edit = (EditText) first.findViewById(R.id.url_edit_text);
        assertEquals("http://www.example.com/", edit.getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.clear_btn).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.history_bar).getVisibility());
        assertEquals(8, ((RecyclerView) first.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, first.findViewById(R.id.clipboard_area).getVisibility());
        TextView clipText = (TextView) first.findViewById(R.id.clipboard_text);
        assertEquals("https://vimeo.com/123456789", clipText.getText().toString());

        // Tapping the suggestion fills the field; Go opens it.
        clipText.performClick();
        assertEquals("https://vimeo.com/123456789", edit.getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.clipboard_area).getVisibility());
        first.findViewById(R.id.search_go_btn).performClick();
        assertEquals("https://vimeo.com/123456789", openedUrl(first));

        // The url is now a history chip. Cleared text is refused with a toast; words sent with the
        // keyboard's Go become a video search.
        EditUrlActivity second = open(null);
        assertEquals(View.VISIBLE, second.findViewById(R.id.history_bar).getVisibility());
        assertEquals("https://vimeo.com/123456789", chip(second, 0).getText().toString());
        EditText secondEdit = (EditText) second.findViewById(R.id.url_edit_text);
        View clear = second.findViewById(R.id.clear_btn);
        secondEdit.setText("funny cats");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", secondEdit.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        second.findViewById(R.id.search_go_btn).performClick();
        assertEquals(app.getString(R.string.empty_url), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(second).getNextStartedActivity());
        secondEdit.setText("funny cats");
        secondEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.google.com/search?tbm=vid&q=funny+cats", openedUrl(second));

        // Newest chip first; tapping a chip opens it.
        EditUrlActivity third = open(null);
        assertEquals("funny cats", chip(third, 0).getText().toString());
        chip(third, 1).performClick();
        assertEquals("https://vimeo.com/123456789", openedUrl(third));

        // A word of an older entry is an entry of its own: the older entry stays whole.
        EditUrlActivity words = open(null);
        ((EditText) words.findViewById(R.id.url_edit_text)).setText("cats");
        words.findViewById(R.id.search_go_btn).performClick();
        openedUrl(words);
        assertEquals("funny cats", chip(open(null), 2).getText().toString());

        // A recent site opens its url; clearing the history hides the bar for good.
        EditUrlActivity fourth = open(null);
        RecyclerView sites = (RecyclerView) fourth.findViewById(R.id.recycler_view);
        sites.getLayoutManager().findViewByPosition(1).performClick();
        assertEquals("https://vimeo.com/", openedUrl(fourth));
        EditUrlActivity fifth = open(null);
        fifth.findViewById(R.id.delete_history_btn).performClick();
        assertEquals(View.GONE, fifth.findViewById(R.id.history_bar).getVisibility());
        assertEquals(View.GONE, open(null).findViewById(R.id.history_bar).getVisibility());

        // A layout pass that comes after the screen is destroyed, clipboard text still there.
        ActivityController<EditUrlActivity> gone = Robolectric.buildActivity(EditUrlActivity.class).setup();
        View decor = gone.get().getWindow().getDecorView();
        gone.destroy();
        decor.layout(0, 0, decor.getWidth(), 0);
    }
}
