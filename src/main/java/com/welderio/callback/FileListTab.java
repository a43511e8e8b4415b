package com.welderio.callback;

/**
 * A list tab of the files screen: the actions that screen runs on the tab shown.
 */
public interface FileListTab {
    void reloadIfNeeded();

    void toggleSort();

    void rescan(ReadyCallback callback);

    void exitSelectionMode();

    int getSelectedCount();

    void deleteSelected(boolean deleteFiles);
}
