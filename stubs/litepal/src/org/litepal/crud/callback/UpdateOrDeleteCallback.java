// Stand-in for the LitePal library, written for this app: result of an async update/delete, on the main thread.
package org.litepal.crud.callback;

public interface UpdateOrDeleteCallback {
    void onFinish(int rowsAffected);
}
