/*
 * Shows the address-editing screen. It starts from the URL passed in the launching intent and
 * offers a speed-dial grid of recent sites, chips for past entries, and a clipboard suggestion.
 * Every path to navigation goes through HistoryManager.openUrlOrSearch: the keyboard Go action,
 * the search button, a history chip, a speed-dial tile. The TextWatcher callback keeps currentUrl
 * equal to the edit text. That field is what the Go action and search button submit. onCreate must
 * bind views, create the manager and read the intent before the setup methods run, because those
 * methods use all three.
 */
package com.welderio.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.welderio.R;
import com.welderio.adapter.SpeedDialAdapter;
import com.welderio.bus.AppUtils;
import com.welderio.callback.OnItemClickListener;
import com.welderio.controller.HistoryManager;
import com.welderio.view.FlowGroupLayout;

public class EditUrlActivity extends AppCompatActivity implements TextWatcher {

    @Bind(R.id.url_edit_text) EditText mEditText;
    @Bind(R.id.clear_btn) ImageButton mClearBtn;
    @Bind(R.id.speed_dial_bar) LinearLayout mSpeedDialBar;
    @Bind(R.id.history_bar) LinearLayout mHistoryBar;
    @Bind(R.id.speed_bar_head) RelativeLayout mSpeedDialHead;
    @Bind(R.id.recycler_view) RecyclerView mSpeedDialView;
    @Bind(R.id.flow_layout) FlowGroupLayout mFlowLayout;
    @Bind(R.id.clipboard_area) LinearLayout mClipboardArea;
    @Bind(R.id.clipboard_text) TextView mClipboardText;

    private HistoryManager urlManager;
    /**
     * Never null. It starts empty, is set from the intent, then mirrors every edit.
     */
    private String currentUrl = "";

