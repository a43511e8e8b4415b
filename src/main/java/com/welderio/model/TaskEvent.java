package com.welderio.model;

/**
 * A bus event: its type, such as "new_task_added", and the object it is about.
 */
public class TaskEvent {
    private String type;
    private Object data;

    public TaskEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
