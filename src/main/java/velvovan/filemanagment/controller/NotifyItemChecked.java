package velvovan.filemanagment.controller;

/**
 * Called after a file was marked or unmarked in FileListAdapter.
 */
public interface NotifyItemChecked {
    void notifyCheckBoxIsClicked();
}