    /**
     * Shared by every history chip. It casts the clicked view to TextView and opens its text as
     * typed.
     */
    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String text = ((TextView) v).getText().toString();
            urlManager.openUrlOrSearch(text);
        }
    };


    /**
     * 剪切板操作
     */
    private void setupClipboard() {
        // Runs after each layout pass of the window. The decor view's bottom is compared with the
        // visible frame's bottom, which shrinks while the soft keyboard covers the screen.
        // Example: bottom 1920 and r.bottom 1100 give 820 > 0, so the suggestion shows. Equal
        // values hide it.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                /**
                 * 当软键盘消失的时候，由于会触发一次onLayoutChange，所以此处隐藏TextView
                 * 底部减去键盘高度大于0，说明软键盘显示，显示TextView
                 */
                if (bottom == 0 || oldBottom == 0 || bottom - r.bottom > 0) {
                    // Also reached on the first layout, when bottom or oldBottom is 0. An empty
                    // clipboard leaves the area's visibility as it was, and so does a pass after
                    // onDestroy, whose unbind set the fields to null.
                    String result = AppUtils.getClipboardText(EditUrlActivity.this);
                    // A URL found inside the clipboard text is shown in preference to the raw
                    // text.
                    if (mClipboardArea != null && !TextUtils.isEmpty(result)) {
                        if (!TextUtils.isEmpty(AppUtils.extractUrl(result))) {
                            mClipboardText.setText(AppUtils.extractUrl(result));
                        } else {
                            mClipboardText.setText(result);
                        }
                        mClipboardArea.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mClipboardArea != null) {
                        mClipboardArea.setVisibility(View.GONE);
                    }
                }
            }
        });

        // 剪切板区域的点击操作
        mClipboardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                // Setting the text fires onTextChanged, which updates currentUrl and the clear
                // button before the area is hidden.
                mEditText.setText(textView.getText());
                mClipboardArea.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds one single-line chip for a past entry and appends it to the flow layout. Each chip is
     * 30dp tall with 4dp margins on all sides and 6dp horizontal padding, and long text is cut
     * with an ellipsis at the end. MarginLayoutParams carries those margins to the parent.
     */
    private void addHistoryView(String site) {
        TextView historyView = new TextView(this);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                AppUtils.dp2px(this, 30));
        int margin = AppUtils.dp2px(this, 4);
        lp.setMargins(margin, margin, margin, margin);
        historyView.setLayoutParams(lp);
        historyView.setGravity(Gravity.CENTER);
        int padding = AppUtils.dp2px(this, 6);
        historyView.setPadding(padding, 0, padding, 0);
        historyView.setBackgroundDrawable(getResources().getDrawable(R.drawable.history_text_bg));
        historyView.setText(site);
        historyView.setTextColor(getResources().getColor(R.color.history_text_color));
        historyView.setLines(1);
        historyView.setEllipsize(TextUtils.TruncateAt.END);
        historyView.setOnClickListener(historyClickListener);
        mFlowLayout.addView(historyView);
    }

    private void readUrlFromIntent() {
        Intent intent = getIntent();
        // getStringExtra gives null when the extra is missing. It is replaced with an empty string
        // so later setText and openUrlOrSearch calls receive a string.
        currentUrl = intent.getStringExtra("url");
        if (currentUrl == null) {
            currentUrl = "";
        }
    }

    private void setupEditText() {
        SpannableString spanString;
        CharSequence hint = mEditText.getHint();
        spanString = new SpannableString(hint);
        // The `true` flag makes 14 a dip size. The span covers the whole hint, so the hint's size
        // stays apart from the typed text size.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
        mEditText.setHintTextColor(getResources().getColor(R.color.nav_edit_text));
        spanString.setSpan(ass, 0, spanString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEditText.setHint(new SpannedString(spanString));

        // The watcher is attached before the initial setText so onTextChanged runs for the
        // starting URL and sets the clear button. selectAll lets the first keystroke replace the
        // whole URL.
        mEditText.addTextChangedListener(this);
        mEditText.setText(currentUrl);
        mEditText.selectAll();
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only Go is consumed. Returning false for other actions leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    urlManager.openUrlOrSearch(currentUrl);
                    handled = true;
                }
                return handled;
            }

        });

        setupSpeedDial();
        loadHistory();
    }

    private void setupSpeedDial() {
        mSpeedDialView.setHasFixedSize(true);
        // Four columns. Auto-measure lets the grid size itself to its rows inside the bar.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setAutoMeasureEnabled(true);
        mSpeedDialView.setLayoutManager(layoutManager);

        final SpeedDialAdapter adapter = new SpeedDialAdapter(this,1, urlManager.getRecentSites());
        adapter.setSiteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Maps the clicked position back to its site and opens that site's URL.
                urlManager.openUrlOrSearch(adapter.getSite(position).getUrl());
            }
        });
        mSpeedDialView.setAdapter(adapter);
    }

    private void loadHistory() {
        final String history[] = urlManager.getHistory();
        final int count = history.length;
        // The list counts as empty when it has no entries or its first entry is blank, and then
        // the bar is hidden. Otherwise each entry, blank or not, gets a chip.
        if (count > 0 && !history[0].trim().equals("")) {
            for (int x = 0; x < count; x++) {
                addHistoryView(history[x]);
            }
        } else {
            mHistoryBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_url);
        // Must come after setContentView, since the views are looked up in the inflated layout.
        ButterKnife.bind(this);

        // Created before setupEditText because setupSpeedDial and loadHistory query it.
        urlManager = new HistoryManager(this);

        readUrlFromIntent();
        setupEditText();
        setupClipboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding nulls the view fields. Any later layout callback must therefore check
        // mClipboardArea before use.
        ButterKnife.unbind(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        currentUrl = s.toString();
        // INVISIBLE keeps the button's space, so the text field does not shift as the button
        // appears and disappears.
        if (s.length() > 0) {
            // Show the clear button
            mClearBtn.setVisibility(View.VISIBLE);
        } else {
            // Hide the clear button
            mClearBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dispatches on the clicked view's id. Any id other than these four does nothing.
     */
    public void onToolbarAction(View view) {

        switch (view.getId()) {

            case R.id.back_arrow: {
                finish();
                break;
            }

            case R.id.clear_btn: {
                // Goes through onTextChanged, which empties currentUrl and hides the clear button.
                mEditText.setText("");
                break;
            }

            case R.id.search_go_btn: {
                urlManager.openUrlOrSearch(currentUrl);
                break;
            }

            case R.id.delete_history_btn: {
                // Only the bar is hidden. The chips already added remain in the flow layout.
                urlManager.clearHistory();
                mHistoryBar.setVisibility(View.GONE);
                break;
            }
        }
    }
}
