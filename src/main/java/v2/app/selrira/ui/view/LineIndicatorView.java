/*
 * Draws a thin bar split into one segment per task, each styled by the task's state. setMaxTasks
 * must be called first because it creates the state array the other public methods read.
 * markCurrent, completeAll and setRemoveTask change states and then rebuild all segments inside
 * one inflated row.
 */
package v2.app.selrira.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import v2.app.selrira.R;

public class LineIndicatorView extends LinearLayout {
    /**
     * Pixel value passed straight to LayoutParams for both the row and each segment.
     */
    private int indicatorHeight = 6;
    /**
     * Serves as the row's weight sum, shared out equally among the tasks.
     */
    private int segmentCount = 3;

    private LinearLayout container;
    private int currentIndex = 0;

    // Task states: 0 - none, 1 - complete, 2 - not complete
    private byte[] taskStates;

    public LineIndicatorView(Context context) {
        super(context);
        initViews();
    }

    public LineIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LineIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Weight not taken by segments leaves part of this row uncovered.
     */
    private void addRow(LayoutInflater layoutInflater, int taskStateId){
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight);
        container = (LinearLayout) layoutInflater.inflate(taskStateId, null);
        container.setWeightSum(segmentCount);
        container.setLayoutParams(params);
        container.setOrientation(HORIZONTAL);
        addView(container);
    }

    private void addSegment(LayoutInflater layoutInflater, int taskStateId) {
        // Weights fill the row only when every task is shown. With 4 tasks each gets 3 / 4 = 0.75,
        // so 4 segments fill 3.0. After one removal, 2.25 remains and the last quarter of the row
        // is left uncovered.
        LayoutParams params = new LayoutParams(0, indicatorHeight, (float) segmentCount / taskStates.length);
        LinearLayout stateLayout = (LinearLayout) layoutInflater.inflate(taskStateId, null);
        stateLayout.setLayoutParams(params);
        container.addView(stateLayout);
    }

    private void clearViews() {
        container.removeAllViews();
    }

    private void initViews(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addRow(inflater, R.layout.inc_line_indicator_none_segment);
    }

    private void refreshViews(){
        clearViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // State 0 adds no view, so later segments shift left instead of leaving a gap in place.
        for(int i = 0; i < taskStates.length; i++){
            int taskState = taskStates[i];
            int stateLayout = -1;

            switch (taskState){
                case 0:
                    break;

                case 1:
                    stateLayout = R.layout.inc_line_indicator_complete_segment;
                    break;

                case 2:
                    stateLayout = R.layout.inc_line_indicator_not_complete_segment;
                    break;
            }

            if(stateLayout != -1){
                addSegment(inflater, stateLayout);
            }
        }
    }

    public void completeAll() {
        if(taskStates == null){
            return;
        }

        for(int i = 0; i < taskStates.length; i++){
            taskStates[i] = 1;
            refreshViews();
        }
    }

    public void markCurrent(final boolean isCompleted) {
        if(taskStates == null){
            return;
        }

        // Once currentIndex reaches the task count, further marks are ignored.
        if((taskStates != null) && (currentIndex < taskStates.length)){
            taskStates[currentIndex] = (byte) (isCompleted ? 1 : 2);
            // Only a completed mark advances the index. A not-complete mark stays on the same
            // task, so the next call overwrites it.
            if(isCompleted){
                currentIndex++;
            }

            refreshViews();
        }
    }

    /**
     * Removed tasks in state 0 count as incomplete. With zero tasks this returns true.
     */
    public boolean isAllCompleted(){
        for(int i = 0; i < taskStates.length; i++){
            if(taskStates[i] != 1){
                return false;
            }
        }
        return true;
    }

    public int getIndexTask() {
        return currentIndex;
    }

    public void setMaxTasks(final int maxTasks){
        taskStates = new byte[maxTasks];
        currentIndex = 0;
        refreshViews();
    }

    /**
     * An index past the end is ignored. currentIndex is not moved, so markCurrent can later mark a
     * removed task again and show it.
     */
    public void setRemoveTask(final int index){
        if(index < taskStates.length){
            taskStates[index] = 0;
            refreshViews();
        }
    }
}
