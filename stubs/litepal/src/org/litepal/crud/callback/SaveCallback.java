// Stand-in for the LitePal library, written for this app: result of an async save, on the main thread.
package org.litepal.crud.callback;

public interface SaveCallback {
    void onFinish(boolean success);
}
