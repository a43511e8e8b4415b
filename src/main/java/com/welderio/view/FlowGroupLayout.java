/*
 * Places children in rows from left to right, wrapping to a new row when the next child's width,
 * including margins, would pass the available width. onMeasure rebuilds rows and rowHeights, and
 * onLayout reads them, so layout depends on the preceding measure pass. Padding and the l and t
 * arguments are not used, so placement starts at 0,0.
 */
package com.welderio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewGroup只负责对子view的按行为单位进行从上--》下，左--》右方向进行排列
 */
public class FlowGroupLayout extends ViewGroup {

    /**
     * Index i here matches index i in rowHeights.
     */
    private List<List<View>> rows = new ArrayList<List<View>>();
    private List<Integer> rowHeights = new ArrayList<Integer>();
    private String tag = "TAG";

    public FlowGroupLayout(Context context) {
        super(context);
    }

    public FlowGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both passes cast children's params to MarginLayoutParams; only params inflated from XML are
     * converted here.
     */
    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(
            AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        List<Integer> rowX = new ArrayList<Integer>();
        int lastX = 0, lastY = 0;//子view摆放的起始坐标
        int rowCount = rows.size();//现有的总行数

        for (int i = 0; i < rowCount; i++) {//循环摆放每一行
            List<View> row = rows.get(i);
            int columnCount = row.size();
            int rowHeight = rowHeights.get(i);//获取行高度


            for (int j = 0; j < columnCount; j++) {
                View view = row.get(j);
                // A GONE child is still in its row and was measured into its width, but here it
                // neither gets placed nor moves X.
                if (view.getVisibility() != View.GONE) {
                    MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
                    int leftx = lastX + lp.leftMargin;
                    int topy = lastY + lp.topMargin;
                    int rightx = leftx + view.getMeasuredWidth();
                    int bottomy = topy + view.getMeasuredHeight();
                    view.layout(leftx, topy, rightx, bottomy);

                    lastX += view.getMeasuredWidth() + lp.rightMargin + lp.leftMargin;//偏移之后的X坐标
                }
            }

            lastX = 0;//换行时X置为0

            // Example: row heights 40 and 60 put the second row's top at 40; empty rows add
            // nothing.
            if (row.size() > 0) lastY += rowHeight;


        }

    }

    /***
     * 测量流式布局内容宽度获取一共放下多少行，，，并记录每行的高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Cleared on every measure so rows never build up across passes.
        rows.clear();//清空之前保存的值
        rowHeights.clear();

        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        // Under UNSPECIFIED this size may be 0, and then every child wraps.
        int width = MeasureSpec.getSize(widthMeasureSpec);//测量值的宽度高度
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        int count = getChildCount();//子view个数

        List<View> row = new ArrayList<View>();

        int rowWidth = 0;//行宽度，用来比较是否大于测量值宽度（换行依据）
        int childHeight = 0;
        int rowHeight = 0;// height of the current row: its tallest child

        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            // 测量子View的宽和高
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
            int childWidth = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;//子view宽度
            childHeight = view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;//子view高度

            // Example: width 300, rowWidth 250, childWidth 60 gives 310 > 300, so this child starts a
            // new row and rowWidth becomes 60.
            if (rowWidth + childWidth > width) {//超出测量宽度时换行
                // If the first child alone is wider than width, this adds an empty row of height 0
                // at index 0.
                measuredWidth = Math.max(measuredWidth, rowWidth);//记录这行中最大宽度
                rows.add(row);
                rowHeights.add(rowHeight);
                row = new ArrayList<View>();
                row.add(view);
                measuredHeight += rowHeight;//这个高度是指每行高度之和
                rowWidth = childWidth;
                rowHeight = childHeight;

            } else {
                row.add(view);
                rowWidth += childWidth;//累加同一行的宽度
                rowHeight = Math.max(rowHeight, childHeight);

            }

            // The last row's height is added here, because the final row never hits the wrap
            // branch.
            if (i == count - 1) {
                measuredWidth = Math.max(measuredWidth, rowWidth);//记录这行中最大宽度
                measuredHeight += rowHeight;
            }

        }

        // 最后一行不满足换行条件，在循环结束后加入
        rowHeights.add(rowHeight);
        // With no children the loop is skipped and one empty row of height 0 is stored, so the
        // non-EXACTLY size is 0 by 0.
        rows.add(row);

        // 宽高为EXACTLY时取测量值，否则取按流式布局摆放之后所占的宽和高
        setMeasuredDimension((wmode == MeasureSpec.EXACTLY) ? width : measuredWidth, (hmode == MeasureSpec.EXACTLY) ? height : measuredHeight);

    }

}
