package com.renrivik.hsy.core.sdk.model;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * 自定义的对话框回调处理机制。
 */
public abstract class DialogCallback implements DialogInterface.OnClickListener {
    /**
     * 用于异步执行点击回调的 Handler，为空时直接执行。
     */
    private Handler handler;

    /**
     * 传递额外的数据。
     */
    private Object data;

    /**
     * 用户点击按钮时的回调。
     *
     * @param obj 通过 Handler 执行时为对话框，否则为 null。
     */
    public abstract void onClick(Object obj);

    /**
     * 设置用于异步执行点击回调的 Handler。
     *
     * @param handler 用于异步执行点击回调的 Handler。
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 获取传递的额外数据。
     *
     * @return 传递的额外数据。
     */
    public Object getData() {
        return data;
    }

    /**
     * 设置传递的额外数据。
     *
     * @param data 传递的额外数据。
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 用户点击按钮，对话框发送当前事件的处理逻辑。
     * @param dialog 对话框。
     * @param which 点击按钮。
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With a handler, the click runs later on the handler's thread and receives the dialog.
        // Without one, it runs at once on the calling thread with null.
        if (handler != null)
            handler.post(new DialogClickTask(this, dialog));
        else
            onClick(null);
    }

}
